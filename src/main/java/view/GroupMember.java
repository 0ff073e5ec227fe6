/*
 * Model object whose lock calls are all delegated to the LockGroup it belongs to. getLock and
 * rewindLock recheck the group after acting, because the group can change while they wait; a stale
 * result is undone and the call retried. Lock methods need a group to be set, through joinGroup,
 * setGroup or the copy constructor.
 */
package view;

import app.binary.CopyHintObject;
import app.binary.CopyInfo;
import app.binary.CopyUtil;
import app.binary.LockGroup;
import app.binary.LockGroupMember;

public class GroupMember extends CopyHintObject implements DocumentModel,LockGroupMember
{
    private LockGroup group;
    
    public GroupMember() {
    }
    
    /**
     * Joins the copy that copyInfo maps to the source's group. If there is none, the group stays
     * null until joinGroup or setGroup is called.
     */
    protected GroupMember(final GroupMember groupMember, final CopyInfo copyInfo) {
        super(groupMember, copyInfo);
        final LockGroup lockGroup = (LockGroup)CopyUtil.getDstCopy(groupMember.group, copyInfo);
        if (lockGroup != null) {
            this.joinGroup(lockGroup);
        }
    }
    
    public LockGroup getGroup() {
        return this.group;
    }
    
    public void getLock() {
        while (true) {
            final LockGroup group = this.getGroup();
            group.getLock();
            if (group == this.getGroup()) {
                break;
            }
            group.releaseLock();
        }
    }
    
    public boolean hasLock() {
        return this.getGroup().hasLock();
    }
    
    /**
     * A null argument creates a fresh group; the add happens while that group's lock is held.
     */
    public void joinGroup(LockGroup lockGroup) {
        if (lockGroup == null) {
            lockGroup = new LockGroup();
        }
        lockGroup.getLock();
        lockGroup.add(this);
        lockGroup.releaseLock();
    }
    
    public void quitGroup() {
        this.group.remove(this);
    }
    
    public void releaseLock() {
        this.getGroup().releaseLock();
    }
    
    /**
     * If the group changed while rewinding, the rewind is undone on the old group with unwindLock
     * and retried on the new group.
     */
    public void rewindLock(final int n) {
        while (true) {
            final LockGroup group = this.getGroup();
            group.rewindLock(n);
            if (group == this.getGroup()) {
                break;
            }
            group.unwindLock();
        }
    }
    
    public void setGroup(final LockGroup group) {
        this.group = group;
    }
    
    public int unwindLock() {
        return this.getGroup().unwindLock();
    }
}
