/*
 * Listener contract: getModel returns its RangeModel, and changed is the notification call.
 */
package app.listener;

public interface ModelListener
{
    public RangeModel getModel();

    public void changed();
}
