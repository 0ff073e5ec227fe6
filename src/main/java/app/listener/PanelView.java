package app.listener;

import view.AbstractComponent;
import view.ComponentView;

/**
 *
 * PanelView adds the interface to pane specific functionality.
 */
public interface 	PanelView
									 	extends MouseComponent
{
  /**
   * return the AbstractComponent.
   */
  public AbstractComponent 		getAdapter();
  /**
   * return the associated view
   */
  public ComponentView				getView();
}
