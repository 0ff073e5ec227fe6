/*
 * Defines anchors tied to a rectangular cell range, with bounds getters, edit hooks for moving,
 * resizing, cropping and fragmenting, and check methods that take a Params describing the pending
 * operation. Params is built only through its static factories, each of which stamps a numeric
 * type code and copies the source range. Fragmenter gathers anchors in a pending list, starts
 * fragments on those that intersect a range, and later calls finishFragment on every anchor it
 * fragmented. EAnchorType adds a flag telling whether anchors of a type occupy cells.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.ArrayUtil;
import app.paint.SpatialIndex;

/**
 * An anchor attached to a rectangular range of cells.
 */
public interface CellAnchor extends ObjectMarker, AnchorSet.Item, CopySource {

  /**
   * Anchors marking a merged cell range.
   */
  public static final EAnchorType eMergedCell = new EAnchorType(false);

  /**
   * Anchors marking a shape.
   */
  public static final EAnchorType eShape = new EAnchorType(false);

  /**
   * Anchors marking a data range.
   */
  public static final EAnchorType eDataRange = new EAnchorType(true);

  /**
   * Anchors marking a report range band.
   */
  public static final EAnchorType eReportRangeBand = new EAnchorType(true);

  /**
   * Anchors marking a pivot range.
   */
  public static final EAnchorType ePivotRange = new EAnchorType(true);

  /**
   * Anchors marking the body of a pivot range.
   */
  public static final EAnchorType ePivotRangeBody = new EAnchorType(true);

  /**
   * Anchors marking the page fields of a pivot range.
   */
  public static final EAnchorType ePivotRangePage = new EAnchorType(true);

  /**
   * Anchors used to mark the autofilter range.
   */
  public static final EAnchorType eAutoFilter = new EAnchorType(false);

  /**
   * Anchors used to mark ranges of conditional formats.
   */
  public static final EAnchorType eConditionalFormat = new EAnchorType(false);

  /**
   * Anchors used to mark hyperlinks.
   */
  public static final EAnchorType eHyperlink = new EAnchorType(false);

  /**
   * Anchors marking a matrix range.
   */
  public static final EAnchorType eMatrixRange = new EAnchorType(true);

  /**
   * Anchors marking a leaf of a matrix range.
   */
  public static final EAnchorType eMatrixRangeLeaf = new EAnchorType(true);

  EAnchorType getType();

  /**
   * Fragmenter uses this test to decide which pending anchors get startFragment, passing the range
   * bounds as row1, col1, row2, col2.
   */
  boolean intersects(int row1, int col1, int row2, int col2);

  boolean isContainedBy(int row1, int col1, int row2, int col2);

  boolean prepareForFixup(boolean byRow, boolean insert, int index, int count);

  void fixup(boolean byRow, boolean insert, int index, int count);

  CellAnchor getClonedAnchor(CopyInfo target);

  CellAnchor cloneAtOffset(CopyInfo target, int rowOffset, int colOffset);

  CellDecoration getCellDecoration();

  CellAnchor replicate(RowColAxis context, boolean force);

  int getRow1();

  int getCol1();

  int getRow2();

  int getCol2();

  void offset(int rowOffset, int colOffset);

  void addSize(int rows, int cols);

  void cropTop(int amount);

  void cropLeft(int amount);

  void cropBottom(int amount);

  void cropRight(int amount);

  /**
   * Fragmenter calls this with the range an anchor intersects, and only afterwards calls
   * finishFragment on the same anchor from finishFragments.
   */
  void startFragment(int row1, int col1, int row2, int col2);

  void finishFragment();

  boolean movesWithCells();

  boolean sizesWithCells(boolean rows);

  boolean sizesWithPrepend(boolean rows);

  boolean sizesWithAppend(boolean rows);

  boolean prependsByDefault(boolean rows);

  boolean appendsByDefault(boolean rows);

  boolean copiesWithCells(short what);

  boolean floatsOverCells();

  boolean diesWithCells(short what);

  boolean fragmentOnPartialChange();

  boolean replicatesWithCells(RowColAxis context);

  boolean isProtected();

  void checkMove(Params params) throws ErrorTypes;

  void checkSize(Params params) throws ErrorTypes;

  void checkCopy(Params params) throws ErrorTypes;

  void checkDie(Params params) throws ErrorTypes;

  void checkPartialChange(Params params) throws ErrorTypes;

  void checkShear(Params params) throws ErrorTypes;

  void checkEditCopy(Params params) throws ErrorTypes;

  void checkEditCut(Params params) throws ErrorTypes;

  void checkReplicate(Params params) throws ErrorTypes;

  void clearHits();

  CellAnchor getNextHit();

  void setNextHit(CellAnchor next);

  void insertAnchor(Worksheet sheet, boolean fixup);

  void deleteAnchor(Worksheet sheet, boolean fixup);

  /**
   * Describes an operation on a cell range that anchors are asked to check.
   */
  final class Params {
    /**
     * Numeric operation code set by the factory that built this object: 0 or 1 from getCopyParams,
     * 1 from getMoveParams, 2 from getClearParams, 4 from getEditCopyParams, 5 from
     * getEditCutParams and 6 from getCheckLockedParams.
     */
    private short type;
    /**
     * Set only by getClearParams and getCopyParams; the other factories leave it at 0.
     */
    private short what;
    private boolean insertMode;
    private boolean shiftMode;
    private Worksheet sourceSheet;
    private int row1;
    private int col1;
    private int row2;
    private int col2;
    /**
     * Destination sheet and top-left cell, set only by getCopyParams and getMoveParams; otherwise
     * they stay null and 0.
     */
    private Worksheet destSheet;
    private int destRow;
    private int destCol;

    public short getType() {
      return type;
    }

    public short getWhat() {
      return what;
    }

    public int getRow1() {
      return row1;
    }

    public int getCol1() {
      return col1;
    }

    public int getRow2() {
      return row2;
    }

    public int getCol2() {
      return col2;
    }

    public static Params getClearParams(short what, Worksheet sheet, int row1, int col1, int row2, int col2) {
      Params params = new Params((short) 2, sheet, row1, col1, row2, col2);
      params.what = what;
      return params;
    }

    /**
     * The type is 1 when {@code move} is set, otherwise 0.
     */
    public static Params getCopyParams(short what, Worksheet sheet, int row1, int col1, int row2, int col2,
        Worksheet destSheet, int destRow, int destCol, boolean move) {
      // A copy with move set gets the same type 1 as getMoveParams; the two still differ in what,
      // which getMoveParams leaves at 0, and in the insert and shift flags, which are false here.
      Params params = new Params(move ? (short) 1 : (short) 0, sheet, row1, col1, row2, col2);
      params.what = what;
      params.destSheet = destSheet;
      params.destRow = destRow;
      params.destCol = destCol;
      params.shiftMode = false;
      params.insertMode = false;
      return params;
    }

    public static Params getMoveParams(Worksheet sheet, int row1, int col1, int row2, int col2,
        Worksheet destSheet, int destRow, int destCol, boolean insertMode, boolean shiftMode) {
      Params params = new Params((short) 1, sheet, row1, col1, row2, col2);
      params.destSheet = destSheet;
      params.destRow = destRow;
      params.destCol = destCol;
      params.insertMode = insertMode;
      params.shiftMode = shiftMode;
      return params;
    }

    public static Params getEditCopyParams(Worksheet sheet, int row1, int col1, int row2, int col2) {
      return new Params((short) 4, sheet, row1, col1, row2, col2);
    }

    public static Params getEditCutParams(Worksheet sheet, int row1, int col1, int row2, int col2) {
      return new Params((short) 5, sheet, row1, col1, row2, col2);
    }

    public static Params getCheckLockedParams(Worksheet sheet, int row1, int col1, int row2, int col2) {
      return new Params((short) 6, sheet, row1, col1, row2, col2);
    }

    /**
     * Returns the default Object form of class name and hash, not the field values.
     */
    public String toString() {
      return super.toString();
    }

    /**
     * Private, so instances come only from the static factories; fields the chosen factory does
     * not set keep their Java defaults.
     */
    private Params(short type, Worksheet sheet, int row1, int col1, int row2, int col2) {
      this.type = type;
      sourceSheet = sheet;
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
    }
  }

  /**
   * Collects anchors and starts fragments on those that intersect a range.
   */
  class Fragmenter {
    /**
     * Anchors added since the last startFragments call; each startFragments call consumes and
     * clears it.
     */
    private final ArrayUtil.Array pending = new ArrayUtil.Array();
    /**
     * Every anchor on which startFragment was called; entries are only added, so the list and
     * getNumFragmented grow across successive startFragments calls.
     */
    private final ArrayUtil.Array fragmented = new ArrayUtil.Array();

    protected void addAnchor(CellAnchor anchor) {
      pending.add(anchor);
    }

    /**
     * Returns true when any anchor was pending, even if none intersected; three pending anchors
     * that all lie outside the range still give true while fragmented stays unchanged.
     */
    protected boolean startFragments(int row1, int col1, int row2, int col2) {
      int size = pending.getSize();
      for (int i = 0; i < size; i++) {
        CellAnchor anchor = (CellAnchor) pending.get(i);
        if (anchor.intersects(row1, col1, row2, col2)) {
          anchor.startFragment(row1, col1, row2, col2);
          this.fragmented.add(anchor);
        }
      }
      pending.clear();
      return size > 0;
    }

    /**
     * Tests each pending anchor against first and then second; the else-if means an anchor is
     * fragmented at most once, against the first range it meets. An anchor equal to first skips
     * that test but can still be fragmented against second, and the reverse holds for second. The
     * return value follows the same pending-size rule as the four-int overload.
     */
    protected boolean startFragments(CellRange3 first, CellRange3 second) {
      int size = pending.getSize();
      for (int i = 0; i < size; i++) {
        CellAnchor anchor = (CellAnchor) pending.get(i);
        if (!anchor.equals(first) && anchor.intersects(first.getRow1(), first.getCol1(), first.getRow2(), first.getCol2())) {
          anchor.startFragment(first.getRow1(), first.getCol1(), first.getRow2(), first.getCol2());
          this.fragmented.add(anchor);
        } else if (!anchor.equals(second) && anchor.intersects(second.getRow1(), second.getCol1(), second.getRow2(), second.getCol2())) {
          anchor.startFragment(second.getRow1(), second.getCol1(), second.getRow2(), second.getCol2());
          this.fragmented.add(anchor);
        }
      }
      pending.clear();
      return size > 0;
    }

    protected int getNumFragmented() {
      return fragmented.getSize();
    }

    /**
     * Calls finishFragment on each anchor in fragmented, in the order they were added.
     */
    protected void finishFragments() {
      int count = getNumFragmented();
      for (int i = 0; i < count; i++) {
        ((CellAnchor) fragmented.get(i)).finishFragment();
      }
    }

    protected Fragmenter() {}
  }

  /**
   * The type of an anchor; tells whether anchors of this type occupy cells.
   */
  class EAnchorType extends SpatialIndex.Item.EType {
    /**
     * True for the data range, report range band, pivot range, pivot body, pivot page, matrix
     * range and matrix leaf types declared above; false for merged cells, shapes, autofilter,
     * conditional formats and hyperlinks.
     */
    private final boolean cellOccupant;

    public boolean isCellOccupant() {
      return cellOccupant;
    }

    public EAnchorType(boolean isCellOccupant) {
      cellOccupant = isCellOccupant;
    }
  }
}
