/*
 * Plain holder of CellData references and a CellData array, plus three short fields.
 */
package sheet;

class SegmentTable
{
    CellData head;
    CellData tail;
    CellData entries[];
    short rowStart;
    short rowEnd;
    short flags;

    SegmentTable()
    {
    }
}
