package pivot;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

/**
 * The catalog of the pivot table texts: error messages, captions and cursors. Its ids run from
 * 0x40000000 to 0x40000043; the texts are not part of this source tree, so each is blank.
 */
public class PivotResourceBundle extends ResourceBase
{
    private static final int resourceCount = 0x44;
    private static final int classId = nextClassId();
    private static final FormatRegistry instances = new FormatRegistry(4);

    public PivotResourceBundle()
    {
        super(classId);
    }

    public String getResourceData(int id)
    {
        int i = lookupIndex(id, 0x40000000);
        return i >= 0 && i < resourceCount ? "" : null;
    }

    public static PivotResourceBundle getResources(LockGroup group)
    {
        return getResources(group, group != null ? group.getUILocale() : 0);
    }

    public static PivotResourceBundle getResources(LockGroup group, int lcidUI)
    {
        if (lcidUI == 0)
            lcidUI = LocaleUtil.getDefault();
        LocaleObject obj = group != null ? group.getLocaleObj(classId, 0, lcidUI) : null;
        if (obj == null)
        {
            synchronized (instances)
            {
                obj = instances.get(0, lcidUI);
                if (obj == null)
                {
                    obj = new PivotResourceBundle();
                    obj.m_lcidUI = lcidUI;
                    instances.add(obj);
                }
            }
            if (group != null)
                group.addLocaleObj(obj);
        }
        return (PivotResourceBundle)obj;
    }
}
