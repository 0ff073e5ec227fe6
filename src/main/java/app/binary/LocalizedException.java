package app.binary;

/**
 * Base class for exceptions that carry an error code and can be issued
 * with arguments, resolved against localized resources.
 */
public class LocalizedException extends Exception {
    public static final LocalizedException.EType eGeneric  = new LocalizedException.EType(ErrorResources.class, 0x4000000b);

    /**
     * Pairs a resource topic with an error code. The code defaults to 1.
     */
    public static class EType extends ResourceMessage {
        private final short errorCode;

        /**
         * Private, yet reachable from the enclosing class's constructors.
         */
        private short getErrorCode() {
            return this.errorCode;
        }

        public EType(Class catalog, int topicId, short errorCode) {
            super(catalog, topicId);
            this.errorCode = errorCode;
        }

        public EType(Class catalog, int topicId) {
            this(catalog, topicId, (short) 1);
        }
    }

    private final EType type;

    private final String[] messageArgs;


    
    private short  errorCode;

    private String message = null;

    /**
     * Constructor with System error code and a string describing it.
     * @param r_s_what String describing the error.
     * @param errorCode System error code.
     */
    public LocalizedException(short errorCode, String r_s_what) {
        this(errorCode, r_s_what, (Throwable) null);
        
    }
    
    /**
     * Constructor from existing exception. System error code set to 1.
     * @param e existing exception (with message included).
     */
    public LocalizedException(Throwable e) {
        // e must not be null, because its message is read first.
        this((short)1, 
                e.getLocalizedMessage(), 
                e);
    }

    /**
     * Constructor from existing exception and error code.
     * @param e existing exception (message included).
     * @param errorCode System error code.
     */
    public LocalizedException(short errorCode, Throwable e) {
        this(errorCode, 
                e.getLocalizedMessage(), 
                e);
    }

    /**
     * Constructor with System error code, a string describing it and
     * an optional exception.
     * @param r_s_what String describing the error.
     * @param errorCode System error code.
     * @param originalException the exception to alias.
     */
    public LocalizedException(short errorCode, String r_s_what, Throwable originalException) {
        this(errorCode, r_s_what, null, originalException);
    }
    
    /**
     * Constructor with System error code.
     * @param errorCode System error code.
     */
    public LocalizedException(short errorCode) {
        // The message is resolved once, here, with no lock group.
        super(getMessage(errorCode, null, 1415342));
        this.errorCode = errorCode;
        // With no type, getMessage falls back to the superclass message.
        this.type = null;
        this.messageArgs = null;
    }

    /**
     * Consecutive ids, so error code n maps to 0x4000000a + n. Valid codes run from 0 to 106.
     */
    private static final int[] resourceIds = {
            0x4000000a, 0x4000000b, 0x4000000c, 0x4000000d, 0x4000000e, 0x4000000f,
            0x40000010, 0x40000011, 0x40000012, 0x40000013, 0x40000014, 0x40000015, 0x40000016, 0x40000017,
            0x40000018, 0x40000019, 0x4000001a, 0x4000001b, 0x4000001c, 0x4000001d, 0x4000001e, 0x4000001f,
            0x40000020, 0x40000021, 0x40000022, 0x40000023, 0x40000024, 0x40000025, 0x40000026, 0x40000027,
            0x40000028, 0x40000029, 0x4000002a, 0x4000002b, 0x4000002c, 0x4000002d, 0x4000002e, 0x4000002f,
            0x40000030, 0x40000031, 0x40000032, 0x40000033, 0x40000034, 0x40000035, 0x40000036, 0x40000037,
            0x40000038, 0x40000039, 0x4000003a, 0x4000003b, 0x4000003c, 0x4000003d, 0x4000003e, 0x4000003f,
            0x40000040, 0x40000041, 0x40000042, 0x40000043, 0x40000044, 0x40000045, 0x40000046, 0x40000047,
            0x40000048, 0x40000049, 0x4000004a, 0x4000004b, 0x4000004c, 0x4000004d, 0x4000004e, 0x4000004f,
            0x40000050, 0x40000051, 0x40000052, 0x40000053, 0x40000054, 0x40000055, 0x40000056, 0x40000057,
            0x40000058, 0x40000059, 0x4000005a, 0x4000005b, 0x4000005c, 0x4000005d, 0x4000005e, 0x4000005f,
            0x40000060, 0x40000061, 0x40000062, 0x40000063, 0x40000064, 0x40000065, 0x40000066, 0x40000067,
            0x40000068, 0x40000069, 0x4000006a, 0x4000006b, 0x4000006c, 0x4000006d, 0x4000006e, 0x4000006f,
            0x40000070, 0x40000071, 0x40000072, 0x40000073, 0x40000074};


    public static String getMessage(short errorCode, LockGroup lg, int lang) {
        // A code outside 0 to 106, including a negative one, throws
        // ArrayIndexOutOfBoundsException.
        return ErrorResources.getResources(lg, lang).getString(resourceIds[errorCode]);
    }

    /**
     * Method to get a translated error description.
     */
    public String getLocalizedMessage() {
        String errorDescription = null;
        
        // Fallback order: the localized type text, then getMessage(), then a lookup by error code.
        if (this.type != null) {
            errorDescription = this.type.toLocalizedString(this.messageArgs);
        }
        
        if (errorDescription == null || errorDescription.length() == 0) {
            errorDescription = getMessage();
        }
        
        if (errorDescription == null || errorDescription.length() == 0) {
            LockGroup lg = LockGroup.findAvailable(false);
            // The lock group is passed only while it holds its lock. The locale still comes from
            // the group whenever one exists, and otherwise from the default.
            errorDescription = getMessage(errorCode, lg!=null && lg.hasLock()?lg:null, lg!=null ? lg.getUILocale():LocaleUtil.getDefault());
        }
        
        return errorDescription;
    }
    
    /**
     * Returns the message of the error type, or the plain message
     * if the type gives none.
     */
    public String getMessage() {
        String errorDescription = null;
        
        if (this.type != null) {
            // Uses the unlocalized type text with the stored arguments. A null or empty result
            // falls back to the plain message.
            errorDescription = this.type.toString(this.messageArgs);
        }
        
        if (errorDescription == null || errorDescription.length() == 0) {
            errorDescription = super.getMessage();
        }
        
        return errorDescription;
        
    }
    
    public EType getType() {
        return type;
    }
    
    protected LocalizedException(EType type, Throwable e) {
        // The error code and message both come from the type, and e becomes the cause.
        this(type.getErrorCode(), type.toString(), type, e);
    }

    private LocalizedException(short errorCode, String r_s_what, EType type, Throwable originalException) {
        super(r_s_what, originalException);
        this.errorCode = errorCode;
        this.message = r_s_what;
        this.type = type;
        this.messageArgs = null;
    }
    
    public LocalizedException(EType type) {
        // No message arguments are kept, so the type is formatted without any.
        this(type.getErrorCode(), type.toString((String[])null), (String[])null, type);
    }

    private LocalizedException(short errorCode, String r_s_what, String[] strings, EType type) {
        super(r_s_what);
        this.errorCode = errorCode;
        this.message = r_s_what;
        this.type = type;
        this.messageArgs = strings;
    }

}
