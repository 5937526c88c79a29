package clock;

/** A type that mutations name in their signatures; it holds nothing that a caller reads. */
public final class TimePoint {}
