package app.binary;

/**
 * An object that belongs to a lock group.
 */
public interface LockGroupMember
{
    LockGroup getGroup();
}
