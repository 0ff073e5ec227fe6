/*
 * Listener interface whose Event subclasses deliver themselves to a listener through notify.
 */
package app.binary;

import java.util.EventListener;
import java.util.EventObject;

public abstract interface ChangeListener extends EventListener {
	public abstract void onChanged(Event event, Object changed);

	public abstract class Event extends EventObject {
		public abstract void notify(ChangeListener listener);

		public Event(Object source) {
			super(source);
		}
	}
}
