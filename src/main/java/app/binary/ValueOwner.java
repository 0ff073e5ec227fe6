package app.binary;

/**
 * The owner of cached values; they take its lock group.
 */
public interface ValueOwner extends LockGroupMember
{
}
