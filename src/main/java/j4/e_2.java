package j4;

/**
 * Context of a continuation: a set of elements looked up by key; f(key) gives the element or null.
 */
public interface e_2 {
    <E extends a_2> E f(b_2<E> key);

    /** Key of an element type. */
    interface b_2<E extends a_2> {
    }

    /** An element, itself a context holding only itself. */
    interface a_2 extends e_2 {
    }
}
