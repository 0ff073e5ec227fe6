package sheet;

import app.binary.CopyInfo;
import app.binary.CopyableContainer;

/**
 * Merged cells anchor.
 */
public class MergedCellRange extends RangeAnchor
	{
	/**
	 * Passes the eMergedCell kind and the value 60 to RangeAnchor, keeping the given corners.
	 */
	public MergedCellRange(Worksheet sheet, int row1, int col1, int row2, int col2)
		{super(sheet, row1, col1, row2, col2, eMergedCell, 60);}

	public CopyableContainer newInstance(CopyInfo copyInfo)
		{
		// copyInfo must be a CopyOptions, or the cast throws ClassCastException.
		CopyOptions options = (CopyOptions)copyInfo;
		// The copy moves to the destination sheet only when copying between sheets; otherwise it
		// stays on this model with the same bounds.
		return new MergedCellRange(options.isCopyBetweenSheets() ? options.getDstSheet() :
				getModel(), getRow1(), getCol1(), getRow2(), getCol2());
		}

	/**
	 * Merged cell ranges are copied with the cells only when bit 4 of the
	 * cell kind is set.
	 * @param kindofCell the kind of cell to be copied.
	 */
	@Override public boolean copiesWithCells(short kindofCell)
		{return super.copiesWithCells(kindofCell) && (kindofCell & 4) != 0;}

	/**
	 * Merged cell ranges are removed with the cells only when bit 1 of the
	 * cell kind is set.
	 * @param kindofCell the kind of cell to be removed.
	 */
	@Override public boolean diesWithCells(short kindofCell)
		{return super.diesWithCells(kindofCell) && (kindofCell & 1) != 0;}

	/**
	 * A merged range cannot be changed partially.
	 * @param p the change information
	 */
	@Override public void checkPartialChange(CellAnchor.Params p) throws ErrorTypes
		{throw new ErrorTypes(ErrorTypes.ePartialMergedCell);}
	}
