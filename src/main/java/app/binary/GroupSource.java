package app.binary;

/**
 * The lock group member that property states and number formats take their group from.
 */
public interface GroupSource extends LockGroupMember
{
}
