/*
 * Empty interface with no members; implementers gain no obligations.
 */
package app.drawing;

public interface DrawingTag
{
}
