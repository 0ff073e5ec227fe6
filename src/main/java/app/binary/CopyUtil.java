package app.binary;

import java.lang.reflect.Array;
import java.util.Base64;

/**
 * Copy protocol helpers for fields that may be null, arrays or plain values. Objects outside the
 * protocol (strings and other immutable values) are taken over as they are.
 */
public class CopyUtil
{
    /**
     * Orders two objects.
     */
    public interface Comparator
    {
        int compare(Object one, Object two);
    }

    /**
     * A copy of obj: its clone, or a new array of the clones of its elements.
     */
    public static Object clone(Object obj, CopyInfo info)
    {
        if (obj instanceof CopySource)
            return ((CopySource)obj).clone(info);
        if (obj instanceof Object[])
        {
            Object[] src = (Object[])obj;
            Object[] dst = (Object[])Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = clone(src[i], info);
            return dst;
        }
        if (obj != null && obj.getClass().isArray())
        {
            int length = Array.getLength(obj);
            Object dst = Array.newInstance(obj.getClass().getComponentType(), length);
            System.arraycopy(obj, 0, dst, 0, length);
            return dst;
        }
        return obj;
    }

    public static int[] clone(int[] array)
    {
        return array != null ? (int[])array.clone() : null;
    }

    /**
     * The destination copy of obj, or obj itself when it has none.
     */
    public static Object getDstCopy(Object obj, CopyInfo info)
    {
        return obj instanceof CopyTarget ? ((CopyTarget)obj).getDstCopy(info) : obj;
    }

    public static void setDstCopy(Object src, Object dst, CopyInfo info)
    {
        if (src instanceof CopyTarget)
            ((CopyTarget)src).setDstCopy((CopyTarget)dst, info);
    }

    /**
     * A new instance of the same type as obj, to be filled by a copy.
     */
    public static Object newInstance(Object obj, CopyInfo info)
    {
        return obj instanceof CopyableContainer ? ((CopyableContainer)obj).newInstance(info) : obj;
    }

    public static void dispose(Object obj, CopyInfo info)
    {
        if (obj instanceof CopySource)
            ((CopySource)obj).dispose();
        else if (obj instanceof Object[])
        {
            Object[] array = (Object[])obj;
            for (int i = 0; i < array.length; i++)
                dispose(array[i], info);
        }
    }

    /**
     * Copies src into dst. Array elements are copied in place where the destination element has
     * the same class, and cloned otherwise.
     */
    public static void copy(Object src, Object dst, CopyInfo info)
    {
        if (dst instanceof CopyableContainer)
            ((CopyableContainer)dst).copy((CopySource)src, info);
        else if (dst instanceof Object[])
        {
            Object[] from = (Object[])src;
            Object[] to = (Object[])dst;
            for (int i = Math.min(from.length, to.length); --i >= 0; )
                if (from[i] != null && to[i] instanceof CopyableContainer && to[i].getClass() == from[i].getClass())
                    ((CopyableContainer)to[i]).copy((CopySource)from[i], info);
                else
                    to[i] = clone(from[i], info);
        }
        else if (dst != null && dst.getClass().isArray())
            System.arraycopy(src, 0, dst, 0, Math.min(Array.getLength(src), Array.getLength(dst)));
    }

    /**
     * Copies the references held by src into dst, without copying the objects they refer to.
     */
    public static void shallowCopy(Object src, Object dst, CopyInfo info)
    {
        if (dst instanceof CopyableNode)
            ((CopyableNode)dst).shallowCopy((CopySource)src, info);
        else if (dst instanceof Object[])
            System.arraycopy(src, 0, dst, 0, Math.min(((Object[])src).length, ((Object[])dst).length));
    }

    public static Object shallowClone(Object obj, CopyInfo info)
    {
        return obj instanceof CopyableNode ? ((CopyableNode)obj).shallowClone(info) : obj;
    }

    /**
     * Sets the copy hint of obj and returns the previous one.
     */
    public static int setCopyHint(Object obj, int copyHint)
    {
        return obj instanceof CopyHintObject ? ((CopyHintObject)obj).setCopyHint(copyHint) : 0;
    }

    public static String base64Encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }
}
