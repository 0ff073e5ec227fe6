package app.resources;

import app.binary.FormatRegistry;
import app.binary.LocaleObject;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ResourceBase;

/**
 * The catalog of the generated default names, such as those of new group and calculated items.
 * Its ids run from 0x40000000 to 0x4000002B; the texts are not part of this source tree, so each
 * is blank.
 */
public class Messages extends ResourceBase
{
    private static final int resourceCount = 0x2C;
    private static final int classId = nextClassId();
    private static final FormatRegistry instances = new FormatRegistry(4);

    public Messages()
    {
        super(classId);
    }

    public String getResourceData(int id)
    {
        int i = lookupIndex(id, 0x40000000);
        return i >= 0 && i < resourceCount ? "" : null;
    }

    public static Messages getResources(LockGroup group)
    {
        int lcidUI = group != null ? group.getUILocale() : 0;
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
                    obj = new Messages();
                    obj.m_lcidUI = lcidUI;
                    instances.add(obj);
                }
            }
            if (group != null)
                group.addLocaleObj(obj);
        }
        return (Messages)obj;
    }
}
