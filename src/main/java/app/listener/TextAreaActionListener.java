/*
 * Receives a ContextHolder carrying an action's kind, source, coordinates and selection bounds.
 */
package app.listener;

public interface 		TextAreaActionListener
{
	public void actionPerformed(ContextHolder event);
}
