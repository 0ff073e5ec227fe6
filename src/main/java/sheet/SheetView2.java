/*
 * Holds one sheet's view state inside a book view: four per-pane selections, the split or
 * frozen-pane layout, scroll origins, row and column bounds, display and permission flags, scale,
 * and a lazily rebuilt cache of fixed rows and columns. Public setters change a field and then
 * report the change through notifyChanged, which either informs the book listener at once or,
 * inside a beginNoNotify/endNoNotify bracket, collects the flags until the outermost end. The
 * restore methods and the Direct setters write fields with no notification and no clamping. Copies
 * are made through the CopyInfo protocol: sharedNewInstance builds the shell and sharedCopy fills
 * it. The inner API class exposes a few calls wrapped in the sheet's lock.
 */
package sheet;

import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.FileRecoverable;
import app.paint.Palette;
import app.paint.Point2;

/**
 * Pane numbers are bit sets used throughout: bit 1 set means an upper pane, bit 2 set means a left
 * pane, so 3 is upper-left, 1 upper-right, 2 lower-left and 0 lower-right; while panes are frozen
 * every pane shares the selection in slot 0.
 */
public final class SheetView2 extends SelectionBase implements HeadingVisibility, Cloneable {
   /**
    * Nesting count of beginNoNotify calls; notifications are sent at once only while this is zero.
    */
   private int notifyDepth = 0;
   /**
    * Set when a change arrives while notifications are suspended, so the outermost endNoNotify
    * knows whether to send anything.
    */
   private boolean notifyPending = false;
   /**
    * OR of every flag value passed to notifyChanged during the current suspension.
    */
   private int pendingFlags = 0;
   private boolean initializing = false;
   private final SheetView api = new API();
   private int serialNumber;
   private boolean selected;

   /**
    * Indexed by pane number, so slot 3 is the upper-left pane; the array always has four entries,
    * created before init runs.
    */
   private final Selection[] selections;

   /**
    * Split size in rows (y) and columns (x); when frozen it is measured from upperPaneTopRow and
    * leftPaneCol, and a value of zero or less means no split on that axis.
    */
   private final Point2 split;
   private boolean allowArrows;
   private boolean allowAutoFill;
   private boolean allowCellTextDlg;
   private boolean allowDelete;
   private boolean allowEditHeaders;
   private boolean allowFillRange;
   private boolean allowFormulas;
   private boolean allowInCellEditing;
   private boolean allowLockedCellsErrMsg;
   private boolean allowMoveRange;
   private boolean allowObjectSelections;
   private boolean allowResize;
   private boolean allowSelections;
   private boolean allowTabs;
   private boolean rightToLeft;
   private boolean enterMovesDown;
   private boolean rowMode;
   private boolean showColHeading;
   private boolean showFormulas;
   private boolean showGridLines;
   private boolean showOutlines;
   private boolean showRowHeading;
   private boolean showZeroValues;
   private boolean useDefaultHdrRGB;
   private short showHScrollbar;
   private short showSelections;
   private short showVScrollbar;

   private int backColor;
   private int extraColor;
   private int leftPaneCol;
   private int maxCol;
   private int maxRow;
   private int minCol;
   private int minRow;
   private short scale;
   private int upperPaneTopRow;
   private int activePane;
   private boolean frozenPanes;
   private boolean frozenWithoutSplit;
   private int rightPaneLeftCol;
   private int lowerPaneTopRow;
   private int chartSheetHPos;
   private int chartSheetVPos;

   /**
    * Cache of the frozen block's origin and size, rebuilt from split and pane origins by
    * checkFixedRCs whenever fixedDirty is set.
    */
   private int fixedCol1;
   private int fixedCols;
   private int fixedRow1;
   private int fixedRows;
   private boolean fixedDirty;
   private final transient Worksheet sheet;
   private final BookView book;

   /**
    * Opens a no-notify bracket and closes it with endNoNotify(false), so nothing set up here
    * reaches the listener; the selections must exist before init because init clears them and
    * moves their active cells.
    */
   SheetView2(Worksheet sheet, BookView book) {
      this.beginNoNotify();
      this.sheet = sheet;
      this.selections = new Selection[4];

      for (int i = 0; i < 4; i++) {
         this.selections[i] = new Selection(this);
      }

      this.split = new Point2();
      this.book = book;
      this.serialNumber = book.getSerialNumber();
      this.init();
      this.endNoNotify(false);
   }

   /**
    * Builds an empty copy whose fields are filled later by sharedCopy; sheet and book are resolved
    * to their counterparts in the copy, and the serial number is kept for an undo copy but
    * otherwise taken from the destination book.
    */
   protected SheetView2(SheetView2 source, CopyInfo info) {
      super(source, info);
      this.selections = new Selection[4];
      this.split = new Point2();
      this.sheet = (Worksheet)source.sheet.getDstCopy(info);
      this.book = (BookView)source.book.getDstCopy(info);
      if (info.isUndo()) {
         this.serialNumber = source.serialNumber;
      } else {
         this.serialNumber = this.book.getSerialNumber();
      }
   }

   protected CopyableContainer sharedNewInstance(CopyInfo info) {
      return new SheetView2(this, info);
   }

   /**
    * Runs inside its own no-notify bracket and ends it with false, so copying never fires change
    * events; selections and split are copied through the CopyInfo so they map to the destination,
    * and the base class state is copied last.
    */
   protected void sharedCopy(CopySource source, CopyInfo info) {
      SheetView2 other = (SheetView2)source;
      this.beginNoNotify();
      this.selected = other.selected;
      CopyUtil.copy(other.selections, this.selections, info);
      this.split.copy(other.split, info);
      this.allowArrows = other.allowArrows;
      this.allowAutoFill = other.allowAutoFill;
      this.allowCellTextDlg = other.allowCellTextDlg;
      this.allowDelete = other.allowDelete;
      this.allowEditHeaders = other.allowEditHeaders;
      this.allowFillRange = other.allowFillRange;
      this.allowFormulas = other.allowFormulas;
      this.allowInCellEditing = other.allowInCellEditing;
      this.allowLockedCellsErrMsg = other.allowLockedCellsErrMsg;
      this.allowMoveRange = other.allowMoveRange;
      this.allowObjectSelections = other.allowObjectSelections;
      this.allowResize = other.allowResize;
      this.allowSelections = other.allowSelections;
      this.allowTabs = other.allowTabs;
      this.rightToLeft = other.rightToLeft;
      this.enterMovesDown = other.enterMovesDown;
      this.rowMode = other.rowMode;
      this.showColHeading = other.showColHeading;
      this.showFormulas = other.showFormulas;
      this.showGridLines = other.showGridLines;
      this.showOutlines = other.showOutlines;
      this.showRowHeading = other.showRowHeading;
      this.showZeroValues = other.showZeroValues;
      this.useDefaultHdrRGB = other.useDefaultHdrRGB;
      this.showHScrollbar = other.showHScrollbar;
      this.showSelections = other.showSelections;
      this.showVScrollbar = other.showVScrollbar;
      this.backColor = other.backColor;
      this.extraColor = other.extraColor;
      this.leftPaneCol = other.leftPaneCol;
      this.maxCol = other.maxCol;
      this.maxRow = other.maxRow;
      this.minCol = other.minCol;
      this.minRow = other.minRow;
      this.scale = other.scale;
      this.upperPaneTopRow = other.upperPaneTopRow;
      this.activePane = other.activePane;
      this.frozenPanes = other.frozenPanes;
      this.frozenWithoutSplit = other.frozenWithoutSplit;
      this.rightPaneLeftCol = other.rightPaneLeftCol;
      this.lowerPaneTopRow = other.lowerPaneTopRow;
      this.chartSheetHPos = other.chartSheetHPos;
      this.chartSheetVPos = other.chartSheetVPos;
      this.fixedCol1 = other.fixedCol1;
      this.fixedCols = other.fixedCols;
      this.fixedRow1 = other.fixedRow1;
      this.fixedRows = other.fixedRows;
      this.fixedDirty = other.fixedDirty;
      super.sharedCopy(source, info);
      this.endNoNotify(false);
   }

   /**
    * Borrows a CopyInfo from CopyOptions and releases it once the copy has been made.
    */
   void copyFrom(SheetView2 other) {
      CopyInfo info = CopyOptions.getCopyInfo();
      this.copy(other, info);
      info.release();
   }

   Worksheet getSheet3() {
      return this.sheet;
   }

   public Worksheet getSheet() {
      return this.sheet;
   }

   /**
    * Copies each pane's selection slot for slot with fresh options; no other view state changes
    * and no notification is sent.
    */
   void copySelections(SheetView2 other) {
      CopyOptions options = new CopyOptions();

      for (int i = 0; i < 4; i++) {
         this.selections[i].copy(other.selections[i], options);
      }
   }

   void clearSelections() {
      for (int i = 0; i < 4; i++) {
         this.selections[i].clearDrawingSelection();
      }
   }

   /**
    * Copies only scroll origins, selections, active pane, split and freeze state, leaving bounds,
    * flags and scale alone, and sends no notification.
    */
   public void copyViewState(SheetView2 other, CopyOptions options) {
      this.leftPaneCol = other.leftPaneCol;
      this.upperPaneTopRow = other.upperPaneTopRow;

      for (int i = 0; i < 4; i++) {
         this.selections[i].copy(other.selections[i], options);
      }

      this.activePane = other.activePane;
      this.split.copy(other.split);
      this.frozenPanes = other.frozenPanes;
      this.frozenWithoutSplit = other.frozenWithoutSplit;
      this.rightPaneLeftCol = other.rightPaneLeftCol;
      this.lowerPaneTopRow = other.lowerPaneTopRow;
   }

   public void clear() {
      for (int i = 0; i < 4; i++) {
         this.selections[i].clear();
      }
   }

   /**
    * Puts scale and chart-sheet positions at -1 and hides headings and selections, without
    * notifying; resetChartSheet below gives the concrete values 100, 0 and 0 instead.
    */
   void resetView() {
      this.showColHeading = false;
      this.showRowHeading = false;
      this.showSelections = 0;
      this.scale = -1;
      this.chartSheetHPos = -1;
      this.chartSheetVPos = -1;
   }

   void resetChartSheet() {
      this.scale = 100;
      this.chartSheetHPos = 0;
      this.chartSheetVPos = 0;
   }

   void setScaleDirect(short scale) {
      this.scale = scale;
   }

   public void allowConvertFrozenToSplit() {
      this.frozenWithoutSplit = false;
   }

   /**
    * When panes were frozen the shared selection lives in slot 0, so it is copied into slot 3
    * first; since the active pane becomes 3, the upper-left pane keeps what the user had selected.
    */
   public void clearSplit() {
      if (this.frozenPanes) {
         this.selections[3].copy(this.selections[0], new CopyOptions());
      }

      this.split.set(0, 0);
      this.frozenWithoutSplit = false;
      this.frozenPanes = false;
      this.activePane = 3;
      this.notifyChanged();
      this.invalidateFixedRCs();
   }

   /**
    * Frozen panes choose the pane from the cell: with split (x=2, y=3) and both origins at 0, cell
    * (1, 5) is above the frozen rows but right of the frozen columns, giving pane 1, and cell (10,
    * 0) gives pane 2.
    */
   public int pickActivePane(int row, int col) {
      if (this.frozenPanes) {
         int pane = 0;
         // With no row split but a column split, every row counts as upper, so the pane stays on
         // the same row band as the only visible panes.
         if (this.split.y <= 0 ? this.split.x > 0 : row < this.upperPaneTopRow + this.split.y) {
            pane |= 1;
         }

         if (this.split.x <= 0 ? this.split.y > 0 : col < this.leftPaneCol + this.split.x) {
            pane |= 2;
         }

         return pane;
      } else {
         return this.activePane;
      }
   }

   /**
    * When frozen, the active pane follows the active cell of the shared selection rather than the
    * stored activePane field.
    */
   public int getActivePane() {
      if (this.frozenPanes) {
         Selection selection = this.selections[0];
         return this.pickActivePane(selection.getActiveRow(), selection.getActiveCol());
      } else {
         return this.activePane;
      }
   }

   public int getBackColor() {
      return this.backColor;
   }

   public int getChartSheetHPos() {
      return this.chartSheetHPos;
   }

   public int getChartSheetVPos() {
      return this.chartSheetVPos;
   }

   public int getExtraColor() {
      return this.extraColor;
   }

   /**
    * First unfrozen column: with leftPaneCol 4 and split.x 3 the result is 7; with no column split
    * it is 0.
    */
   public int getFrozenCol() {
      return this.split.x <= 0 ? 0 : this.split.x + this.leftPaneCol;
   }

   public int getFrozenRow() {
      return this.split.y <= 0 ? 0 : this.split.y + this.upperPaneTopRow;
   }

   public int getLeftColInActivePane() {
      return (this.activePane & 2) != 0 ? this.leftPaneCol : this.rightPaneLeftCol;
   }

   public int getLeftColInPane(int pane) {
      return (pane & 2) != 0 ? this.leftPaneCol : this.rightPaneLeftCol;
   }

   public int getLeftColInLeftPane() {
      return this.leftPaneCol;
   }

   public int getLeftColInRightPane() {
      return this.rightPaneLeftCol;
   }

   public int getMaxCol() {
      return this.maxCol;
   }

   /**
    * The left pane of a frozen column split ends just before the frozen column, for example 6 when
    * getFrozenCol returns 7; other panes use the sheet-wide maximum.
    */
   public int getMaxCol(int pane) {
      return this.frozenPanes && this.split.x > 0 && (pane & 2) != 0 ? this.getFrozenCol() - 1 : this.maxCol;
   }

   public int getMaxRow() {
      return this.maxRow;
   }

   public int getMaxRow(int pane) {
      return this.frozenPanes && this.split.y > 0 && (pane & 1) != 0 ? this.getFrozenRow() - 1 : this.maxRow;
   }

   public int getMinCol() {
      return this.minCol;
   }

   /**
    * The left pane of a frozen column split starts at its own origin, the right pane starts at the
    * first unfrozen column.
    */
   public int getMinCol(int pane) {
      if (this.frozenPanes && this.split.x > 0) {
         return (pane & 2) != 0 ? this.leftPaneCol : this.getFrozenCol();
      } else {
         return this.minCol;
      }
   }

   public int getMinRow() {
      return this.minRow;
   }

   public int getMinRow(int pane) {
      if (this.frozenPanes && this.split.y > 0) {
         return (pane & 1) != 0 ? this.upperPaneTopRow : this.getFrozenRow();
      } else {
         return this.minRow;
      }
   }

   /**
    * Starts from minCol and moves past the stored fixed block; for example minCol 0, fixedCol1 2
    * and fixedCols 3 give 5, which is then capped at maxCol, so a maxCol of 4 returns 4.
    */
   public int getMinScrollCol() {
      if (this.frozenPanes) {
         this.getMinCol(this.getScrollingPane());
      }

      // Reads the fixed fields as stored, without calling checkFixedRCs first.
      int col = this.minCol;
      if (this.fixedCols != 0 && col < this.fixedCol1 + this.fixedCols) {
         col = this.fixedCol1 + this.fixedCols;
      }

      if (col > this.maxCol) {
         col = this.maxCol;
      }

      return col;
   }

   /**
    * Same rule as getMinScrollCol on rows: the result is pushed past the fixed rows and never
    * exceeds maxRow.
    */
   public int getMinScrollRow() {
      if (this.frozenPanes) {
         this.getMinRow(this.getScrollingPane());
      }

      int row = this.minRow;
      if (this.fixedRows != 0 && row < this.fixedRow1 + this.fixedRows) {
         row = this.fixedRow1 + this.fixedRows;
      }

      if (row > this.maxRow) {
         row = this.maxRow;
      }

      return row;
   }

   public int getScale() {
      return this.scale;
   }

   public int getScrollingPane() {
      // Mapping used here: no column split gives 2, both splits give 0, and a column split only
      // gives 1.
      return this.split.x == 0 ? 2 : (byte)(this.split.y != 0 ? 0 : 1);
   }

   /**
    * While frozen every pane resolves to slot 0, whatever activePane says.
    */
   public Selection getSelection() {
      return this.selections[this.frozenPanes ? 0 : this.activePane];
   }

   public Selection getSelection(int pane) {
      return this.selections[this.frozenPanes ? 0 : pane];
   }

   public short getShowHScrollbar() {
      return this.showHScrollbar;
   }

   public short getShowSelections() {
      return this.showSelections;
   }

   public short getShowVScrollbar() {
      return this.showVScrollbar;
   }

   /**
    * Returns a clone so callers cannot change the stored split without going through setSplit or
    * setFrozen.
    */
   public Point2 getSplit() {
      return (Point2)this.split.clone();
   }

   public int getSplitX() {
      return this.split.x;
   }

   public int getSplitY() {
      return this.split.y;
   }

   public int getTopRowInActivePane() {
      return (this.activePane & 1) != 0 ? this.upperPaneTopRow : this.lowerPaneTopRow;
   }

   public int getTopRowInPane(int pane) {
      return (pane & 1) != 0 ? this.upperPaneTopRow : this.lowerPaneTopRow;
   }

   public int getTopRowInUpperPane() {
      return this.upperPaneTopRow;
   }

   public int getTopRowInLowerPane() {
      return this.lowerPaneTopRow;
   }

   /**
    * Restores default flags, bounds, scale, colors and active pane and puts every active cell at
    * (0, 0) without notifying; split, freeze state and the lower and right pane origins are left
    * as they were.
    */
   public void init() {
      this.initializing = true;
      this.clear();
      this.selected = false;
      this.showFormulas = false;
      this.showGridLines = true;
      this.showRowHeading = true;
      this.showColHeading = true;
      this.showZeroValues = true;
      this.useDefaultHdrRGB = true;
      this.rightToLeft = false;
      this.showOutlines = true;
      this.allowResize = true;
      this.allowFillRange = true;
      this.allowMoveRange = true;
      this.allowSelections = true;
      this.allowFormulas = true;
      this.allowInCellEditing = true;
      this.allowLockedCellsErrMsg = true;
      this.allowArrows = true;
      this.allowTabs = true;
      this.allowCellTextDlg = true;
      this.allowDelete = true;
      this.allowEditHeaders = true;
      this.allowObjectSelections = true;
      this.allowAutoFill = true;
      this.rowMode = false;
      this.enterMovesDown = true;
      this.showSelections = 2;
      this.showHScrollbar = 2;
      this.showVScrollbar = 2;
      this.minCol = 0;
      this.minRow = 0;
      this.maxCol = 32767;
      this.maxRow = 1073741823;
      this.leftPaneCol = 0;
      this.upperPaneTopRow = 0;
      this.scale = 100;
      this.backColor = 1;
      this.extraColor = 2;
      this.activePane = 3;

      for (int i = 0; i < 4; i++) {
         this.selections[i].setActiveCell(0, 0);
      }

      // The fixed cache is marked clean here with all counts at zero.
      this.fixedDirty = false;
      this.fixedCol1 = 0;
      this.fixedRow1 = 0;
      this.fixedCols = 0;
      this.fixedRows = 0;
      this.chartSheetHPos = -1;
      this.chartSheetVPos = -1;
      this.initializing = false;
   }

   public boolean isAllowArrows() {
      return this.allowArrows;
   }

   public boolean isAllowAutoFill() {
      return this.allowAutoFill;
   }

   public boolean isAllowCellTextDlg() {
      return this.allowCellTextDlg;
   }

   public boolean isAllowDelete() {
      return this.allowDelete;
   }

   public boolean isAllowEditHeaders() {
      return this.allowEditHeaders;
   }

   public boolean isAllowFillRange() {
      return this.allowFillRange;
   }

   public boolean isAllowFormulas() {
      return this.allowFormulas;
   }

   public boolean isAllowInCellEditing() {
      return this.allowInCellEditing;
   }

   public boolean isAllowLockedCellsErrMsg() {
      return this.allowLockedCellsErrMsg;
   }

   public boolean isAllowMoveRange() {
      return this.allowMoveRange;
   }

   public boolean isAllowObjectSelections() {
      return this.allowObjectSelections;
   }

   public boolean isAllowResize() {
      return this.allowResize;
   }

   public boolean isAllowSelections() {
      return this.allowSelections;
   }

   public boolean isAllowTabs() {
      return this.allowTabs;
   }

   public boolean isEnterMovesDown() {
      return this.enterMovesDown;
   }

   public boolean isFrozenPanes() {
      return this.frozenPanes;
   }

   public boolean isFrozenWithoutSplit() {
      return this.frozenWithoutSplit;
   }

   public boolean isRightToLeft() {
      return this.rightToLeft;
   }

   public boolean isRowMode() {
      return this.rowMode;
   }

   public boolean isShowColHeading() {
      return this.showColHeading;
   }

   /**
    * Column headings are shown only in upper panes (bit 1) and row headings only in left panes
    * (bit 2).
    */
   public boolean isShowColHeading(int pane) {
      return this.showColHeading && (pane & 1) != 0;
   }

   public boolean isShowFormulas() {
      return this.showFormulas;
   }

   public boolean isShowGridLines() {
      return this.showGridLines;
   }

   public boolean isShowOutlines() {
      return this.showOutlines;
   }

   public boolean isShowRowHeading() {
      return this.showRowHeading;
   }

   public boolean isShowRowHeading(int pane) {
      return this.showRowHeading && (pane & 2) != 0;
   }

   public boolean isShowZeroValues() {
      return this.showZeroValues;
   }

   /**
    * Only positive split values count as a split, matching the checks in clampCols and
    * checkFixedRCs.
    */
   public boolean isSplit() {
      return this.split.x > 0 || this.split.y > 0;
   }

   public boolean isSplitX() {
      return this.split.x > 0;
   }

   public boolean isSplitY() {
      return this.split.y > 0;
   }

   public boolean isUseDefaultHdrRGB() {
      return this.useDefaultHdrRGB;
   }

   /**
    * Pane 3 is always visible; pane 1 needs a column split, pane 2 a row split, and pane 0 needs
    * both.
    */
   public boolean isVisiblePane(int pane) {
      return ((pane & 1) != 0 || this.split.y > 0) && ((pane & 2) != 0 || this.split.x > 0);
   }

   public void setAllowArrows(boolean allowArrows) {
      this.allowArrows = allowArrows;
      this.notifyChanged();
   }

   public void setAllowAutoFill(boolean allowAutoFill) {
      this.allowAutoFill = allowAutoFill;
      this.notifyChanged();
   }

   public void setAllowCellTextDlg(boolean allowCellTextDlg) {
      this.allowCellTextDlg = allowCellTextDlg;
      this.notifyChanged();
   }

   public void setAllowDelete(boolean allowDelete) {
      this.allowDelete = allowDelete;
      this.notifyChanged();
   }

   public void setAllowEditHeaders(boolean allowEditHeaders) {
      this.allowEditHeaders = allowEditHeaders;
      this.notifyChanged();
   }

   public void setAllowFillRange(boolean allowFillRange) {
      this.allowFillRange = allowFillRange;
      this.notifyChanged();
   }

   public void setAllowFormulas(boolean allowFormulas) {
      this.allowFormulas = allowFormulas;
      this.notifyChanged();
   }

   public void setAllowInCellEditing(boolean allowInCellEditing) {
      this.allowInCellEditing = allowInCellEditing;
      this.notifyChanged();
   }

   public void setAllowLockedCellsErrMsg(boolean allowLockedCellsErrMsg) {
      this.allowLockedCellsErrMsg = allowLockedCellsErrMsg;
      this.notifyChanged();
   }

   public void setAllowMoveRange(boolean allowMoveRange) {
      this.allowMoveRange = allowMoveRange;
      this.notifyChanged();
   }

   public void setAllowObjectSelections(boolean allowObjectSelections) {
      this.allowObjectSelections = allowObjectSelections;
      this.notifyChanged();
   }

   public void setAllowResize(boolean allowResize) {
      this.allowResize = allowResize;
      this.notifyChanged();
   }

   public void setAllowSelections(boolean allowSelections) {
      this.allowSelections = allowSelections;
      this.notifyChanged();
   }

   public void setAllowTabs(boolean allowTabs) {
      this.allowTabs = allowTabs;
      this.notifyChanged();
   }

   /**
    * Writes the position only, with no notification; the flag argument does not affect the result.
    */
   public void setChartSheetHPosDirect(int pos, boolean flag) {
      this.chartSheetHPos = pos;
   }

   public void setChartSheetVPosDirect(int pos) {
      this.chartSheetVPos = pos;
   }

   public void setEnterMovesDown(boolean enterMovesDown) {
      this.enterMovesDown = enterMovesDown;
      this.notifyChanged();
   }

   /**
    * The split is stored relative to the current pane origins: freezing at row 5, column 3 with
    * upperPaneTopRow 2 and leftPaneCol 0 stores split (3, 3), and the lower and right panes then
    * start at row 5 and column 3.
    */
   public void setFrozen(int row, int col, boolean withSplit) {
      this.split.set(col - this.leftPaneCol, row - this.upperPaneTopRow);
      this.lowerPaneTopRow = row;
      this.rightPaneLeftCol = col;
      // A frozen view reads selection slot 0, so on first freezing the active pane's selection is
      // moved there to keep what the user had selected.
      if (!this.frozenPanes && this.activePane != 0) {
         this.selections[0].copy(this.selections[this.activePane], new CopyOptions());
      }

      this.frozenPanes = true;
      this.frozenWithoutSplit = !withSplit;
      this.notifyChanged();
      // Clamping runs after the notification and may shrink the split or move the pane origins set
      // above.
      this.clampRows();
      this.clampCols();
   }

   /**
    * Panes without bit 2 update the right pane's origin; the left pane's origin is updated for
    * left panes, and also for any pane when there is no column split, so an unsplit view keeps
    * both origins equal.
    */
   void setLeftCols(int pane, int col) {
      if ((pane & 2) == 0) {
         this.rightPaneLeftCol = col;
      }

      if ((pane & 2) != 0 || this.split.x == 0) {
         this.leftPaneCol = col;
      }
   }

   /**
    * Returns true when clampCols had to adjust a bound, an origin or the split.
    */
   boolean setLeftColsClamped(int pane, int col) {
      this.setLeftCols(pane, col);
      return this.clampCols();
   }

   void setLeftPaneCol(int col) {
      this.leftPaneCol = col;
   }

   void setRightPaneLeftCol(int col) {
      this.rightPaneLeftCol = col;
   }

   /**
    * A frozen column split wider than the new maximum is dropped entirely through clearSplit,
    * which also notifies, before the remaining columns are clamped.
    */
   public void setMaxCol(int maxCol) {
      this.maxCol = maxCol;
      if (this.frozenPanes && this.split.x > maxCol) {
         this.clearSplit();
      }

      this.clampCols();
      this.notifyChanged();
   }

   public void setMaxRow(int maxRow) {
      this.maxRow = maxRow;
      if (this.frozenPanes && this.split.y > maxRow) {
         this.clearSplit();
      }

      this.clampRows();
      this.notifyChanged();
   }

   public void setMinCol(int minCol) {
      this.minCol = minCol;
      this.clampCols();
      this.notifyChanged();
   }

   public void setMinRow(int minRow) {
      this.minRow = minRow;
      this.clampRows();
      this.notifyChanged();
   }

   /**
    * Notifies only when the pane actually changes.
    */
   public void setPane(int pane) {
      if (this.activePane != pane) {
         this.activePane = pane;
         this.notifyChanged();
      }
   }

   public void setRightToLeft(boolean rightToLeft) {
      this.rightToLeft = rightToLeft;
      this.notifyChanged();
   }

   /**
    * Switching row mode on converts every pane's selection; switching it off leaves the selections
    * as they are, and nothing happens when the value is unchanged.
    */
   public void setRowMode(boolean rowMode) {
      if (this.rowMode != rowMode) {
         this.rowMode = rowMode;
         if (rowMode) {
            for (int i = 0; i < 4; i++) {
               this.selections[i].setToRowMode();
            }
         }

         this.notifyChanged();
      }
   }

   /**
    * The cast keeps only the low 16 bits, so for example 70000 is stored as 4464; this setter
    * reports the change with its own flag value rather than 0.
    */
   public void setScale(int scale) {
      this.scale = (short)scale;
      this.notifyChanged(4096);
   }

   public void setShowColHeading(boolean showColHeading) {
      this.showColHeading = showColHeading;
      this.notifyChanged();
   }

   public void setShowFormulas(boolean showFormulas) {
      this.showFormulas = showFormulas;
      this.notifyChanged();
   }

   public void setShowGridLines(boolean showGridLines) {
      this.showGridLines = showGridLines;
      this.notifyChanged();
   }

   public void setShowHScrollbar(short showHScrollbar) {
      this.showHScrollbar = showHScrollbar;
      this.notifyChanged();
   }

   public void setShowOutlines(boolean showOutlines) {
      this.showOutlines = showOutlines;
      this.notifyChanged();
   }

   public void setShowRowHeading(boolean showRowHeading) {
      this.showRowHeading = showRowHeading;
      this.notifyChanged();
   }

   public void setShowSelections(short showSelections) {
      this.showSelections = showSelections;
      this.notifyChanged();
   }

   public void setShowVScrollbar(short showVScrollbar) {
      this.showVScrollbar = showVScrollbar;
      this.notifyChanged();
   }

   public void setShowZeroValues(boolean showZeroValues) {
      this.showZeroValues = showZeroValues;
      this.notifyChanged();
   }

   /**
    * Before leaving frozen mode the shared selection in slot 0 is copied into the slot of the pane
    * holding the active cell, and activePane is set to that pane, so the unfrozen view keeps the
    * selection.
    */
   public void setSplit(int x, int y) {
      if (this.frozenPanes) {
         this.activePane = this.getActivePane();
         if (this.activePane != 0) {
            this.selections[this.activePane].copy(this.selections[0], new CopyOptions());
         }
      }

      this.split.set(x, y);
      this.frozenWithoutSplit = false;
      this.frozenPanes = false;
      this.notifyChanged();
      this.invalidateFixedRCs();
   }

   public void setSplitLeftCol(int col) {
      this.rightPaneLeftCol = col;
      this.clampCols();
      this.notifyChanged();
   }

   public void setSplitTopRow(int row) {
      this.lowerPaneTopRow = row;
      this.clampRows();
      this.notifyChanged();
   }

   void setTopRows(int pane, int row) {
      if ((pane & 1) == 0) {
         this.lowerPaneTopRow = row;
      }

      if ((pane & 1) != 0 || this.split.y == 0) {
         this.upperPaneTopRow = row;
      }
   }

   boolean setTopRowsClamped(int pane, int row) {
      this.setTopRows(pane, row);
      return this.clampRows();
   }

   void setUpperPaneTopRow(int row) {
      this.upperPaneTopRow = row;
   }

   void setLowerPaneTopRow(int row) {
      this.lowerPaneTopRow = row;
   }

   // Keeps the column bounds, pane columns and frozen split consistent; returns whether anything was adjusted.
   private boolean clampCols() {
      boolean changed = false;
      int currentMax = this.maxCol;
      int currentMin = this.minCol;
      // An inverted range is repaired by raising maxCol to minCol, so the minimum always wins.
      if (currentMax < currentMin) {
         changed = true;
         this.maxCol = currentMin;
      }

      if (this.leftPaneCol < currentMin) {
         changed = true;
         this.leftPaneCol = this.minCol;
      } else if (this.leftPaneCol > this.maxCol) {
         changed = true;
         this.leftPaneCol = this.maxCol;
      }

      if (this.frozenPanes && this.split.x > 0) {
         // Shrinks a frozen split that reaches past maxCol: with maxCol 10, leftPaneCol 8 and
         // split.x 5 the split becomes 2.
         if (this.split.x > this.maxCol - this.leftPaneCol) {
            changed = true;
            this.split.x = this.maxCol - this.leftPaneCol;
         }

         int minRightCol = this.split.x;
         // A split squeezed to zero, which happens when leftPaneCol equals maxCol, is removed and
         // the right pane may then start as low as minCol.
         if (this.split.x <= 0) {
            changed = true;
            minRightCol = this.minCol;
            this.split.x = 0;
         }

         // The right pane's origin is kept between split.x and maxCol.
         if (this.rightPaneLeftCol < minRightCol) {
            changed = true;
            this.rightPaneLeftCol = minRightCol;
         } else if (this.rightPaneLeftCol > this.maxCol) {
            changed = true;
            this.rightPaneLeftCol = this.maxCol;
         }
      }

      // The fixed cache is marked stale even when nothing changed, so the next fixed-row or
      // fixed-column getter rebuilds it.
      this.invalidateFixedRCs();
      return changed;
   }

   // Keeps the row bounds, pane rows and frozen split consistent; returns whether anything was adjusted.
   private boolean clampRows() {
      boolean changed = false;
      int currentMax = this.maxRow;
      int currentMin = this.minRow;
      // Same repairs as clampCols, applied to rows: maxRow is raised to minRow, upperPaneTopRow is
      // bounded, and a frozen row split is shrunk or removed.
      if (currentMax < currentMin) {
         changed = true;
         this.maxRow = currentMin;
      }

      if (this.upperPaneTopRow < currentMin) {
         changed = true;
         this.upperPaneTopRow = currentMin;
      } else if (this.upperPaneTopRow > this.maxRow) {
         changed = true;
         this.upperPaneTopRow = this.maxRow;
      }

      if (this.frozenPanes && this.split.y > 0) {
         if (this.split.y > this.maxRow - this.upperPaneTopRow) {
            changed = true;
            this.split.y = this.maxRow - this.upperPaneTopRow;
         }

         int minLowerRow = this.split.y;
         if (this.split.y <= 0) {
            changed = true;
            minLowerRow = this.minRow;
            this.split.y = 0;
         }

         if (this.lowerPaneTopRow < minLowerRow) {
            changed = true;
            this.lowerPaneTopRow = minLowerRow;
         } else if (this.lowerPaneTopRow > this.maxRow) {
            changed = true;
            this.lowerPaneTopRow = this.maxRow;
         }
      }

      this.invalidateFixedRCs();
      return changed;
   }

   /**
    * Reports a change with no extra flags; see notifyChanged(int) for the batching.
    */
   protected final void notifyChanged() {
      this.notifyChanged(0);
   }

   // While notifications are suspended, the flags are collected and sent by endNoNotify.
   protected final void notifyChanged(int flags) {
      // Outside a bracket the change is sent at once; inside one, flags from several changes are
      // merged with OR, so setScale's flag and a plain change arriving in the same bracket go out
      // as one combined value.
      if (this.notifyDepth == 0) {
         this.beginNoNotify(flags);
      } else {
         this.notifyPending = true;
         this.pendingFlags |= flags;
      }
   }

   /**
    * Sends the change to the book listener, always adding 8 to the flags, and does nothing while
    * the book is not yet initialized or has notifications suppressed.
    */
   protected void beginNoNotify(int flags) {
      if (this.sheet.m_book.isInited() && !this.sheet.m_book.isNotifySuppressed()) {
         BookListener listener = this.book.getListener();
         if (listener != null) {
            listener.modified(flags | 8, 0);
         }

         // Selection syncing needs flags equal to 256 exactly; a merged value that carries other
         // bits as well does not trigger it.
         if (flags == 256 && this.book.getActiveSheet() == this.sheet) {
            this.book.syncSelection();
         }
      }
   }

   /**
    * Calls nest; only the outermost call clears the pending state, so changes made in inner
    * brackets accumulate toward the outermost end.
    */
   public void beginNoNotify() {
      if (this.notifyDepth++ == 0) {
         this.notifyPending = false;
         this.pendingFlags = 0;
      }
   }

   /**
    * Only the outermost end sends, and only when notify is true and a change was recorded; with
    * notify false the collected changes are discarded.
    */
   public void endNoNotify(boolean notify) {
      if (--this.notifyDepth == 0) {
         if (notify && this.notifyPending) {
            this.beginNoNotify(this.pendingFlags);
         }

         this.notifyPending = false;
      }
   }

   public void invalidateFixedRCs() {
      this.fixedDirty = true;
   }

   /**
    * Rebuilds the cache when stale: counts become zero, and only while frozen are the origin and
    * counts taken from the pane origins and split, for example leftPaneCol 2 and split.x 3 giving
    * fixedCol1 2 and fixedCols 3; unfrozen views keep their old origins.
    */
   public void checkFixedRCs() {
      if (this.fixedDirty) {
         this.fixedRows = 0;
         this.fixedCols = 0;
         if (this.frozenPanes) {
            this.fixedRow1 = 0;
            this.fixedCol1 = 0;
            if (this.split.x > 0) {
               this.fixedCol1 = this.leftPaneCol;
               this.fixedCols = this.split.x;
            }

            if (this.split.y > 0) {
               this.fixedRow1 = this.upperPaneTopRow;
               this.fixedRows = this.split.y;
            }
         }

         this.fixedDirty = false;
      }
   }

   public int getFixedCol1() {
      this.checkFixedRCs();
      return this.fixedCol1;
   }

   public int getFixedCols() {
      this.checkFixedRCs();
      return this.fixedCols;
   }

   public int getFixedRow1() {
      this.checkFixedRCs();
      return this.fixedRow1;
   }

   public int getFixedRows() {
      this.checkFixedRCs();
      return this.fixedRows;
   }

   /**
    * The cache is refreshed before writing so that a pending rebuild does not overwrite the
    * explicit value; the next invalidateFixedRCs, which every clamp calls, replaces it again.
    */
   public void setFixedCol1(int col) {
      this.checkFixedRCs();
      this.fixedCol1 = col;
   }

   public void setFixedCols(int count) {
      this.checkFixedRCs();
      this.fixedCols = count;
   }

   public void setFixedRow1(int row) {
      this.checkFixedRCs();
      this.fixedRow1 = row;
   }

   public void setFixedRows(int count) {
      this.checkFixedRCs();
      this.fixedRows = count;
   }

   /**
    * In-cell editing needs both this view's flag and the sheet's own permission check.
    */
   public boolean checkAllowInCellEditing() {
      return this.allowInCellEditing && this.sheet.isAllowed(134217728);
   }

   boolean isSelected() {
      return this.selected;
   }

   /**
    * Does nothing when the state does not change; with sync, selecting copies the selections of
    * the book's active sheet into this view, and deselecting asks the book to repair its active
    * sheet.
    */
   void setSelected(boolean selected, boolean sync) {
      if (this.selected != selected) {
         this.selected = selected;
         if (sync) {
            if (selected) {
               Worksheet activeSheet = this.book.getActiveSheet();
               if (activeSheet != this.sheet) {
                  this.copySelections(activeSheet.findViewInfo(this.book));
               }
            } else {
               this.book.repairActiveSheet();
            }
         }
      }
   }

   void setSelection(int pane, Selection selection) {
      this.selections[pane] = selection;
   }

   BookView getBook2() {
      return this.book;
   }

   BookListener getBookWindow() {
      return this.book != null ? this.book.getListener() : null;
   }

   int getSerialNumber() {
      return this.serialNumber;
   }

   /**
    * Every pane's active cell goes to the top-left corner of the bounds, and only the sheet
    * numbered 0 starts selected; no syncing with other sheets is done.
    */
   void resetSelection() {
      for (int i = 0; i < 4; i++) {
         this.selections[i].setActiveCell(this.minRow, this.minCol);
      }

      this.setSelected(this.sheet.getSheetNumber() == 0, false);
   }

   public SheetView getAPI() {
      return this.api;
   }

   /**
    * Like the other restore methods, writes fields directly with no clamping and no notification;
    * the scroll position goes to the lower-right origins when already frozen and to the upper-left
    * origins otherwise.
    */
   void restoreView(boolean showFormulas, boolean showGridLines, boolean showZeroValues, boolean useDefaultHdrRGB, boolean rightToLeft, boolean showOutlines, boolean selected, int topRow, int leftCol, FileRecoverable recoverable) {
      this.showFormulas = showFormulas;
      this.showGridLines = showGridLines;
      this.showZeroValues = showZeroValues;
      this.useDefaultHdrRGB = useDefaultHdrRGB;
      this.rightToLeft = rightToLeft;
      this.showOutlines = showOutlines;
      this.selected = selected;
      if (this.frozenPanes) {
         this.lowerPaneTopRow = topRow;
         this.rightPaneLeftCol = leftCol;
      } else {
         this.upperPaneTopRow = topRow;
         this.leftPaneCol = leftCol;
      }
   }

   /**
    * The restored origins also seed fixedRow1 and fixedCol1, but the cache is not marked stale, so
    * counts and split stay as they were.
    */
   void restoreFrozenView(boolean showFormulas, boolean showGridLines, boolean frozenPanes, boolean showZeroValues, boolean useDefaultHdrRGB, boolean rightToLeft, boolean showOutlines, boolean frozenWithoutSplit, boolean selected, int topRow, int leftCol, FileRecoverable recoverable) {
      this.showFormulas = showFormulas;
      this.showGridLines = showGridLines;
      this.frozenPanes = frozenPanes;
      this.showZeroValues = showZeroValues;
      this.useDefaultHdrRGB = useDefaultHdrRGB;
      this.rightToLeft = rightToLeft;
      this.showOutlines = showOutlines;
      this.frozenWithoutSplit = frozenWithoutSplit;
      this.selected = selected;
      this.upperPaneTopRow = topRow;
      this.fixedRow1 = topRow;
      this.leftPaneCol = leftCol;
      this.fixedCol1 = leftCol;
   }

   /**
    * Same as restoreFrozenView except that a single headings value sets both row and column
    * headings.
    */
   void restoreFrozenViewWithSerial(
      boolean showFormulas,
      boolean showGridLines,
      boolean showHeadings,
      boolean frozenPanes,
      boolean showZeroValues,
      boolean useDefaultHdrRGB,
      boolean rightToLeft,
      boolean showOutlines,
      boolean frozenWithoutSplit,
      boolean selected,
      int topRow,
      int leftCol,
      FileRecoverable recoverable
   ) {
      this.showFormulas = showFormulas;
      this.showGridLines = showGridLines;
      this.showColHeading = showHeadings;
      this.showRowHeading = showHeadings;
      this.frozenPanes = frozenPanes;
      this.showZeroValues = showZeroValues;
      this.useDefaultHdrRGB = useDefaultHdrRGB;
      this.rightToLeft = rightToLeft;
      this.showOutlines = showOutlines;
      this.frozenWithoutSplit = frozenWithoutSplit;
      this.selected = selected;
      this.upperPaneTopRow = topRow;
      this.fixedRow1 = topRow;
      this.leftPaneCol = leftCol;
      this.fixedCol1 = leftCol;
   }

   /**
    * Colors are mapped to the nearest palette entry, passing 1 and 2, the same indices init uses
    * as defaults; bounds are written without the clamping that setMaxCol and setMaxRow apply.
    */
   void restoreF1View(
      int backColor,
      int extraColor,
      int maxCol,
      int maxRow,
      short showSelections,
      short showHScrollbar,
      short showVScrollbar,
      boolean allowResize,
      boolean allowFillRange,
      boolean allowMoveRange,
      boolean allowSelections,
      boolean allowFormulas,
      boolean allowInCellEditing,
      boolean showRowHeading,
      boolean showColHeading,
      boolean allowArrows,
      boolean allowTabs,
      boolean rowMode,
      boolean allowDelete,
      boolean enterMovesDown,
      FileRecoverable recoverable
   ) {
      Palette palette = this.getSheet3().getBook().getPalette();
      this.backColor = palette.getNearestPaletteIndex(backColor, 1);
      this.extraColor = palette.getNearestPaletteIndex(extraColor, 2);
      this.maxCol = maxCol;
      this.maxRow = maxRow;
      this.showSelections = showSelections;
      this.showHScrollbar = showHScrollbar;
      this.showVScrollbar = showVScrollbar;
      this.allowResize = allowResize;
      this.allowFillRange = allowFillRange;
      this.allowMoveRange = allowMoveRange;
      this.allowSelections = allowSelections;
      this.allowFormulas = allowFormulas;
      this.allowInCellEditing = allowInCellEditing;
      this.showRowHeading = showRowHeading;
      this.showColHeading = showColHeading;
      this.allowArrows = allowArrows;
      this.allowTabs = allowTabs;
      this.rowMode = rowMode;
      this.allowDelete = allowDelete;
      this.enterMovesDown = enterMovesDown;
   }

   /**
    * Rebuilds a frozen layout from a stored origin and size: positive counts set the matching
    * origin and split and mark the view frozen without a split, while zero counts leave
    * frozenPanes as it was.
    */
   void restorePaneOrigin(int fixedCol1, int fixedCols, int fixedRow1, int fixedRows, FileRecoverable recoverable) {
      this.split.set(0, 0);
      this.fixedCol1 = fixedCol1;
      this.fixedCols = fixedCols;
      this.fixedRow1 = fixedRow1;
      this.fixedRows = fixedRows;
      if (this.fixedRows > 0) {
         this.upperPaneTopRow = this.fixedRow1;
         this.split.y = this.fixedRows;
         this.frozenWithoutSplit = true;
         this.frozenPanes = true;
      }

      if (this.fixedCols > 0) {
         this.leftPaneCol = this.fixedCol1;
         this.split.x = this.fixedCols;
         this.frozenWithoutSplit = true;
         this.frozenPanes = true;
      }

      // The active pane clears bit 2 when there are frozen columns and bit 1 when there are frozen
      // rows: two frozen rows and no frozen columns give pane 2, both give pane 0, neither gives
      // 3.
      this.activePane = (this.split.x != 0 ? 0 : 2) | (this.split.y != 0 ? 0 : 1);
      this.fixedDirty = true;
   }

   /**
    * Writes the raw split, the lower and right pane origins and the active pane; frozenPanes is
    * left unchanged.
    */
   void restoreSplit(int splitX, int splitY, int topRow, int leftCol, int pane, FileRecoverable recoverable) {
      this.split.x = splitX;
      this.split.y = splitY;
      this.lowerPaneTopRow = topRow;
      this.rightPaneLeftCol = leftCol;
      this.activePane = pane;
      // Unlike restorePaneOrigin, the fixed counts are copied straight from the split and the cache is
      // not marked dirty.
      this.fixedRows = this.split.y;
      this.fixedCols = this.split.x;
   }

   void restoreScrollPosition(int minCol, int minRow, FileRecoverable recoverable) {
      this.minCol = minCol;
      this.minRow = minRow;
   }

   void setHeaderColors(int backColor, int extraColor, FileRecoverable recoverable) {
      this.backColor = backColor;
      this.extraColor = extraColor;
   }

   void restoreDisplayFlags(boolean allowEditHeaders, boolean allowObjectSelections, boolean allowAutoFill, FileRecoverable recoverable) {
      this.allowEditHeaders = allowEditHeaders;
      this.allowObjectSelections = allowObjectSelections;
      this.allowAutoFill = allowAutoFill;
   }

   /**
    * Both bounds become 0; nothing clamps pane origins or the split afterward.
    */
   void resetMaxBounds(FileRecoverable recoverable) {
      this.maxRow = this.maxCol = 0;
   }

   void restoreScale(short scale, FileRecoverable recoverable) {
      this.scale = scale;
   }

   /**
    * Each call takes the sheet's lock and releases it before returning.
    */
   private class API implements SheetView {
      public void getLock() {
         SheetView2.this.sheet.getLock();
      }

      public void releaseLock() {
         SheetView2.this.sheet.releaseLock();
      }

      public SheetSelection getBookView() {
         this.getLock();
         SheetSelection bookView = SheetView2.this.book.getAPI();
         this.releaseLock();
         return bookView;
      }

      public Worksheet2 getSheet() {
         this.getLock();
         Worksheet worksheet = SheetView2.this.sheet;
         this.releaseLock();
         return worksheet;
      }

      public boolean isSheetSelected() {
         this.getLock();
         boolean selected = SheetView2.this.isSelected();
         this.releaseLock();
         return selected;
      }

      /**
       * Selecting applies only when the sheet's hidden state is 0, and deselecting only when this
       * sheet is not the book's active sheet; the change is made with syncing, so other views
       * follow.
       */
      public void setSheetSelected(boolean selected) {
         this.getLock();
         if (selected
            ? SheetView2.this.sheet.getHiddenState() == 0
            : SheetView2.this.sheet != SheetView2.this.book.getActiveSheet()) {
            SheetView2.this.setSelected(selected, true);
         }

         this.releaseLock();
      }
   }
}
