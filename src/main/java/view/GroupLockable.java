/*
 * Locking contract: acquire, test and release a group lock, and unwind or rewind its depth.
 */
package view;

import app.binary.LockGroup;

public interface GroupLockable
{
    LockGroup getGroup();
    
    void getLock();
    
    boolean hasLock();
    
    void releaseLock();
    
    void rewindLock(final int depth);
    
    int unwindLock();
}
