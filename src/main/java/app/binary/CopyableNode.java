package app.binary;

/**
 * A copyable container whose copy is split into steps. preallocateForCopy runs before a bulk copy
 * fills the node's storage.
 */
public interface CopyableNode extends CopyableContainer {

    CopyableContainer deepNewInstance(CopyInfo info);

    /**
     * Called before a bulk copy operation to preallocate any internal storage in the item.
     */
    void preallocateForCopy(CopySource cClone, CopyInfo info);

    /**
     * Shallow copy of the contents of cClone into this node.
     */
    void shallowCopy(CopySource cClone,CopyInfo info);

    CopySource shallowClone(CopyInfo info);    

    /**
     * Copy the contents of the copy source into the contents of this object.
     */
    void directCopy(CopySource copy, CopyInfo info);

    /**
     * Return a direct clone of this node.
     */
    CopySource directClone(CopyInfo info);

    /**
     * Return the state of this node to a null state.
     */
    void deepClear();

}
