/*
 * A marker interface with no members; implementing it adds nothing.
 */
package app.binary;

public interface Tagged {
}
