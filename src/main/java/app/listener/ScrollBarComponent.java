package app.listener;

/**
 * A scrollbar placed in a view; it shows and moves the range model it is given.
 */
public interface ScrollBarComponent extends MouseComponent
{
	public void setScrollbarModel(RangeModel model);
}
