package sheet;

/**
 * A virtual reference of a formula: a name resolved through the data extensions. It is a
 * NameResolver under the name the formula engine uses.
 */
public interface VirtualReference extends NameResolver {
}
