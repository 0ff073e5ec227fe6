package sheet;

import app.listener.SyncableTextArea;

/**
 * The text edit open in a book view (see BookView2.getEditInfo).
 */
public interface EditInfo
{
    SyncableTextArea getMFTextArea();

    boolean usesFontFormat();
}
