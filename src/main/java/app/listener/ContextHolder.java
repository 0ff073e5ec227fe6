/*
 * Plain mutable record of one action, holding its source object, action kind, context, x and y,
 * and selection bounds; each EAction and EContext constant is a distinct instance naming a kind.
 */
package app.listener;

import app.paint.ObjectBounds;

import app.binary.TypeSafeEnum;

public class 			ContextHolder
{
	public 					ContextHolder(Object	source, EAction eAction, EContext	eContext, int x, int y, ObjectBounds  rcSelection)
	{
		m_source = source;
		m_eAction = eAction;
		m_eContext = eContext;
		m_x = x;
		m_y = y;
		m_rcSelection = rcSelection;
	}
	public Object				m_source;
	public EContext		m_eContext;
	public EAction		m_eAction;
	public int						m_x;
	public int						m_y;
	/**
	 * m_iIndex and m_nRecursion are not set by the constructor and start at 0 until a caller
	 * assigns them.
	 */
	public int						m_iIndex;
	public ObjectBounds 					m_rcSelection;
	public int m_nRecursion;
	public static class EAction extends TypeSafeEnum {};
	public static final EAction eActionClick = new EAction();
	public static final EAction eActionDblClick = new EAction();
	public static final EAction eActionLBtnDown = new EAction();
	public static final EAction eActionLBtnUp = new EAction();
	public static final EAction eActionRBtnDown = new EAction();
	public static final EAction eActionRBtnUp = new EAction();
	public static final EAction eActionDrop = new EAction();
	public static class EContext extends TypeSafeEnum {};
	public static final EContext eContextUnknown = new EContext();
}
