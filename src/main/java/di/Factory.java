package di;

import provider.Provider;

/**
 * A provider that builds a new instance from its own providers on each get().
 */
public interface Factory<T> extends Provider<T> {
}
