/*
 * Model type a view locks and copies, combining group locking with copy support.
 */
package view;

import app.binary.Copyable;
import app.binary.LockGroupMember;

public interface DocumentModel extends GroupLockable, Copyable, LockGroupMember
{
}
