package sheet;

/**
 * Provides access to a book view
 */
public interface BookViewHolder {
    /**
     * Returns the book view as a SheetSelection.
     */
    SheetSelection getBookView();
}
