/*
 * Declares read access to a pivot field, its pivot range and its anchor area.
 */
package pivot;

public interface PivotSource3 {
    public PivotField4 getField();
    public PivotTable getPivotRange();
    public AnchorSet getArea();
}
