package app.listener;

/**
 * Text editing and selection operations shared by native and synced text areas.
 */
public interface 		TextArea
											extends MouseComponent
{
	/**
	 * Return the char at given index
	 */
	char charAt(int index);
	/**
	 * Return the edge of the selection
	 */
	public int 		getSelectionEnd();
	/**
	 * Return the edge of the selection
	 */
	public int 		getSelectionStart();
	public 	void				setCaretPosition(int pos);
	public 	void				select(int start, int end);
	public 	int indexOf(char c);
	public 	void				replaceSelection(String szText);
	public void setWantsMouseEvents(boolean val);
	public boolean wantsMouseEvents();
	
	/**
	 * SyncableTextArea compares this with new text to skip redundant updates.
	 */
	public String			getText();
	public void setCheckedText(String text);


	public void		addListener(TextAreaListener listener);
	public void		removeListener(TextAreaListener listener);
	public void		cut(Object viewDoc);
	public void		copy(Object viewDoc);
	public void		paste(Object viewDoc);
	public int						getNumRows();
	public void syncTo(TextArea tarea);
	public Object getNativeTextComponent();

}
