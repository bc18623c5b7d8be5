/*
 * One-method source of T values; what each get() returns is left to the implementation.
 */
package provider;

/**
 * Supplies an instance of T on each get().
 */
public interface Provider<T> {
    T get();
}
