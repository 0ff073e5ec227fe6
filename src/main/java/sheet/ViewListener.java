package sheet;

/**
 * An abstract interface definition for classes which listen to changes
 * in the sheet. 
 */
public interface ViewListener extends ObjectMarker
	{
	/**
	 * A view update occurred.
	 */
	void viewUpdate();

	/**
	 * The contents of the view have been modified.
	 */
	void viewChanged();

	/**
	 * The contents of view have not been modified, but selection has changed.
	 */
	void selectionChanged();

	/**
	 * The contents of the sheet containing this view has been modified.
	 */
	void modified();
	}
