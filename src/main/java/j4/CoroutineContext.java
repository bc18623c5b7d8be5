package j4;

/**
 * Context of a continuation: a set of elements looked up by key; get(key) gives the element or null.
 */
public interface CoroutineContext {
    <E extends Element> E get(Key<E> key);

    /** Key of an element type. */
    interface Key<E extends Element> {
    }

    /** An element, itself a context holding only itself. */
    interface Element extends CoroutineContext {
    }
}
