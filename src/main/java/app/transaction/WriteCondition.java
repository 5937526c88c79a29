package app.transaction;

/** The condition a record must meet before a mutation is written. */
public record WriteCondition(String condition) {}
