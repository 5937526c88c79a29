package app.transform;

import kotlin.coroutines.Continuation;

/**
 * Converts a T into a V, given a Continuation context.
 */
public interface Transformer<T, V> {
    V transform(T t, Continuation<?> context);
}
