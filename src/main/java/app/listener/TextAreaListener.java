/*
 * Notified of text area events with a start and length; SyncableTextArea treats event 4 as a
 * selection.
 */
package app.listener;

public interface 		TextAreaListener
{
	public 	void				update(TextArea area, int event, int start, int length);
	public void getLock();
	public void releaseLock();

}
