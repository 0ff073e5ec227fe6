/*
 * Abstract cell reference with row and column getters, validity checks, and comparison and
 * equality against CellPosition, other references, a CopySource or two ints. cloneTCell yields a
 * CellPosition.
 */
package sheet;

import app.binary.CopySource;
import app.binary.ObjectUtil;

public abstract class CellReference extends ObjectUtil
{

    public CellReference()
    {
    }

    public abstract int getRow();

    public abstract int getCol();

    public abstract boolean isRowInvalid();

    public abstract boolean isColInvalid();

    public abstract boolean isInvalid();

    public abstract int compare(CellPosition cellposition);

    public abstract boolean equals(CellPosition cellposition);

    public abstract int compare(CellReference cellreference);

    public abstract boolean equals(CopySource copysource);

    public abstract boolean equals(int i, int j);

    public abstract CellPosition cloneTCell();
}
