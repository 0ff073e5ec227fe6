package app.binary;

/**
 * An object that knows its destination copy within a copy operation (see CopyInfo).
 */
public interface CopyTarget
{
    /**
     * Whether a destination copy is registered, or can be made on demand, for this operation.
     */
    boolean hasDstCopy(CopyInfo info);

    /**
     * The registered destination copy; the object itself when none is registered.
     */
    CopyTarget getDstCopy(CopyInfo info);

    /**
     * Register dst as the destination copy of this object.
     */
    void setDstCopy(CopyTarget dst, CopyInfo info);
}
