package app.binary;

/**
 * The catalog of the error messages (also named Resources in some files). Its strings are not
 * part of this source tree, so it has none for any id.
 */
public class ErrorResources extends ResourceBase {
    private static final int classId = nextClassId();
    private static final FormatRegistry instances = new FormatRegistry(4);

    public ErrorResources() {
        super(classId);
    }

    public String getResourceData(int id) {
        return null;
    }

    public static ErrorResources getResources(LockGroup group) {
        return getResources(group, group != null ? group.getUILocale() : 0);
    }

    public static ErrorResources getResources(LockGroup group, int lcidUI) {
        if (lcidUI == 0)
            lcidUI = LocaleUtil.getDefault();
        LocaleObject obj = group != null ? group.getLocaleObj(classId, 0, lcidUI) : null;
        if (obj == null) {
            synchronized (instances) {
                obj = instances.get(0, lcidUI);
                if (obj == null) {
                    obj = new ErrorResources();
                    obj.m_lcidUI = lcidUI;
                    instances.add(obj);
                }
            }
            if (group != null)
                group.addLocaleObj(obj);
        }
        return (ErrorResources)obj;
    }
}
