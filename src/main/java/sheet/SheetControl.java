/*
 * Mouse handler that acts on a sheet through a SheetController. Each constructor stores the model
 * and then calls createHandler, which builds a CellLocator from this control and the model, so
 * m_model must be set first. hit() tells whether the pointer lies inside the cell grid of the pane
 * under it.
 */
package sheet;

import app.listener.ContextHolder;
import view.MouseHandler;
import view.ViewController;

public class SheetControl extends MouseHandler
{
	protected SheetController m_model;
	protected CellLocator m_handler;
	
	/**
	 * Passes the model as both the view and the model.
	 */
	protected SheetControl(
		SheetController model,
		short state, 
		boolean redraw)
	{
		this(model, model, state, redraw);
	}
	
	protected SheetControl(
		ViewController view, 
		SheetController model, 
		short state, 
		boolean redraw, 
		ContextHolder.EContext context)
	{
		super(view, state, redraw, context);
		m_model = model;
		createHandler();
	}
	
	protected SheetControl(
		ViewController view, 
		SheetController model, 
		short state, 
		boolean redraw)
	{
		super(view, state, redraw);
		m_model = model;
		createHandler();
	}

	/**
	 * Called from the constructors, so an override runs before any field initialisers of a
	 * subclass. m_model is already set at that point.
	 */
	protected void createHandler()
	{
		m_handler = new CellLocator(this, m_model);
	}
	
	public BookView2 getSSView()
	{
		return (BookView2)m_model.getView();
	}

	/**
	 * A negative pane index means no pane is under the pointer, and the result is false. Otherwise
	 * the point must lie within the painter's row and column extents, from startBreak to
	 * lastBreakPos inclusive.
	 */
	public boolean hit()
	{
		boolean hit = false;
		BookView2 window = getSSView();
		int point_x = getX();
		int point_y = getY();
		int paneIndex = window.getPane(point_x, point_y);
		if (paneIndex >= 0) {
			SheetGridPainter plane = window.getPainter(paneIndex, 127);
			hit = point_x >= plane.m_colList.startBreak && point_x <= plane.m_colList.lastBreakPos && 
				point_y >= plane.m_rowList.startBreak && point_y <= plane.m_rowList.lastBreakPos;
		}
		return hit;
	}
}
