package sheet;

import app.binary.PropertyHolder;

/**
 * The placement properties of drawing objects: how they follow the cells under them, and
 * whether they are printed.
 */
public interface PlacementProperties extends PropertyHolder
{
    public final static EProperty ePlacement = new EProperty(), ePrintObject = new EProperty();

    Positionable.EPlacement getPlacementStyle();

    boolean isPrintObject();

    void setPlacementStyle(Positionable.EPlacement placement);

    void setPrintObject(boolean print);

    final static class EProperty extends PropertyHolder.EProperty
    {
        private static int nextIndex = 0;

        public int getNextPosition()
        {
            return nextIndex++;
        }
    }
}
