package chart;

/**
	Interface to the functionality drawing handles and moving them
	around for selection in the GUI.
	*/
public interface Draggable
	{
	/** Called when dragging of the passed interest is started.
		*/
	public void startDrag( int i_x, int i_y );
	
	/** Called as dragging progresses.
		*/
	public void drag( int i_x, int i_y );
	
	/** Called when dragging is complete.
		*/
	public void endDrag();
	
	/**
		Every draggable has an associated selection undo id to record
		the state.
		*/
	public int getUndoID();
	}
