package app.binary;

/**
 * An object that can be cloned within a copy operation, compared with another one and disposed.
 * ObjectUtil gives the base behaviour.
 */
public interface CopySource
{
    /**
     * Make a copy of this object for the given copy operation.
     */
    CopySource clone(CopyInfo info);

    int compare(CopySource src);

    int compare(CopySource src, CompareOptions options);

    int compare(CopySource src, CopyInfo info);

    boolean equals(CopySource src);

    boolean equals(CopySource src, CopyInfo info);

    boolean isEmpty();

    /**
     * Free the object's data.
     */
    void dispose();
}
