/*
 * Operations for editing a shape's text inline: reading the edit area, testing what is being
 * edited, starting, ending and repositioning the edit.
 */
package app.drawing;

import app.listener.SyncableTextArea;
import app.listener.MouseComponent;
import app.paint.ObjectBounds;

public interface TextboxEditor
{
	public SyncableTextArea getEditTextboxArea ();
	public boolean isEditTextbox (Legend shti);
	public boolean isEditTextbox (MouseComponent mode);
	public void endEditTextbox (boolean commit);
	public void startEditTextbox (Legend shti, ObjectBounds obl);
	public void setEditTextboxBounds (ObjectBounds obl);
}
