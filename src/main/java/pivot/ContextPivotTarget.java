/*
 * Decides whether the pointer sits on the top row of a grouped pivot table, left of the column
 * where the area from getArea((short) 2) starts, and picks cursor code 27 or 26 from where inside
 * that cell it lies.
 */
package pivot;

import sheet.SheetEvent;
import sheet.Worksheet;

class ContextPivotTarget extends PivotHitBase {
	ContextPivotTarget(PivotSelectionBase selection) {
		super(selection, (short) 27, SheetEvent.eContextPivotRange);
	}

	public short getCursor() {
		return this.eContextPivotRange;
	}

	/**
	 * Tables are scanned from the last index down. rowCount is the first data row minus the top
	 * row, less one when the row area has fields: top row 5, first data row 8 and row fields give
	 * 2, so the test runs.
	 */
	public boolean hit() {
		if (this.isGrouped()) {
			Worksheet worksheet = this.book.getSheetViewInfo().getSheet();
			for (int index = worksheet.getPivotRangeCount(); index-- > 0;) {
				this.pivotRange = worksheet.getPivotRangeImpl(index);
				int rowCount = this.pivotRange.getFirstDataRow()
						- this.pivotRange.getBounds().getRow1();
				if (this.pivotRange.getRowArea().getFieldCount2() != 0) {
					--rowCount;
				}

				if (rowCount > 0) {
					if (this.position.getRow() == this.pivotRange.getBounds()
							.getRow1()
							&& this.position.getCol() >= this.pivotRange
									.getBounds().getCol1()
							&& this.position.getCol() < this.pivotRange
									.getArea((short) 2).getSelectionArea()
									.getCol1()
							&& this.position.getRowEx() <= (double) this.pivotRange
									.getBounds().getRow1() + 0.4D) {
						this.eContextPivotRange = 27;
						return true;
					}

					// Reached with the same cell tests when the row fraction is past 0.4; code 26
					// then needs the column fraction within 0.25 of the table's left column.
					if (this.position.getRow() == this.pivotRange.getBounds()
							.getRow1()
							&& this.position.getCol() >= this.pivotRange
									.getBounds().getCol1()
							&& this.position.getCol() < this.pivotRange
									.getArea((short) 2).getSelectionArea()
									.getCol1()
							&& !(this.position.getColEx() > (double) this.pivotRange
									.getBounds().getCol1() + 0.25D)) {
						this.eContextPivotRange = 26;
						return true;
					}
				}
			}
		}
		return false;
	}

	private short eContextPivotRange = 27;

	private PivotTable2 pivotRange;
}
