package pivot;

import app.binary.ChangeListener;

/**
 * The public face of the pivot preferences of a group.
 */
public interface PivotPreferencesAPI
{
    boolean isSelectionEnabled();

    void setSelectionEnabled(boolean enabled);

    boolean isShowingFieldList();

    void setIsShowingFieldList(boolean showing);

    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);
}
