package app.binary;

/**
 * Empty class with no fields or methods.
 */
class CachedValue$1 {}
