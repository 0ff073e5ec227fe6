package app.binary;

/**
 * One phase of the copy protocol: new instance, pre-copy, set destination copy, copy or dispose.
 * An object that copies through a strategy hands each of its fields to the CopyMethod of the
 * field's kind, and that method does what the phase asks for that kind of field:
 * <ul>
 * <li>full: values and objects owned by the object, copied deeply;</li>
 * <li>borrowed: references to objects owned elsewhere, mapped to their destination copies;</li>
 * <li>borrowedFinal: final references to objects owned elsewhere, left as they are;</li>
 * <li>peculiar (identity): values and references taken over as they are.</li>
 * </ul>
 */
public final class CopyStrategy
{
    private static final int NEW_INSTANCE = 0;
    private static final int PRE_COPY = 1;
    private static final int SET_DST_COPY = 2;
    private static final int COPY = 3;
    private static final int DISPOSE = 4;

    private static final int FULL = 0;
    private static final int BORROWED = 1;
    private static final int BORROWED_FINAL = 2;
    private static final int IDENTITY = 3;

    private static final CopyStrategy s_newInstance = new CopyStrategy(NEW_INSTANCE);
    private static final CopyStrategy s_preCopy = new CopyStrategy(PRE_COPY);
    private static final CopyStrategy s_setDstCopy = new CopyStrategy(SET_DST_COPY);
    private static final CopyStrategy s_copy = new CopyStrategy(COPY);
    private static final CopyStrategy s_dispose = new CopyStrategy(DISPOSE);

    private final int phase;
    private final CopyMethod full;
    private final CopyMethod borrowed;
    private final CopyMethod borrowedFinal;
    private final CopyMethod identity;

    private CopyStrategy(int phase)
    {
        this.phase = phase;
        full = new CopyMethod(phase, FULL);
        borrowed = new CopyMethod(phase, BORROWED);
        borrowedFinal = new CopyMethod(phase, BORROWED_FINAL);
        identity = new CopyMethod(phase, IDENTITY);
    }

    public static CopyStrategy getNewInstanceMethodStrategy()
    {
        return s_newInstance;
    }

    public static CopyStrategy getPreCopyMethodStrategy()
    {
        return s_preCopy;
    }

    public static CopyStrategy getSetDstCopyMethodStrategy()
    {
        return s_setDstCopy;
    }

    public static CopyStrategy getCopyMethodStrategy()
    {
        return s_copy;
    }

    public static CopyStrategy getDisposeMethodStrategy()
    {
        return s_dispose;
    }

    public boolean isCopy()
    {
        return phase == COPY;
    }

    public boolean isSetDstCopy()
    {
        return phase == SET_DST_COPY;
    }

    public boolean isDispose()
    {
        return phase == DISPOSE;
    }

    public CopyMethod full()
    {
        return full;
    }

    public CopyMethod borrowed()
    {
        return borrowed;
    }

    public CopyMethod borrowedFinal()
    {
        return borrowedFinal;
    }

    public CopyMethod peculiar()
    {
        return identity;
    }

    public CopyMethod identity(CopyInfo info)
    {
        return identity;
    }

    /**
     * Copies one field from the source object to the destination object. Each method gets the
     * source's value and the destination's current value and returns the destination's new value.
     */
    public static final class CopyMethod
    {
        private final int phase;
        private final int kind;

        CopyMethod(int phase, int kind)
        {
            this.phase = phase;
            this.kind = kind;
        }

        /**
         * Plain values are taken over in the copy phase only; final borrowed fields never change.
         */
        private boolean takesSource()
        {
            return phase == COPY && kind != BORROWED_FINAL;
        }

        public boolean assign(boolean src, boolean dst, CopyInfo info)
        {
            return takesSource() ? src : dst;
        }

        public short assign(short src, short dst, CopyInfo info)
        {
            return takesSource() ? src : dst;
        }

        public int assign(int src, int dst, CopyInfo info)
        {
            return takesSource() ? src : dst;
        }

        public double assign(double src, double dst, CopyInfo info)
        {
            return takesSource() ? src : dst;
        }

        public Object assign(Object src, Object dst, CopyInfo info)
        {
            return takesSource() ? src : dst;
        }

        /**
         * Registers the owned object dst as the copy of src, so references to src resolve to it.
         */
        private static void mapOwned(Object src, Object dst, CopyInfo info)
        {
            if (dst instanceof CopyTarget)
                CopyUtil.setDstCopy(src, dst, info);
        }

        /**
         * Returns the new value of a reference field.
         */
        public Object clone(Object src, Object dst, CopyInfo info)
        {
            switch (kind)
            {
            case FULL:
                switch (phase)
                {
                case NEW_INSTANCE:
                    // The copy of an owned object is made with the new owner; the copy phase fills it.
                    return dst != null ? dst : CopyUtil.newInstance(src, info);
                case PRE_COPY:
                case SET_DST_COPY:
                    mapOwned(src, dst, info);
                    return dst;
                case COPY:
                    if (src == null)
                        return null;
                    // An owned copy of the same class is refilled in place; any other is replaced.
                    if (dst != null && dst != src && dst.getClass() == src.getClass() && dst instanceof CopyableContainer)
                    {
                        ((CopyableContainer)dst).copy((CopySource)src, info);
                        return dst;
                    }
                    return CopyUtil.clone(src, info);
                default:
                    CopyUtil.dispose(dst, info);
                    return dst;
                }
            case BORROWED:
                return phase == COPY ? CopyUtil.getDstCopy(src, info) : dst;
            case IDENTITY:
                return phase == COPY ? src : dst;
            default:
                return dst;
            }
        }

        /**
         * Copies into a final field, whose object stays in place.
         */
        public void copy(Object src, Object dst, CopyInfo info)
        {
            if (kind == FULL)
                switch (phase)
                {
                case PRE_COPY:
                case SET_DST_COPY:
                    mapOwned(src, dst, info);
                    break;
                case COPY:
                    if (src != null)
                        CopyUtil.copy(src, dst, info);
                    break;
                case DISPOSE:
                    CopyUtil.dispose(dst, info);
                    break;
                }
            else if (kind == BORROWED && phase == COPY && src != null)
            {
                // The objects stay with their owner, so only the references are taken over, each
                // mapped to the copy its owner made.
                CopyUtil.shallowCopy(src, dst, info);
                if (dst instanceof ObjectArray)
                    for (int i = ((ObjectArray)dst).getSize(); --i >= 0; )
                        ((ObjectArray)dst).setObject(i, CopyUtil.getDstCopy(((ObjectArray)dst).getObject(i), info));
                else if (dst instanceof Object[])
                    for (int i = ((Object[])dst).length; --i >= 0; )
                        ((Object[])dst)[i] = CopyUtil.getDstCopy(((Object[])dst)[i], info);
            }
        }
    }
}
