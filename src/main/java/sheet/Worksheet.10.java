package sheet;

import app.drawing.ClientAnchor;
import app.drawing.ClientTextbox;
import app.drawing.Drawing;
import app.drawing.DrawingClient;
import app.drawing.DrawingGroup;
import app.drawing.Shape;
import sheet.ShapeAnchor;
import app.drawing.ShapeFormat;

import app.paint.LongRect;
import app.paint.LongSize;
import app.paint.SpatialIndex;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyTarget;
import app.binary.CopyableObject;
import app.binary.CopyableObject2;
import app.binary.ObjectSource;
import app.binary.SharedCopyable;
import app.binary.SparseArray;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker
{
	// workspace objects
	public LongRect m_tmpLRect = new LongRect();

	CellStyle[] formats;
	CellStyle[] sourceFormats;

	boolean adding;
	int colCount;
	int cursorRow;

	public final Book m_book;

	int capacity;

	public RowColumnList m_rowInfo;
	public RowColumnList m_colInfo;

	// highest shape id handed out on this sheet
	int lastShapeId;

	private final SheetViewInfoCollection viewInfos;

	public final SparseArray m_shapes;
	public final AnchorSet m_anchors;
	public final AnchorSet m_anchorsEx;

	private class Fragmenter extends CellAnchor.Fragmenter
	{
		protected void finishFragments()
		{
			// The count is read before the super call, so the clear below depends on whether
			// fragments existed on entry.
			boolean formula = fragmentCount() > 0;
			super.finishFragments();

			if (formula)
			{
				Worksheet.this.m_conditionalFormatInfos.clear();
			}
		}

		private Fragmenter()
		{
		}
	}

	private class _Move
	{
		private boolean noChange;
		private int fromRow, fromCol, toRow, toCol;
		private int rowCount;
		private int colCount;
		private boolean die;
		private boolean move;
		private boolean change;
		private boolean dup;
		private int shear;
		private CellAnchor moved, sized, appendReplicated, prependReplicated, died, movedAndSized, movedPartly, sizedAndMoved, floating;
		private CellAnchor.Params params;
		private final CellAnchor.Fragmenter fragmenter;

		_Move(int r1, int c1, int r2, int c2, int rowCount, int colCount, boolean die, boolean move, boolean change, boolean dup, int shear) throws SheetException
		{
			// The field is final, so it has to be assigned before the early return below for the
			// constructor to compile.
			this.fragmenter = new Fragmenter();

			// When both counts are zero nothing shifts. The remaining fields keep their defaults
			// and no anchor is visited.
			noChange = ((rowCount == 0) && (colCount == 0));

			if (noChange) return;

			fromRow = r1;
			fromCol = c1;
			toRow = r2;
			toCol = c2;
			this.rowCount = rowCount;
			this.colCount = colCount;
			this.die = die;
			this.move = move;
			this.change = change;
			this.dup = dup;
			this.shear = shear;
			boolean handled = false;
			boolean rows = (0 != (shear & 0x10));
			boolean cols = (0 != (shear & 0x20));
			// A nonzero column count makes the checks below compare columns; otherwise they
			// compare rows.
			boolean insert = colCount != 0;

			// clamp to the sheet's limits
			if (r1 < 0)				r1 = 0;
			if (r2 > 1073741823)	r2 = 1073741823;
			if (c1 < 0)				c1 = 0;
			if (c2 > 32767)			c2 = 32767;

			// If clamping leaves an empty range, no anchor is scanned and the move goes straight
			// to finishMove.
			if (r1 <= r2 && c1 <= c2)
			{
				int fromRow2 = r1 + rowCount;
				int toRow2 = r2 + rowCount;
				int fromCol2 = c1 + colCount;
				int toCol2 = c2 + colCount;

				CellRange range1 = new CellRange(r1, c1, r2, c2);
				CellRange range2 = new CellRange(fromRow2, fromCol2, toRow2, toCol2);

				params = CellAnchor.Params.getMoveParams(Worksheet.this, r1, c1, r2, c2, Worksheet.this, fromRow2, fromCol2, die, move);

				// runs again while the fragmenter splits anchors
				do
				{
					cacheSourceFormats();

					SpatialIndex.Iterator it = Worksheet.this.m_anchors.getIterator(null, range1, range2);
					while (it.next())
					{
						CellAnchor anchor = (CellAnchor)it.get();

						boolean ok1 = anchor.isContainedBy(r1, c1, r2, c2);
						boolean ok2 = anchor.isContainedBy(fromRow2, fromCol2, toRow2, toCol2);

						if (die)
						{
							if (!ok1 && !ok2)	// outside range
							{
								if (insert ? (anchor.getCol1() >= c1) : (anchor.getRow1() >= r1))
								{
									moveRowAnchor(anchor);
								}
								else
								{
									if (insert ? (anchor.getCol1() < c1 && anchor.getRow1() >= r1 && anchor.getRow2() <= r2) : (anchor.getRow1() < r1 && anchor.getCol1() >= c1 && anchor.getCol2() <= c2))
									{
										if (anchor.sizesWithCells(insert))
										{
											if (anchor.fragmentOnPartialChange()) // fragment
											{
												fragmenter.addAnchor(anchor);
											}
											else
											{
												anchor.checkSize(params);
												// setNextHit chains anchors into singly linked
												// lists, one per outcome, with the newest anchor
												// first.
												anchor.setNextHit(sized);
												sized = anchor;
											}
										}
										else // detach
										{
											detachAnchor(anchor);
											if (anchor.floatsOverCells())
											{
												anchor.setNextHit(floating);
												floating = anchor;
											}
										}
									}
									else detachAnchor(anchor);
								}
							}
							else if (anchor.isContainedBy(r1, c1, insert ? toRow2 : 1073741823, insert ? 32767 : toCol2))
							{
								boolean fixAppend = !cols && anchor.prependsByDefault(insert);
								boolean sheared = (rows || fixAppend);

								// Replication is tested before sizing. An anchor that starts
								// exactly on the insertion edge and can do both is therefore
								// duplicated, not stretched.
								if ((insert ? (anchor.getCol1() == c1) : (anchor.getRow1() == r1)) && sheared && anchor.replicatesWithCells(columnAxis())) // duplicate
								{
									anchor.checkReplicate(params);
									anchor.setNextHit(prependReplicated);
									prependReplicated = anchor;
								}
								else if ((insert ? (anchor.getCol1() == c1) : (anchor.getRow1() == r1)) && sheared && anchor.sizesWithPrepend(insert)) // size
								{
									anchor.checkSize(params);
									anchor.setNextHit(sized);
									sized = anchor;
								}
								else if (anchor.movesWithCells()) // move
								{
									anchor.checkMove(params);
									anchor.setNextHit(moved);
									moved = anchor;
								}
								else if (anchor.floatsOverCells()) // floats
								{
									anchor.setNextHit(floating);
									floating = anchor;
								}
							}

							// a moved or sized shape must not be pushed off the sheet
							if ((moved == anchor) || (sized == anchor))
							{
								// This is written as a subtraction so that adding the count to
								// row2 cannot overflow an int. For example, a column count of 10
								// with col2 at 32760 would give 32770, so the shift throws
								// instead.
								if (insert ? ((32767 - colCount) < anchor.getCol2()) : ((1073741823 - rowCount) < anchor.getRow2()))
								{
									throw new SheetException(SheetException.eInsertShiftOffWorkbook);
								}
							}
						}
						else if (move)
						{
							if (!ok1 && !ok2) // outside range
							{
								if (insert ? (anchor.getCol1() >= fromCol2) : (anchor.getRow1() >= fromRow2))
								{
									moveRowAnchor(anchor);
								}
								else
								{
									if (insert ? (anchor.getCol1() < fromCol2 && anchor.getRow1() >= fromRow2 && anchor.getRow2() <= toRow2) : (anchor.getRow1() < fromRow2 && anchor.getCol1() >= fromCol2 && anchor.getCol2() <= toCol2))
									{
										if (anchor.sizesWithCells(insert))
										{
											anchor.checkSize(params);
											anchor.setNextHit(sized);
											sized = anchor;
										}
										else // detach
										{
											detachAnchor(anchor);

											if (anchor.floatsOverCells())
											{
												anchor.setNextHit(floating);
												floating = anchor;
											}
										}
									}
									else detachAnchor(anchor);
								}
							}
							else if (ok1)
							{
								if (anchor.movesWithCells()) // move
								{
									anchor.checkMove(params);
									anchor.setNextHit(moved);
									moved = anchor;
								}
								else if (anchor.floatsOverCells()) // floats
								{
									anchor.setNextHit(floating);
									floating = anchor;
								}
							}
							else if (insert ? (anchor.getCol2() >= c1) : (anchor.getRow2() >= r1))
							{
								if (anchor.sizesWithCells(insert))
								{
									anchor.checkSize(params);
									anchor.checkMove(params);
									anchor.setNextHit(sizedAndMoved);
									sizedAndMoved = anchor;
								}
								else if (!anchor.floatsOverCells())
								{
									detachAnchor(anchor);
								}
								else if (anchor.movesWithCells())
								{
									anchor.checkMove(params);
									anchor.setNextHit(movedPartly);
									movedPartly = anchor;
								}
								else
								{
									anchor.setNextHit(floating);
									floating = anchor;
								}
							}
							// on lost cells.
							else
							{
								// Anchors that replicate with cells are listed as died here, just
								// as anchors that die with cells are.
								if (anchor.replicatesWithCells(columnAxis()))
								{
									anchor.checkDie(params);
									anchor.setNextHit(died);
									died = anchor;
								}
								else if (anchor.diesWithCells((short)7))
								{
									anchor.checkDie(params);
									anchor.setNextHit(died);
									died = anchor;
								}
								else
								{
									if (anchor.sizesWithCells(insert))
									{
										anchor.checkMove(params);
										anchor.checkSize(params);
										anchor.setNextHit(movedAndSized);
										movedAndSized = anchor;
									}
									else if (anchor.movesWithCells())
									{
										anchor.checkMove(params);
										anchor.setNextHit(movedPartly);
										movedPartly = anchor;
									}
									else if (anchor.floatsOverCells())
									{
										anchor.setNextHit(floating);
										floating = anchor;
									}
								}
							}
						}
						else if (ok1)
						{
							// Protected anchors are left where they are.
							if (!anchor.isProtected() && anchor.movesWithCells())
							{
								anchor.checkMove(params);
								anchor.setNextHit(moved);
								moved = anchor;
							}
						}
						else if (ok2)
						{
							if (!anchor.isProtected() && anchor.diesWithCells((short)7))
							{
								anchor.checkDie(params);
								anchor.setNextHit(died);
								died = anchor;
							}
						}
						else detachAnchor(anchor);
					}
					// The iterator is released on every pass before the edge iterator is opened.
					it.release();

					if (die)
					{
						// anchors ending just before the insertion point
						SpatialIndex.Iterator edgeIt = insert ? Worksheet.this.m_anchors.getIterator(null, r1, c1 - 1, r2, c1 - 1)
								: Worksheet.this.m_anchors.getIterator(null, r1 - 1, c1, r1 - 1, c2);
						while (edgeIt.next())
						{
							CellAnchor anchor = (CellAnchor)edgeIt.get();
							if (insert ? anchor.isContainedBy(r1, 0, r2, c1 - 1) : anchor.isContainedBy(0, c1, r1 - 1, c2))
							{
								boolean appends = !rows && anchor.appendsByDefault(insert);
								// An edge anchor is only touched when cols is set or it appends by
								// default.
								if (!cols && !appends)
								{
									continue;
								}
								if (anchor.replicatesWithCells(columnAxis()))
								{
									anchor.checkReplicate(params);
									anchor.setNextHit(appendReplicated);
									appendReplicated = anchor;
									continue;
								}
								if (anchor.sizesWithAppend(insert))
								{
									anchor.checkSize(params);
									anchor.setNextHit(sized);
									sized = anchor;
								}
							}
						}
						edgeIt.release();
					}
				}
				while (this.fragmenter.fragmentBetween(range1, range2));

				handled = true;
			}

			if (!handled)
			{
				finishMove();
			}
		}
	}

	public class CalcDataExtensionFixup
	{
	}

	public static class CheckAnchorVisitor
	{
		protected boolean visit(CellAnchor anchor, CellAnchor.Params params) throws SheetException
		{
			// Anchors wholly inside the range are skipped; only partly covered ones are checked.
			// The visitor always returns true.
			if (!anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2()))
			{
				anchor.checkPartialChange(params);
			}
			return true;
		}
	}

	private class DrawingClientImpl extends ChartData implements DrawingClient
	{
		Worksheet getSheet()
		{
			return Worksheet.this;
		}

		public boolean hasDstCopy(CopyInfo info)
		{
			return Worksheet.this.hasDstCopy(info);
		}

		public CopyableObject getDstCopy(CopyInfo info)
		{
			// If the sheet already has a copy, that copy's client is returned, so that client and
			// sheet copies stay paired. Otherwise the client is cloned.
			return Worksheet.this.hasDstCopy(info) ? ((Worksheet) Worksheet.this.getDstCopy(info)).getDrawingClient()
					: (DrawingClientImpl) clone(info);
		}

		public void setDstCopy(CopyableObject copy, CopyInfo info)
		{
			// Copies are registered against the sheet, not against the client.
			Worksheet.this.setDstCopy(((DrawingClientImpl) copy).getSheet(), info);
		}

		public CopyTarget newInstance(CopyInfo info)
		{
			return ((Worksheet) Worksheet.this.newInstance(SheetCopyInfo.getCopyInfo(info, (SheetDrawing) Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())))
					.getDrawingClient();
		}

		public void copy(CopySource source, CopyInfo info)
		{
			super.copy(source, info);
			Worksheet sheet = ((DrawingClientImpl) source).getSheet();
			Worksheet.this.m_anchors.directCopy(sheet.m_anchors, info);
			Worksheet.this.m_anchorsEx.directCopy(sheet.m_anchorsEx, info);
			Worksheet.this.m_shapes.shallowCopy(sheet.m_shapes, info);
			// The id counter is carried over so that new shapes get ids above every copied one.
			Worksheet.this.lastShapeId = sheet.lastShapeId;
		}

		public void checkAllowNewShapes() throws EditException
		{
			if (!Worksheet.this.isAllowed(1))
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public void checkAllowSelection(Shape shape, short type) throws EditException
		{
			boolean allowed = false;
			// Because allowed starts false, any other type is refused, and so is type 5 when the
			// shape has no client textbox.
			switch (type)
			{
				case 0:
				{
					ShapeClientData data = (ShapeClientData) shape.m_cd;
					if (!data.selectionDisabled)
					{
						// A lock only blocks selection when isAllowed(1) is false; selection
						// disabled always blocks it.
						allowed = !(!Worksheet.this.isAllowed(1) && data.locked);
					}
					break;
				}
				case 5:
					if (shape.hasClientTextbox())
					{
						SheetTextbox textbox = (SheetTextbox) shape.m_ct;
						allowed = !(!Worksheet.this.isAllowed(1) && textbox.lockText);
					}
					break;
				default:
					break;
			}
			if (!allowed)
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public void checkAllowChanges(Shape shape) throws EditException
		{
			if (!Worksheet.this.isAllowed(1) && ((ShapeClientData) shape.m_cd).locked)
			{
				throw new EditException(EditException.eSheetIsProtected);
			}
		}

		public Drawing createDrawing(DrawingGroup group)
		{
			return new SheetDrawing(this, group);
		}

		public Drawing createDrawing(DrawingGroup group, int index, ObjectSource source)
		{
			return new SheetDrawing(this, group, index, source);
		}

		public ClientAnchor getClientAnchor(long left, long top, long right, long bottom)
		{
			SheetClientAnchor clientAnchor = new SheetClientAnchor();
			Worksheet.this.emusToRange(clientAnchor, left, top, right, bottom);
			return clientAnchor;
		}

		public ClientAnchor getClientAnchor(ClientAnchor anchor, ShapeAnchor shapeAnchor)
		{
			// With no anchor given a new one is built; otherwise the given one is overwritten in
			// place and returned.
			if (anchor == null)
			{
				return new SheetClientAnchor((SheetShapeAnchor) shapeAnchor, Worksheet.this);
			}
			((SheetClientAnchor) anchor).copy((SheetShapeAnchor) shapeAnchor, Worksheet.this);
			return anchor;
		}

		public ShapeAnchor getShapeAnchor(ClientAnchor anchor)
		{
			return new SheetShapeAnchor((SheetClientAnchor) anchor, Worksheet.this);
		}

		public void getRectPixels(ClientAnchor anchor, LongRect rect)
		{
			SheetClientAnchor clientAnchor = (SheetClientAnchor) anchor;
			rect.top = Worksheet.this.m_rowInfo.getLPosPixels(clientAnchor.getRow1(), clientAnchor.m_nR1);
			rect.bottom = Worksheet.this.m_rowInfo.getLPosPixels(clientAnchor.getRow2(), clientAnchor.m_nR2);
			rect.left = Worksheet.this.m_colInfo.getLPosPixels(clientAnchor.getCol1(), clientAnchor.m_nC1);
			rect.right = Worksheet.this.m_colInfo.getLPosPixels(clientAnchor.getCol2(), clientAnchor.m_nC2);
		}

		public void getRectEMUs(ClientAnchor anchor, LongRect rect)
		{
			// A position of 300 twips becomes 300 × 635 = 190500 EMUs.
			SheetClientAnchor clientAnchor = (SheetClientAnchor) anchor;
			// 635 EMUs per twip
			rect.top = Worksheet.this.m_rowInfo.getLPosTwips(clientAnchor.getRow1(), clientAnchor.m_nR1) * 635L;
			rect.bottom = Worksheet.this.m_rowInfo.getLPosTwips(clientAnchor.getRow2(), clientAnchor.m_nR2) * 635L;
			rect.left = Worksheet.this.m_colInfo.getLPosTwips(clientAnchor.getCol1(), clientAnchor.m_nC1) * 635L;
			rect.right = Worksheet.this.m_colInfo.getLPosTwips(clientAnchor.getCol2(), clientAnchor.m_nC2) * 635L;
		}

		public void getSizePixels(ClientAnchor anchor, LongSize size)
		{
			// The size methods share the sheet's m_tmpLRect workspace and overwrite it on every
			// call.
			getRectPixels(anchor, Worksheet.this.m_tmpLRect);
			size.cx = Worksheet.this.m_tmpLRect.getWidth();
			size.cy = Worksheet.this.m_tmpLRect.getHeight();
		}

		public void getSizeEMUs(ClientAnchor anchor, LongSize size)
		{
			getRectEMUs(anchor, Worksheet.this.m_tmpLRect);
			size.cx = Worksheet.this.m_tmpLRect.getWidth();
			size.cy = Worksheet.this.m_tmpLRect.getHeight();
		}

		public void setRectPixels(ClientAnchor anchor, LongRect rect)
		{
			SheetClientAnchor clientAnchor = (SheetClientAnchor) anchor;
			Worksheet.this.pixelsToRange(clientAnchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setRectEMUs(ClientAnchor anchor, LongRect rect)
		{
			SheetClientAnchor clientAnchor = (SheetClientAnchor) anchor;
			Worksheet.this.emusToRange(clientAnchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setSizePixels(ClientAnchor anchor, long width, long height)
		{
			getRectPixels(anchor, Worksheet.this.m_tmpLRect);
			// Left and top are kept and only the far edges move. For example, left 100 and width
			// 50 give right 150.
			Worksheet.this.m_tmpLRect.right = Worksheet.this.m_tmpLRect.left + width;
			Worksheet.this.m_tmpLRect.bottom = Worksheet.this.m_tmpLRect.top + height;
			setRectPixels(anchor, Worksheet.this.m_tmpLRect);
		}

		public void setSizeEMUs(ClientAnchor anchor, long width, long height)
		{
			getRectEMUs(anchor, Worksheet.this.m_tmpLRect);
			Worksheet.this.m_tmpLRect.right = Worksheet.this.m_tmpLRect.left + width;
			Worksheet.this.m_tmpLRect.bottom = Worksheet.this.m_tmpLRect.top + height;
			setRectEMUs(anchor, Worksheet.this.m_tmpLRect);
		}

		public void initNewShape(Shape shape)
		{
			ShapeClientData data = (ShapeClientData) shape.m_cd;
			if (data == null)
			{
				shape.m_cd = data = new ShapeClientData(shape);
			}
			// The counter is incremented before use, so with lastShapeId at 0 the first shape gets
			// id 1.
			data.shapeId = ++Worksheet.this.lastShapeId;
		}

		public void onAddShape(Shape shape)
		{
			// Only shapes in this sheet's own drawing are tracked.
			if (shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				// The array grows to shapeId + 1 so that index shapeId fits.
				Worksheet.this.m_shapes.growSize(data.shapeId + 1);
				Worksheet.this.m_shapes.setObject(data.shapeId, shape);
				// Raising the counter keeps initNewShape from handing out an id that is already
				// taken.
				if (data.shapeId > Worksheet.this.lastShapeId)
				{
					Worksheet.this.lastShapeId = data.shapeId;
				}
				// Only top-level shapes go into the anchor index; shapes inside a group do not.
				if (shape.isTopLevel())
				{
					Worksheet.this.m_anchors.insert(data.getAnchor());
				}
			}
		}

		public void onDeleteShape(Shape shape)
		{
			if (shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				// The slot is cleared but the array is not shrunk, and lastShapeId is unchanged,
				// so the id is not handed out again.
				Worksheet.this.m_shapes.setObject(data.shapeId, null);
				if (shape.isTopLevel())
				{
					Worksheet.this.m_anchors.delete(data.getAnchor());
				}
			}
		}

		public void onGroupShape(Shape shape)
		{
			if (shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				// Once grouped, the shape's anchor leaves the index; onUngroupShape puts it back.
				Worksheet.this.m_anchors.delete(data.getAnchor());
			}
		}

		public void onPlacingShape(Shape shape)
		{
			if (shape.isTopLevel() && shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				if (data != null)
				{
					// Together with onPlacedShape this brackets a placement: the anchor is removed
					// first and reinserted afterwards, so the index holds it under its new bounds.
					Worksheet.this.m_anchors.delete(data.getAnchor());
				}
			}
		}

		public void onPlacedShape(Shape shape)
		{
			if (shape.isTopLevel() && shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				if (data != null)
				{
					Worksheet.this.m_anchors.insert(data.getAnchor());
				}
			}
		}

		public void onUngroupShape(Shape shape)
		{
			if (shape.m_dg == Worksheet.drawingRefOf(Worksheet.this).getObjectIfThere())
			{
				ShapeClientData data = (ShapeClientData) shape.m_cd;
				Worksheet.this.m_anchors.insert(data.getAnchor());
			}
		}

		public void setModified()
		{
			Worksheet.this.setModified();
		}

		public ClientTextbox createClientTextbox()
		{
			SheetTextbox textbox = new SheetTextbox();
			textbox.setBook(Worksheet.this.m_book);
			return textbox;
		}

		public ShapeFormat createShapeFormat(DrawingGroup group)
		{
			return new SheetShapeFormat(Worksheet.this, group);
		}

		private DrawingClientImpl()
		{
		}
	}

	public class CacheSheet extends SharedCopyable
	{
		public final Worksheet getSheet()
		{
			return Worksheet.this;
		}

		public CopyTarget sharedNewInstance(CopyInfo info)
		{
			return ((Worksheet) getSheet().newInstance(info)).new CacheSheet(this, info);
		}

		public void sharedCopy(CopySource source, CopyInfo info)
		{
			SheetCopyInfo copyInfo = (SheetCopyInfo) info;
			CacheSheet sheet = (CacheSheet) source;
			// A fresh copy info is built for the sheet pair, and only the entire-book flag is
			// carried over from the caller's.
			SheetCopyInfo sheetCopyInfo = new SheetCopyInfo(getSheet(), sheet.getSheet());
			if (copyInfo.isCopyEntireBook())
			{
				sheetCopyInfo.setCopyEntireBook();
			}
			getSheet().copy(((CacheSheet) source).getSheet(), sheetCopyInfo);
		}

		public int compare(CopySource other)
		{
			// Only the same instance compares equal; any other source gives 1.
			return other != this ? 1 : 0;
		}

		CacheSheet()
		{
		}

		protected CacheSheet(CacheSheet sheet, CopyInfo info)
		{
			super(sheet, info);
		}
	}
}
