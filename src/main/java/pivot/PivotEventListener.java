/*
 * Callbacks for pivot events, each returning a boolean to its caller.
 */
package pivot;

import java.util.EventListener;

public interface PivotEventListener extends EventListener
{
    boolean onPageItemRename(String oldName, String newName);

    boolean onPivotRangeTooLarge();

    boolean onValueOverwrite();
}
