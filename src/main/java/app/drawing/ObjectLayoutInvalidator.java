/*
 * Anything that can mark the layout of its drawn objects stale.
 */
package app.drawing;

public interface ObjectLayoutInvalidator
{
	void invalidateObjLayout ();
}
