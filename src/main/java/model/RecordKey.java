package model;

/** The path that names a record. */
public record RecordKey(String path) {}
