package j4;

import coroutine.Continuation;

/**
 * Context element that wraps continuations: d() gives the intercepted form (null keeps the
 * original), i() releases one it gave once its frame has completed.
 */
public interface d_2 extends e_2.a_2 {
    e_2.b_2<d_2> O = new e_2.b_2<d_2>() {
    };

    <T> Continuation<T> d(Continuation<T> continuation);

    void i(Continuation<?> continuation);

    @Override
    @SuppressWarnings("unchecked")
    default <E extends e_2.a_2> E f(e_2.b_2<E> key) {
        return key == O ? (E) this : null;
    }
}
