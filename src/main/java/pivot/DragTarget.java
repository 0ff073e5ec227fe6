/*
 * Decides whether a pivot field being dragged may be dropped on the pointer's cell for one area of
 * the pivot table, picked by bookIndex, and draws the drop range inverted. The drag source must be
 * a PivotSource3 from this book whose field is allowed in that area. The cell is then tested
 * against the area's selection area and its layouts and, for indexes 1 and 2, against a triangle
 * of its clear area.
 */
package pivot;

import app.paint.DrawContext;
import app.paint.ObjectBounds;
import sheet.CellRange2;
import sheet.SheetFrame;

class DragTarget extends SheetFrame
{
	DragTarget( PivotSelectionBase selection, short bookIndex )
	{
		super( selection, selection.getSheetViewInfo(),
				selection.getCursorId( bookIndex ) );
		this.cachedIndex = -1;
		this.dropRange = new CellRange2();
		this.pixelRect = new ObjectBounds();
		this.selection = selection;
		this.bookIndex = bookIndex;
	}

	public boolean hit()
	{
		Object dragSource = this.controller.getDragSource();
		if( !( dragSource instanceof PivotSource3 )
				|| ( (PivotSource3) dragSource ).getPivotRange().getBook() != this
						.getBook() )
		{
			return false;
		}
		else
		{
			this.fromAPI = (PivotSource3) dragSource;
			this.pivotTable = PivotTable2.fromAPI( this.fromAPI
					.getPivotRange() );
			PivotViewBase area = this.pivotTable
					.getArea( this.bookIndex );
			PivotField field = PivotField.fromAPI( this.fromAPI
					.getField() );
			if( field != null
					&& field.isAllowedIn( area ) )
			{
				int row = this.renderer.getRow();
				int col = this.renderer.getCol();
				// A cell inside the area's own selection area is always a drop spot.
				if( area.getSelectionArea()
						.contains( row, col ) )
				{
					return true;
				}
				else
				{
					for( int layoutIndex = area.getLayoutCount(); layoutIndex
							-- > 0; )
					{
						PivotViewBase.LayoutInfo layoutInfo = area
								.getLayout( layoutIndex );
						if( layoutInfo != null
								&& layoutInfo.getBounds()
										.contains( row, col ) )
						{
							// For area 4, the layout at index 1 accepts only its top-left cell.
							if( this.bookIndex != 4 || layoutIndex != 1 )
							{
								return true;
							}

							CellRange2 bounds = layoutInfo.getBounds();
							return bounds.getRow1() == row
									&& bounds.getCol1() == col;
						}

						// For area 3, any cell above the table within its columns also counts;
						// this test runs on each pass of the loop.
						if( this.bookIndex == 3
								&& col >= this.pivotTable.getBounds()
										.getCol1()
								&& col <= this.pivotTable.getBounds()
										.getCol2()
								&& row < this.pivotTable.getBounds()
										.getRow1() )
						{
							return true;
						}
					}

					if( area.getClearArea().contains( row, col ) )
					{
						switch( this.bookIndex )
						{
						case 1:
							this.getSSView().rangeToPixels( this.renderer
									.getPane(), area.getClearArea()
									.getRow1(), area.getClearArea()
									.getCol1(), area.getSelectionArea()
									.getRow1() - 1, area
									.getClearArea().getCol2(), this.pixelRect );

							// The pixel rect spans the clear area from its top down to the row
							// above the selection area. A drop is accepted on or left of the
							// diagonal from top-left to bottom-right: with width 100, height 20
							// and dy 10 the limit is 50, so dx 40 passes.
							int dx = this.getX() - this.pixelRect.left;
							int dy = this.getY() - this.pixelRect.top;
							return dx <= this.pixelRect.getWidth() * dy
									/ this.pixelRect.getHeight();
						case 2:
							this.getSSView().rangeToPixels( this.renderer
									.getPane(), area.getClearArea()
									.getRow1(), area.getClearArea()
									.getCol1(), area.getClearArea()
									.getRow2(), area
									.getSelectionArea().getCol1() - 1, this.pixelRect );

							// Here the rect ends at the column left of the selection area, and
							// points on or right of the same diagonal are accepted.
							int offsetX = this.getX() - this.pixelRect.left;
							int offsetY = this.getY() - this.pixelRect.top;
							return offsetX >= this.pixelRect.getWidth()
									* offsetY / this.pixelRect.getHeight();
						default:
							return false;
						}
					}
					else
					{
						return false;
					}
				}
			}
			else
			{
				return false;
			}
		}
	}

	public void invert( DrawContext drawContext )
	{
		this.getSSView().invertDropRange( this.renderer.getPane(),
				drawContext, this.dropRange );
	}

	private PivotSelectionBase selection;
	PivotSource3 fromAPI;

	private short bookIndex;
	private int cachedIndex;
	private CellRange2 dropRange;
	private ObjectBounds pixelRect;
	private final transient String title = PivotResourceBundle.getResources(
			this.getSSView().getGroup() ).getString( 1073741824 );
	private PivotTable2 pivotTable;
}
