/*
 * Keeps per-line settings for one axis of a worksheet (size, format, outline level, collapsed and
 * hidden flags) as a doubly linked list of LineInfo runs, each covering a contiguous index range
 * from startIndex to endIndex. The range setters walk the runs that overlap a range and funnel
 * changes through setRangeProperties, which splits runs with insertAfter and merges equal
 * neighbours with unlink. updateIndexes then rebuilds start indexes from end indexes and refreshes
 * default sizes, the highest outline level and the collapsed flags. getInfo finds runs by walking
 * from a shared cursor. The position methods convert an index plus a fractional offset to pixels
 * or twips and back, leaving the reverse result in resultRow and resultOffset. Because head starts
 * null, initDefaults or copy must run before any lookup.
 */
package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.LocalizedException;

public class OutlineInfo extends ChartData implements ObjectMarker, Cloneable {
  /**
   * Selects the units used by toPixels and fractionScale, and which axis toggleOutline passes to
   * the worksheet's anchor fixups.
   */
  final boolean horizontal;
  /**
   * First run of the list; updateIndexes and getInfo dereference it, so it must be non-null before
   * they run.
   */
  LineInfo head;
  /**
   * Last valid index; setRangeSize and the whole-range test in setRangeProperties clamp or compare
   * against it.
   */
  int maxIndex;
  boolean hiddenByDefault;
  /** Despite the name, true when a summary line comes before its detail (above or left). */
  boolean summaryBelow;
  int defaultSize;
  short defaultFormat;
  /**
   * Recomputed from scratch on every updateIndexes as the highest outline level of any run.
   */
  byte maxOutlineLevel;
  final Worksheet worksheet;
  /**
   * Run returned by the last getInfo and the starting point for the next search; unlink moves it
   * onto a neighbour so it never rests on a detached run.
   */
  LineInfo cursor;
  /**
   * Output of calcRCFromLPosPixels; left unchanged when the position lies past the last run.
   */
  int resultRow;
  int resultOffset;

  /**
   * Leaves both head and cursor null, so initDefaults must follow before any lookup, as copyFrom
   * does.
   */
  public void clear() {
    this.cursor = null;
    this.head = null;
  }

  /**
   * Creates no runs; initDefaults must be called before the object is used.
   */
  OutlineInfo(Worksheet worksheet2, boolean horizontal2) {
    this.worksheet = worksheet2;
    this.horizontal = horizontal2;
  }

  /**
   * Only the final fields are set here; the runs and other settings are filled in by copy. The
   * worksheet is mapped to its copy in the destination when a copy context is given.
   */
  protected OutlineInfo(OutlineInfo copy, CopyInfo ctx) {
    super(copy, ctx);
    this.horizontal = copy.horizontal;
    this.worksheet = (Worksheet) (ctx != null ? copy.worksheet.getDstCopy(ctx) : copy.worksheet);
  }

  @Override
  public CopyableContainer newInstance(CopyInfo ctx) {
    return new OutlineInfo(this, ctx);
  }

  /**
   * Fields are copied before super.copy, and updateIndexes runs last so that start indexes,
   * default sizes and collapsed flags fit this object's own defaults.
   */
  @Override
  public void copy(CopySource src, CopyInfo ctx) {
    OutlineInfo from = (OutlineInfo) src;
    // Each run is cloned and linked behind the one before.
    this.head = null;
    for (LineInfo li = from.head, last = null; li != null; li = li.next) {
      LineInfo run = (LineInfo) CopyUtil.clone(li, ctx);
      run.prev = last;
      if (last == null) {
        this.head = run;
      } else {
        last.next = run;
      }
      last = run;
    }
    this.maxIndex = from.maxIndex;
    this.hiddenByDefault = from.hiddenByDefault;
    this.summaryBelow = from.summaryBelow;
    this.defaultSize = from.defaultSize;
    this.defaultFormat = from.defaultFormat;
    this.maxOutlineLevel = from.maxOutlineLevel;
    super.copy(src, ctx);
    this.cursor = this.head;
    updateIndexes();
  }

  /**
   * Replaces any existing list with one new run built from max and the defaults; updateIndexes
   * then gives it start index 0.
   */
  void initDefaults(int max, int defSize, int defFmt, boolean defHidden) {
    this.maxIndex = max;
    this.defaultSize = defSize;
    this.defaultFormat = (short) defFmt;
    this.hiddenByDefault = defHidden;
    this.head = new LineInfo(max, defSize, defHidden, this.worksheet.m_book.getDefaultFormat());
    updateIndexes();
  }

  // Copies newSize lines from 'size' to 'start', then resets the source lines that were not overwritten.
  void setRangeSize(int start, int size, int newSize) {
    int end = size + newSize - 1;
    int newEnd = (newSize + start) - 1;
    if (newEnd > this.maxIndex) {
      newEnd = this.maxIndex;
    }
    copyRange(start, (newEnd - start) + 1, size, (end - size) + 1, this, false, null);
    if (start < size) {
      if (size <= newEnd) {
        size = newEnd + 1;
      }
    } else if (end >= start) {
      end = start - 1;
    }
    if (end > this.maxIndex) {
      end = this.maxIndex;
    }
    if (size <= end) {
      setRangeInfo(size, end, new LineInfo(0, getDefaultSize(), this.hiddenByDefault, this.worksheet.m_book.getDefaultFormat()));
    }
    updateIndexes();
  }

  // Splits li after 'end' and links newInfo in behind it.
  void insertAfter(LineInfo li, int end, LineInfo newInfo) {
    // The caller must pass an end inside li's range; li keeps everything up to end and newInfo
    // takes end+1 to li's old end.
    newInfo.endIndex = li.endIndex;
    newInfo.startIndex = end + 1;
    li.endIndex = end;
    newInfo.next = li.next;
    if (newInfo.next != null) {
      newInfo.next.prev = newInfo;
    }
    li.next = newInfo;
    newInfo.prev = li;
  }

  /**
   * Removes li by letting its predecessor absorb its range, or by making next the head starting at
   * 0. If prev and next then have equal settings, next is removed as well. Example: A(0-4),
   * B(5-6), C(7-9) with A equal to C: unlinking B makes A cover 0-6, then C is merged in and A
   * covers 0-9.
   */
  void unlink(LineInfo li) {
    LineInfo next = li.next;
    LineInfo prev = li.prev;
    if (li == this.cursor) {
      this.cursor = prev != null ? prev : next;
    }
    if (next != null) {
      next.prev = prev;
      if (prev == null) {
        next.startIndex = 0;
      }
    }
    if (prev != null) {
      prev.endIndex = li.endIndex;
      prev.next = next;
      if (next != null && prev.compareSettings(next) == 0) {
        unlink(next);
      }
    } else {
      this.head = next;
    }
  }

  /**
   * For each run overlapping start..end whose settings differ, splits off the parts outside the
   * range, applies the new settings to the middle, and merges it with equal neighbours. It does
   * not call updateIndexes; callers that need fresh indexes do so. A negative size is not compared
   * against a run's size.
   */
  void setRangeProperties(int start, int end, boolean useDefaultSize, boolean hiddenByDefault2, int size, CellStyle format, int level, boolean collapsed, boolean hidden) {
    // A change covering every index is stored as the sheet default rather than as an explicit
    // size.
    if (start == 0 && end == this.maxIndex) {
      useDefaultSize = true;
    }
    if (useDefaultSize) {
      setDefaultHidden(size, hiddenByDefault2);
    }
    boolean rcVisibsChanged = false;
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      if (li.hiddenByDefault != hiddenByDefault2 || (size >= 0 && li.size != size) || li.format != format || li.useDefaultSize != useDefaultSize || li.outlineLevel != level || li.collapsed != collapsed || li.hidden != hidden) {
        // Set when the hidden flag changes, or when the run's current hidden flag disagrees with
        // whether the new size is zero; the worksheet is told once after the loop.
        rcVisibsChanged |= li.hidden != hidden || li.hidden != (size == 0);
        LineInfo before = null;
        LineInfo after = null;
        if (li.getFirstRC() < row) {
          before = (LineInfo) li.clone();
        }
        if (li.getLastRC() > li_end) {
          after = (LineInfo) li.clone();
        }
        // Order matters: splitting at row-1 first makes the clone the target run, then the tail
        // after li_end is split from it. Example: run 0-9, row=3, li_end=5 leaves 0-2, target 3-5
        // and 6-9.
        if (before != null) {
          insertAfter(li, row - 1, before);
          li = before;
        }
        if (after != null) {
          insertAfter(li, li_end, after);
        }
        li.setSizeFlags(size, useDefaultSize, hiddenByDefault2);
        li.format = format;
        li.outlineLevel = (byte) level;
        li.collapsed = collapsed;
        li.hidden = hidden;
        // Merging with prev keeps prev and drops the changed run, so li must move to prev before
        // unlinking.
        if (li.prev != null && li.prev.compareSettings(li) == 0) {
          li = li.prev;
          unlink(li.next);
        }
        if (li.next != null && li.next.compareSettings(li) == 0) {
          unlink(li.next);
        }
      }
      // li_end stays valid after merging, since merges only extend the surviving run's range.
      row = li_end + 1;
    }
    if (rcVisibsChanged) {
      this.worksheet.rcVisibilityChanged();
    }
  }

  /**
   * The template run is never linked into the list; only its settings are spread over start..end.
   */
  void setRangeInfo(int start, int end, LineInfo li) {
    setRangeProperties(start, end, li.useDefaultSize, li.hiddenByDefault, li.size, li.format, li.outlineLevel, li.collapsed, li.hidden);
  }

  /**
   * Copies settings for size lines starting at start from src lines starting at newStart, where
   * newSize is the source length. When size exceeds a source of more than one line, the source is
   * repeated from its start.
   */
  void copyRange(int start, int size, int newStart, int newSize, OutlineInfo src, boolean unhide, CopyOptions opt) {
    // overlapping copy within this list works on a snapshot
    if (src == this && ((start <= newStart && (start + size) - 1 >= newStart) || (newStart <= start && (newStart + newSize) - 1 >= start))) {
      OutlineInfo dup = new OutlineInfo(this.worksheet, this.horizontal);
      dup.initDefaults(this.maxIndex, this.defaultSize, this.defaultFormat, false);
      dup.copy(src, opt);
      src = dup;
    }
    int savedNewStart = newStart;
    while (size > 0) {
      int amtToInsert = size;
      newStart = savedNewStart;
      // Example: size=6 and newSize=2 gives three outer passes, each restarting at savedNewStart
      // and copying two source lines.
      if (amtToInsert > newSize && newSize > 1) {
        amtToInsert = newSize;
      }
      size -= amtToInsert;
      while (amtToInsert > 0) {
        int amtToPaste = amtToInsert;
        // Each chunk is bounded by the target run holding start and, for multi-line sources, by
        // the source run, so one template covers the whole chunk.
        int li_end = getInfo(start).getLastRC() - start;
        if (li_end + 1 < amtToPaste) {
          amtToPaste = li_end + 1;
        }
        // When newStart is past maxIndex the source is not read, and the default-sized template
        // with the target's format is applied.
        LineInfo copy = new LineInfo(0, this.defaultSize, false, getInfo(start).format);
        if (newStart <= this.maxIndex) {
          copy.copy(src.getInfo(newStart), opt);
          int sli_end = copy.getLastRC() - newStart;
          if (sli_end + 1 < amtToPaste && newSize > 1) {
            amtToPaste = sli_end + 1;
          }
        }
        if (unhide) {
          copy.hidden = false;
        }
        setRangeInfo(start, (start + amtToPaste) - 1, copy);
        amtToInsert -= amtToPaste;
        start += amtToPaste;
        newStart += amtToPaste;
      }
    }
    updateIndexes();
  }

  /**
   * Changes only the size flags; every other setting of each run is kept by cloning it first.
   */
  void setRangeHidden(int start, int end, int size, boolean useDefaultSize, boolean hiddenByDefault2) {
    if (start == 0 && end == this.maxIndex) {
      useDefaultSize = true;
    }
    if (useDefaultSize) {
      setDefaultHidden(size, hiddenByDefault2);
    }
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      LineInfo copy = (LineInfo) li.clone();
      copy.setSizeFlags(size, useDefaultSize, hiddenByDefault2);
      setRangeInfo(row, li_end, copy);
      row = li_end + 1;
    }
    updateIndexes();
  }

  void adjustOutlineLevel(int start, int end, int val, boolean inc) throws LocalizedException {
    boolean aplixChanged = false;
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      // Example: level 6 with inc and val=3 gives 9, clamped to 7; without inc the level is set to
      // val.
      int newLevel = inc ? li.outlineLevel + val : val;
      if (newLevel < 0) {
        newLevel = 0;
      } else if (newLevel > 7) {
        newLevel = 7;
      }
      if (newLevel != li.outlineLevel) {
        aplixChanged = true;
        LineInfo copy = (LineInfo) li.clone();
        copy.outlineLevel = (byte) newLevel;
        setRangeInfo(row, li_end, copy);
      }
      row = li_end + 1;
    }
    // updateIndexes runs only when some level changed, refreshing maxOutlineLevel and collapsed
    // flags.
    if (aplixChanged) {
      updateIndexes();
    }
  }

  void setRangeVisibility(int start, int end, boolean hidden) throws LocalizedException {
    boolean hiddenChanged = false;
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      // Also catches runs not flagged hidden but sized 0, so showing a range makes those lines
      // visible as well.
      if (li.hidden != hidden || (!hidden && li.size == 0)) {
        hiddenChanged = true;
        LineInfo copy = (LineInfo) li.clone();
        copy.hidden = hidden;
        // A zero-size run being shown gets the default size and flags back; otherwise it would
        // stay invisible.
        if (!hidden && copy.size == 0) {
          copy.size = this.defaultSize;
          copy.hiddenByDefault = this.hiddenByDefault;
          copy.useDefaultSize = true;
        }
        setRangeInfo(row, li_end, copy);
      }
      row = li_end + 1;
    }
    updateIndexes();
    if (hiddenChanged) {
      this.worksheet.rcVisibilityChanged();
    }
  }

  /**
   * Every run in the range is rewritten, without comparing formats; setRangeProperties then skips
   * runs whose settings end up equal.
   */
  void remapStyles(int start, int end, RangeFormatter rf) {
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      LineInfo copy = (LineInfo) li.clone();
      copy.format = rf.cloneWithChange(copy.format);
      setRangeInfo(row, li_end, copy);
      row = li_end + 1;
    }
  }

  void unmapStyles(int start, int end, RangeFormatter rf) {
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      LineInfo copy = (LineInfo) li.clone();
      copy.format = rf.findFormatIndex(copy.format);
      setRangeInfo(row, li_end, copy);
      row = li_end + 1;
    }
  }

  /**
   * Runs whose format is already the same object are skipped; formats are compared by reference.
   */
  void setRangeStyle(int start, int end, CellStyle format) {
    int row = start;
    while (row <= end) {
      LineInfo li = getInfo(row);
      int li_end = li.getLastRC();
      if (li_end > end) {
        li_end = end;
      }
      if (li.format != format) {
        LineInfo copy = (LineInfo) li.clone();
        copy.format = format;
        setRangeInfo(row, li_end, copy);
      }
      row = li_end + 1;
    }
  }

  /**
   * Hiding by default forces defaultSize to 255; a negative defSize keeps the old size.
   * updateIndexes runs only if either value actually changed.
   */
  void setDefaultHidden(int defSize, boolean defHidden) {
    boolean oldHidden = this.hiddenByDefault;
    int oldDefSize = this.defaultSize;
    if (defHidden) {
      this.defaultSize = 255;
    } else if (defSize >= 0) {
      this.defaultSize = defSize;
    }
    this.hiddenByDefault = defHidden;
    if (oldHidden != this.hiddenByDefault || oldDefSize != this.defaultSize) {
      updateIndexes();
    }
  }

  /**
   * Start indexes are derived only from each predecessor's endIndex, so endIndex is what the other
   * methods must keep correct.
   */
  void updateIndexes() {
    this.maxOutlineLevel = 0;
    this.cursor = this.head;
    this.cursor.startIndex = 0;
    LineInfo li = this.head;
    int nextIndex = 0;
    boolean needRecalc = false;
    do {
      li.startIndex = nextIndex;
      if (li.useDefaultSize) {
        // The assignment copies the sheet's hiddenByDefault into each default-sized run; the size
        // is refreshed only when that flag is false.
        if (!(li.hiddenByDefault = this.hiddenByDefault)) {
          li.size = this.defaultSize;
        }
      }
      nextIndex = li.endIndex + 1;
      if (li.outlineLevel > this.maxOutlineLevel) {
        this.maxOutlineLevel = li.outlineLevel;
      }
      needRecalc |= li.collapsed;
      li = li.next;
    } while (li != null);
    // A collapsed flag is cleared wherever calcCollapsed finds no hidden detail. The run is
    // fetched again because setRangeProperties may split or merge it.
    if (needRecalc) {
      for (LineInfo li2 = this.head; li2 != null; li2 = li2.next) {
        if (li2.collapsed) {
          int lPos = li2.startIndex;
          if (!calcCollapsed(lPos)) {
            setRangeProperties(lPos, lPos, li2.useDefaultSize, li2.hiddenByDefault, li2.size, li2.format, li2.outlineLevel, false, li2.hidden);
            li2 = getInfo(lPos);
          }
        }
      }
    }
  }

  /**
   * The walk stops only on a run containing i, so i must lie within 0..maxIndex. Cost grows with
   * the distance from the previous lookup, which makes sequential scans cheap.
   */
  public final LineInfo getInfo(int i) {
    if (i < this.cursor.getFirstRC()) {
      do {
        this.cursor = this.cursor.prev;
      } while (i < this.cursor.getFirstRC());
    } else if (i > this.cursor.getLastRC()) {
      do {
        this.cursor = this.cursor.next;
      } while (i > this.cursor.getLastRC());
    }
    return this.cursor;
  }

  int sizeAt(int i) {
    return getInfo(i).getSize();
  }

  /**
   * Sets the collapsed flag of rc's run, then walks to the detail side over deeper runs. Direct
   * children follow hidden; deeper runs follow their parent child's collapsed flag, so inner
   * groups that were collapsed stay hidden on expand. Returns the index at the far end of the
   * walk.
   */
  int toggleOutline(int rc, boolean hidden) throws LocalizedException {
    LineInfo li = getInfo(rc);
    int level = li.getOutlineLevel();
    int firstRC = li.getFirstRC();
    if (!this.summaryBelow) {
      // walk back to the first line of the group
      while (firstRC > 0) {
        LineInfo prev = getInfo(firstRC - 1);
        if (prev.outlineLevel <= level) {
          break;
        }
        firstRC = prev.getFirstRC();
      }
      li = getInfo(rc);
    }
    // The same axis and start are passed to fixupAnchors in the finally block, so anchors are
    // fixed even if the update throws.
    this.worksheet.prepareFixups(!this.horizontal, this.horizontal, this.horizontal ? 0 : firstRC, this.horizontal ? firstRC : 0);
    try {
      setRangeProperties(rc, rc, li.useDefaultSize, li.hiddenByDefault, li.size, li.format, li.outlineLevel, hidden, li.hidden);
      LineInfo li3 = getInfo(rc);
      boolean lastHidden = hidden;
      while (true) {
        int hr = this.summaryBelow ? li3.getLastRC() + 1 : li3.getFirstRC() - 1;
        // The walk also ends at either end of the index range.
        if (hr < 0 || hr > this.maxIndex) {
          break;
        }
        li3 = getInfo(hr);
        if (li3.outlineLevel <= level) {
          break;
        }
        if (li3.outlineLevel == level + 1) {
          li3.hidden = hidden;
          lastHidden = li3.collapsed | hidden;
        } else {
          li3.hidden = lastHidden;
        }
        rc = this.summaryBelow ? li3.endIndex : li3.startIndex;
      }
      this.worksheet.rcVisibilityChanged();
      return rc;
    } finally {
      this.worksheet.fixupAnchors(!this.horizontal, this.horizontal, this.horizontal ? 0 : firstRC, this.horizontal ? firstRC : 0);
    }
  }

  // True if the deeper-level lines on the summary side of rc contain a hidden line.
  boolean calcCollapsed(int rc) {
    // rc must be the run's edge facing the detail side, otherwise the result is false. Example:
    // with summaryBelow, run 3-5 and rc=4 gives false, since endIndex 5 > 4.
    LineInfo li = getInfo(rc);
    if (this.summaryBelow) {
      if (li.endIndex > rc) {
        return false;
      }
      byte olevel = li.outlineLevel;
      while ((li = li.next) != null && li.outlineLevel > olevel) {
        if (li.hidden) {
          return true;
        }
      }
      return false;
    }
    if (li.startIndex < rc) {
      return false;
    }
    byte olevel2 = li.outlineLevel;
    while ((li = li.prev) != null && li.outlineLevel > olevel2) {
      if (li.hidden) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rescans every index, so each collapsed flag matches the new summary side.
   */
  void setSummaryBelow(boolean sumBelow) {
    this.summaryBelow = sumBelow;
    int rc = 0;
    while (rc <= this.maxIndex) {
      LineInfo li = getInfo(rc);
      boolean calcCollapse = calcCollapsed(rc);
      // For a run longer than one line, rc jumps to its last index and that edge is checked too,
      // so both edges of each run are tested.
      if (li.collapsed != calcCollapse || (li.endIndex > rc && li.collapsed != (calcCollapse = calcCollapsed(rc = li.endIndex)))) {
        setRangeProperties(rc, rc, li.useDefaultSize, li.hiddenByDefault, li.size, li.format, li.outlineLevel, calcCollapse, li.hidden);
        if (rc == this.maxIndex) {
          return;
        }
      }
      rc++;
    }
  }

  /**
   * Returns 2 for a collapsed run, 1 when rc is the run's summary-side edge and the adjacent run
   * on the detail side is deeper, and 0 otherwise.
   */
  short outlineBorderState(int rc) {
    LineInfo li = getInfo(rc);
    if (li.collapsed) {
      return 2;
    }
    if (!this.summaryBelow) {
      if (li.startIndex < rc || li.prev == null || li.prev.outlineLevel <= li.outlineLevel) {
        return 0;
      }
    } else if (li.endIndex > rc || li.next == null || li.next.outlineLevel <= li.outlineLevel) {
      return 0;
    }
    return 1;
  }

  int outlineLevelAt(int rc) {
    return getInfo(rc).outlineLevel;
  }

  /**
   * Returns -1 when nothing before rc is visible. Example: rc=10 with 7-9 hidden and 0-6 visible
   * returns 6, the last index of the visible run.
   */
  int previousVisible(int rc) {
    if (rc == 0) {
      return -1;
    }
    int rc2 = rc - 1;
    LineInfo li = getInfo(rc2);
    while (li.isHidden()) {
      li = li.prev;
      if (li == null) {
        return -1;
      }
    }
    if (rc2 >= li.endIndex) {
      rc2 = li.endIndex;
    }
    return rc2;
  }

  /**
   * Returns maxIndex+1 when nothing after rc is visible; otherwise rc+1 or the first index of the
   * next visible run.
   */
  int nextVisible(int rc) {
    if (rc == this.maxIndex) {
      return rc + 1;
    }
    int rc2 = rc + 1;
    LineInfo li = getInfo(rc2);
    while (li.isHidden()) {
      li = li.next;
      if (li == null) {
        return this.maxIndex + 1;
      }
    }
    if (rc2 <= li.startIndex) {
      rc2 = li.startIndex;
    }
    return rc2;
  }

  /**
   * True only when every run's format has m_bLocked set.
   */
  boolean allLocked(Book book) {
    for (LineInfo li = this.head; li != null; li = li.next) {
      if (!li.getFormat().m_bLocked) {
        return false;
      }
    }
    return true;
  }

  /**
   * Steps the cursor one run forward, returning false at the last run; resetCursor puts it back on
   * head.
   */
  boolean advanceCursor() {
    if (this.cursor.next == null) {
      return false;
    }
    this.cursor = this.cursor.next;
    return true;
  }

  int getDefaultSize() {
    return this.defaultSize;
  }

  short getDefaultFormat() {
    return this.defaultFormat;
  }

  void setDefaultFormat(int val) {
    this.defaultFormat = (short) val;
  }

  LineInfo getHead() {
    return this.head;
  }

  void resetCursor() {
    this.cursor = this.head;
  }

  /**
   * Offsets are fractions of a line: 1/1024 for the horizontal axis and 1/256 otherwise.
   */
  private double fractionScale() {
    return (double) (this.horizontal ? 1024 : 256);
  }

  /**
   * Divisor used with 1440 to convert pixels to twips and back.
   */
  private double sizeScale() {
    return (double) (this.horizontal ? this.worksheet.defaultSize : this.worksheet.dpiY);
  }

  /**
   * The vertical axis treats sizes as twips: 300 at dpiY 96 gives 300/1440*96 = 20. The horizontal
   * axis uses twips or 1/256 units, depending on the book.
   */
  private long toPixels(long val) {
    if (!this.horizontal) {
      return (long) (((double) val) / 1440.0d * ((double) this.worksheet.dpiY));
    }
    if (this.worksheet.m_book.widthsInTwips) {
      return (long) (((double) val) / 1440.0d * ((double) this.worksheet.defaultSize));
    }
    return (long) (((double) val) / 256.0d * ((double) this.worksheet.sizingMode));
  }

  /**
   * Adds whole runs before rc, then the lines before rc within its run, plus the rounded offset
   * fraction. Example: vertical runs of 20 pixels, rc=2, offset=128 gives 40 + 20*128/256 = 50.
   */
  public long getLPosPixels(int rc, int offset) {
    long lpos = 0;
    LineInfo li = this.head;
    while (li != null) {
      long sz = toPixels((long) li.getSize());
      if (rc > li.endIndex) {
        lpos += sz * ((long) ((li.endIndex - li.startIndex) + 1));
        li = li.next;
        continue;
      }
      assert rc >= li.startIndex : "Why isn't " + rc + " >= " + li.startIndex + " ???";
      lpos = lpos + (((long) (rc - li.startIndex)) * sz) + ((long) ((((double) sz) * ((double) offset)) / fractionScale() + 0.5d));
      break;
    }
    return lpos;
  }

  public long getLPosTwips(int rc, int offset) {
    return (long) ((((double) getLPosPixels(rc, offset)) / sizeScale() * 1440.0d) + 0.5d);
  }

  /**
   * An exact run boundary yields the next index with offset 0. Example: 20-pixel lines and pos=50
   * give resultRow 2 and resultOffset (50-40)*256/20 = 128.
   */
  public void calcRCFromLPosPixels(long pos) {
    long savedPos = 0;
    for (LineInfo li = this.head; li != null; li = li.next) {
      long siz = toPixels((long) li.getSize());
      long curPos = savedPos + (((long) ((li.endIndex - li.startIndex) + 1)) * siz);
      if (curPos == pos) {
        this.resultRow = li.endIndex + 1;
        this.resultOffset = 0;
        return;
      }
      if (curPos > pos) {
        int amount = (int) ((pos - savedPos) / siz);
        this.resultRow = li.startIndex + amount;
        this.resultOffset = (short) ((int) (((double) (pos - (savedPos + siz * amount))) * fractionScale() / ((double) siz) + 0.5d));
        return;
      }
      savedPos = curPos;
    }
  }

  public void calcRCFromLPosTwips(long pos) {
    calcRCFromLPosPixels((long) (((((double) pos) / 1440.0d) * sizeScale()) + 0.5d));
  }

  /**
   * Rebuilds the defaults, then replays only each source run's size flags; format, outline level
   * and the collapsed and hidden flags are not carried over.
   */
  void copyFrom(OutlineInfo ol) {
    clear();
    initDefaults(ol.maxIndex, ol.defaultSize, ol.defaultFormat, ol.hiddenByDefault);
    for (LineInfo li = ol.head; li != null; li = li.next) {
      setRangeHidden(li.startIndex, li.endIndex, li.useDefaultSize ? this.defaultSize : li.size, li.useDefaultSize, li.hiddenByDefault);
    }
  }
}
