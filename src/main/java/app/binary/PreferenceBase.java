package app.binary;

/**
 * Base of the preferences that a LockGroup keeps, one object of each kind a group. The API class
 * is the base of their public views, which take the group's lock around each call.
 */
public class PreferenceBase {
    private final LockGroup m_group;

    protected PreferenceBase(LockGroup group) {
        m_group = group;
    }

    public LockGroup getGroup() {
        return m_group;
    }

    protected class API {
        protected void getLock() {
            m_group.getLock();
        }

        protected void releaseLock() {
            m_group.releaseLock();
        }
    }
}
