/*
 * Holds pivot preferences for one lock group: a selection flag and a flag for showing the field
 * list. getPreferences hands out one instance per group. The inner API class is the public face,
 * and each of its methods takes the lock, forwards to the owning instance and releases the lock.
 * Setting the field-list flag notifies the registered listeners, passing them the API object.
 */
package pivot;

import app.binary.LocalizedException;
import app.binary.ChangeListener;
import app.binary.ChangeNotifier;
import app.binary.LockGroup;
import app.binary.ContextLocal;
import app.binary.PreferenceBase;

/**
 * One instance per LockGroup, created lazily by the ContextLocal on first request.
 */
public class PivotPreferences extends PreferenceBase {
    private boolean selectionEnabled = false;
    private boolean showingFieldList = false;
    /**
     * getAPI runs here while fields are still being initialized. The api field has no initializer
     * of its own, so the object created here is kept, and later getAPI calls return that same
     * object.
     */
    private final transient ChangeNotifier notifier = new ChangeNotifier(getAPI());
    private static ContextLocal instances = new ContextLocal() {
        protected Object initialValue(LockGroup group) {
            return new PivotPreferences(group);
        }
    };
    private PivotPreferences.API api;

    private PivotPreferences(LockGroup group) {
        super(group);
    }

    public static PivotPreferences getPreferences(LockGroup group) {
        // A null group is rejected here before it reaches the ContextLocal.
        if (group == null) {
            throw new IllegalArgumentException();
        }
        return (PivotPreferences) instances.get(group);
    }

    protected boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public boolean isShowingFieldList() {
        return showingFieldList;
    }

    protected void setShowingFieldList(boolean showingFieldList) {
        this.showingFieldList = showingFieldList;
        // Listeners are notified on every set, even when the value did not change.
        fireChanged();
    }

    private void fireChanged() {
        try {
            notifier.changed(getAPI());
        } catch (LocalizedException e) {
            // listener failures do not affect the preference change
        }
    }

    protected PivotPreferencesAPI getAPI() {
        if (api == null) {
            api = new PivotPreferences.API();
        }
        return api;
    }

    private class API extends PreferenceBase.API implements PivotPreferencesAPI {
        /**
         * Gives the API methods the enclosing preferences object, whose flags and notifier they
         * use.
         */
        private PivotPreferences owner() {
            return PivotPreferences.this;
        }

        public boolean isSelectionEnabled() {
            getLock();
            boolean enabled = owner().isSelectionEnabled();
            releaseLock();
            return enabled;
        }

        public void setSelectionEnabled(boolean enabled) {
            getLock();
            releaseLock();
        }

        public boolean isShowingFieldList() {
            getLock();
            boolean showingFieldList = owner().isShowingFieldList();
            releaseLock();
            return showingFieldList;
        }

        public void setIsShowingFieldList(boolean showing) {
            getLock();
            owner().setShowingFieldList(showing);
            releaseLock();
        }

        public void addListener(ChangeListener listener) {
            getLock();
            owner().notifier.addListener(listener);
            releaseLock();
        }

        public void removeListener(ChangeListener listener) {
            getLock();
            owner().notifier.removeListener(listener);
            releaseLock();
        }
    }
}
