package app.binary;

/**
 * A table that a lock group keeps for its members.
 */
final class GroupTable
{
    final LockGroup group;

    GroupTable(LockGroup group)
    {
        this.group = group;
    }
}
