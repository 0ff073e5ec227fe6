package sheet;

import app.binary.CopyInfo;
import app.binary.CopySource;

/**
 * A cell range with fractional parts to indicate a more precise position.
 */
public class FineRange extends CellRange2
{
	public short m_nR1;

	// 10 bits of fine column info
	public short m_nC1;

	public short m_nR2;

	// 10 bits of fine column info
	public short m_nC2;

	public void normalize()
	{
		int tmp;

		// Rows may not fit in 16 bits, so they are ordered by whole row and then by fraction, and
		// each fraction is swapped along with its own row. Packed column values hold the whole
		// column in the high 16 bits and the fraction in the low 16, so one int compare orders
		// by column and then by fraction.
		if (getRow1() > getRow2()
				|| (getRow1() == getRow2() && (m_nR1 & 0xFFFF) > (m_nR2 & 0xFFFF))) {
			tmp = getRow1();
			short frac = m_nR1;
			setRow1(getRow2());
			m_nR1 = m_nR2;
			setRow2(tmp);
			m_nR2 = frac;
		}
		if ((tmp = packedStartCol()) > packedEndCol()) {
			setPackedStartCol(packedEndCol());
			setPackedEndCol(tmp);
		}
	}

	public void set(final int row1, final int col1, final int row2, final int col2)
	{
		// Add 1 to row/col end so all values are in [start,end) form.
		super.set(row1, col1, row2 + 1, col2 + 1);

		// The fractions are cleared, so the range covers whole cells only.
		m_nC2 = 0;
		m_nR2 = 0;
		m_nC1 = 0;
		m_nR1 = 0;
	}

	public String toString()
	{
		return super.toString();
	}

	void copyFields(FineRange source)
	{
		super.copy(source);
		m_nR1 = source.m_nR1;
		m_nC1 = source.m_nC1;
		m_nR2 = source.m_nR2;
		m_nC2 = source.m_nC2;
	}

	public void copy(CopySource src, CopyInfo locks)
	{
		copyFields((FineRange) src);
	}

	int packedStartRow()
	{
		// The fraction is masked to an unsigned 16 bits. Row 3 with fraction 128 packs to
		// 0x00030080.
		return (getRow1() << 16) | (m_nR1 & 0xFFFF);
	}

	int packedStartCol()
	{
		return (getCol1() << 16) | (m_nC1 & 0xFFFF);
	}

	int packedEndRow()
	{
		return (getRow2() << 16) | (m_nR2 & 0xFFFF);
	}

	int packedEndCol()
	{
		return (getCol2() << 16) | (m_nC2 & 0xFFFF);
	}

	void setPackedStartRow(int row)
	{
		setRow1(row >>> 16);
		m_nR1 = (short) (row & 0xFFFF);
	}

	void setPackedStartCol(int col)
	{
		setCol1(col >>> 16);
		m_nC1 = (short) (col & 0xFFFF);
	}

	void setPackedEndRow(int row)
	{
		setRow2(row >>> 16);
		m_nR2 = (short) (row & 0xFFFF);
	}

	void setPackedEndCol(int col)
	{
		setCol2(col >>> 16);
		m_nC2 = (short) (col & 0xFFFF);
	}

	public void set(double dcMinCol, double dcMinRow, double dcMaxCol, double dcMaxRow)
	{
		double temp;
		// Both axes are swapped to min <= max before truncation, so each stored fraction is
		// non-negative.
		if (dcMinCol > dcMaxCol) {
			temp = dcMinCol;
			dcMinCol = dcMaxCol;
			dcMaxCol = temp;
		}
		if (dcMinRow > dcMaxRow) {
			temp = dcMinRow;
			dcMinRow = dcMaxRow;
			dcMaxRow = temp;
		}
		// Out-of-range input returns early and leaves the range unchanged. Columns must be below
		// 2^15 and rows below 2^30.
		if (!(dcMinCol >= 0 && dcMaxCol < (1 << 15) && dcMinRow >= 0 && dcMaxRow < ((long)1 << 30)))
			return;       // Bogus rows/cols.

		super.set((int) dcMinRow, (int) dcMinCol, (int) dcMaxRow, (int) dcMaxCol);

		// Rows keep their fraction in 1/256 steps and columns in 1/1024 steps. A column of 4.25
		// becomes col 4 with m_nC1 = 256. A row of 2.5 becomes row 2 with m_nR1 = 128.
		m_nR1 = (short) (256 * (dcMinRow - super.getRow1()));
		m_nR2 = (short) (256 * (dcMaxRow - super.getRow2()));
		m_nC1 = (short) (1024 * (dcMinCol - super.getCol1()));
		m_nC2 = (short) (1024 * (dcMaxCol - super.getCol2()));
	}

	/**
	 * For each edge the outer whole cell wins. When the whole cells tie, the outer fraction wins:
	 * the smaller one for start edges, the larger one for end edges.
	 */
	public void union(final FineRange a, final FineRange b)
	{
		// Special code for left and top edges.
		if (a.getCol1() < b.getCol1()) {
			super.setCol1(a.getCol1());
			m_nC1 = a.m_nC1;
		} else if (a.getCol1() == b.getCol1()) {
			super.setCol1(b.getCol1());
			m_nC1 = a.m_nC1 < b.m_nC1 ?
			           a.m_nC1 : b.m_nC1;
		} else {
			super.setCol1(b.getCol1());
			m_nC1 = b.m_nC1;
		}

		if (a.getCol2() > b.getCol2()) {
			super.setCol2(a.getCol2());
			m_nC2 = a.m_nC2;
		} else if (a.getCol2() == b.getCol2()) {
			super.setCol2(b.getCol2());
			m_nC2 = a.m_nC2 > b.m_nC2 ?
			           a.m_nC2 : b.m_nC2;
		} else {
			super.setCol2(b.getCol2());
			m_nC2 = b.m_nC2;
		}

		if (a.getRow1() < b.getRow1()) {
			super.setRow1(a.getRow1());
			m_nR1 = a.m_nR1;
		} else if (a.getRow1() == b.getRow1()) {
			super.setRow1(a.getRow1());
			m_nR1 = a.m_nR1 < b.m_nR1 ?
			           a.m_nR1 : b.m_nR1;
		} else {
			super.setRow1(b.getRow1());
			m_nR1 = b.m_nR1;
		}

		if (a.getRow2() > b.getRow2()) {
			super.setRow2(a.getRow2());
			m_nR2 = a.m_nR2;
		} else if (a.getRow2() == b.getRow2()) {
			super.setRow2(b.getRow2());
			m_nR2 = a.m_nR2 > b.m_nR2 ?
			           a.m_nR2 : b.m_nR2;
		} else {
			super.setRow2(b.getRow2());
			m_nR2 = b.m_nR2;
		}
	}

	protected long rightEdge()
	{
		// A zero fraction means the range ends exactly at col2, so the last column touched is col2
		// - 1.
		return AnchorSet.makeRight((super.getCol2() - (m_nC2 !=
		                         0 ? 0 : 1)));
	}

	protected long bottomEdge()
	{
		return AnchorSet.makeBottom((super.getRow2() - (m_nR2 !=
		                          0 ? 0 : 1)));
	}
}
