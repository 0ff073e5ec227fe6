package app.binary;

/**
 * A container that takes part in the copy protocol: it makes new instances, copies from a source
 * and keeps track of its destination copy.
 */
public interface Copyable extends CopyableContainer, CopyTarget
{
}
