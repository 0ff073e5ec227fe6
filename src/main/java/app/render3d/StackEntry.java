package app.render3d;

/**
 * An entry of the model stack of a view transform, linked to the entry below it.
 */
class StackEntry {
    Matrix model = new Matrix();
    Matrix modelView = new Matrix();
    Matrix device = new Matrix();
    StackEntry next;

    /**
     * Starts the entry on top of next with next's matrices, or with identities on an empty stack.
     */
    void copyFrom(StackEntry next) {
        this.next = next;
        if (next == null) {
            model.identity();
            modelView.identity();
            device.identity();
        } else {
            model.copy(next.model);
            modelView.copy(next.modelView);
            device.copy(next.device);
        }
    }
}
