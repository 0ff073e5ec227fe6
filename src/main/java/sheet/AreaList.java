/*
 * Gives indexed access to a counted list of areas, read directly or copied into a caller's range.
 */
package sheet;

public interface AreaList
{
    CellRange3 getAreaConst( int i );
    void getArea( int i, CellRange2 dstRange );
    int getAreaCount();
    
}
