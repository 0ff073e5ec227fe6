package app.binary;

/**
 * Base of the typed constants that carry no code; they are compared by identity.
 */
public class TypeSafeEnum {
}
