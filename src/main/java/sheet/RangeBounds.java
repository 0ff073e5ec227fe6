package sheet;

/**
 * RangeBounds: Stores internal cell range coordinates
 */
class RangeBounds {
    /**
     * Plain holder for a range's corner coordinates and its row and column flags.
     */
    int row1;
    int col1;
    int row2;
    int col2;

    int rowFlags;
    int colFlags;
}
