package app.binary;

/**
 * Base of the typed constants that carry no code (see TypeSafeEnum).
 */
public class EnumType extends TypeSafeEnum {
}
