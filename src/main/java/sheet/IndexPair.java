/*
 * Holds a mutable row index and column index as a pair.
 */
package sheet;

import app.binary.ChartData;

class IndexPair extends ChartData
{
	IndexPair(int row, int col)
	{
		this.row = row;
		this.col = col;
	}
	
	int row;
	int col;
}
