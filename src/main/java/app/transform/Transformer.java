package app.transform;

import async.Resumable;

/**
 * Converts a T into a V, given a Resumable context.
 */
public interface Transformer<T, V> {
    V transform(T t, Resumable<?> context);
}
