package pivot;

import app.binary.LocalizedException;

import java.util.EventListener;

/**
 * Listener for the errors of a pivot collection (see PivotEventSource.addErrorListener).
 */
public interface PointPainter extends EventListener
{
    void onError(EType type);

    /**
     * The kind of error reported to the listeners.
     */
    class EType extends LocalizedException.EType
    {
        public EType(Class catalog, int topicId)
        {
            super(catalog, topicId);
        }
    }
}
