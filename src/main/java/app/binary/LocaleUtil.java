package app.binary;

import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Locale ids and the settings of each locale, taken from the JDK. An id holds the two letters of
 * the language in bits 0 to 9 and those of the country in bits 11 to 20, five bits a letter with
 * 'a' as 1; 1415342 is English (United States). An id with a flag from bit 29 up stands for the
 * settings that files and formulas are written in, those of English (United States).
 */
public final class LocaleUtil {
    private static final int ENGLISH_US = 1415342;

    private static final HashMap basicInfos = new HashMap();
    private static final HashMap extendedInfos = new HashMap();

    /** Windows code pages other than 1252, by language. */
    private static final String codePages =
        " cs1250 pl1250 hu1250 sk1250 sl1250 hr1250 ro1250 sq1250 ru1251 uk1251 be1251 bg1251 "
        + "mk1251 sr1251 el1253 tr1254 az1254 he1255 iw1255 ar1256 fa1256 ur1256 et1257 lv1257 "
        + "lt1257 vi1258 th874 ja932 zh936 ko949 ";

    /** Country codes of the file's COUNTRY record (the telephone codes) other than 1, by country. */
    private static final String countryCodes =
        " CA2 RU7 EG20 ZA27 GR30 NL31 BE32 FR33 ES34 HU36 IT39 CH41 AT43 GB44 DK45 SE46 NO47 PL48 "
        + "DE49 MX52 BR55 AU61 NZ64 TH66 JP81 KR82 CN86 TW886 TR90 IN91 PT351 FI358 CZ420 IL972 ";

    private LocaleUtil() {
    }

    /** The id of the platform's default locale. */
    public static int getDefault() {
        Locale locale = Locale.getDefault();
        return letters(locale.getCountry()) << 11 | letters(locale.getLanguage());
    }

    private static int letters(String code) {
        if (code.length() != 2)
            return 0;
        String s = code.toLowerCase(Locale.ROOT);
        return (s.charAt(0) - 'a' + 1) << 5 | (s.charAt(1) - 'a' + 1);
    }

    private static String letters(int bits, boolean upper) {
        if ((bits & 0x3FF) == 0)
            return "";
        char a = upper ? 'A' : 'a';
        return "" + (char)(a - 1 + (bits >> 5 & 31)) + (char)(a - 1 + (bits & 31));
    }

    static Locale toLocale(int id) {
        if ((id & 0xE0000000) != 0 || (id & 0x3FF) == 0)
            return Locale.US;
        return new Locale(letters(id, false), letters(id >> 11, true));
    }

    /** The user interface has texts for English (United States) only. */
    public static boolean isAvailableUILocale(int id) {
        return id == ENGLISH_US;
    }

    /** True when the id names a country as well as a language. */
    public static boolean isKindOfRegionalLocale(int id) {
        return (id & 0xE0000000) == 0 && (id & 0x3FF) != 0 && (id >> 11 & 0x3FF) != 0;
    }

    /** 3 for languages written from right to left, 4 for Chinese, Japanese and Korean, else 0. */
    public static int getFamily(int id) {
        String language = " " + toLocale(id).getLanguage();
        if (" ar he iw fa ur".indexOf(language) >= 0)
            return 3;
        return " zh ja ko".indexOf(language) >= 0 ? 4 : 0;
    }

    /** The Windows code page of the locale's texts. */
    public static short getCodePage(int id) {
        int i = codePages.indexOf(" " + toLocale(id).getLanguage());
        if (i < 0)
            return 1252;
        return Short.parseShort(codePages.substring(i + 3, codePages.indexOf(' ', i + 1)));
    }

    public static int getCountryCode(int id) {
        String country = toLocale(id).getCountry();
        int i = country.isEmpty() ? -1 : countryCodes.indexOf(" " + country);
        if (i < 0)
            return 1;
        return Integer.parseInt(countryCodes.substring(i + 3, countryCodes.indexOf(' ', i + 1)));
    }

    /** The name of the font for controls drawn in the user interface. */
    public static String getUIFont(int id) {
        return "Dialog";
    }

    /**
     * The settings come from the JDK; there is no factory to set. LockGroup calls this before it
     * looks up its settings.
     */
    public static void setDefaultLocaleInfoFactory() {
    }

    public static CalcContext getDefaultBasicLocaleInfo() {
        int id = getDefault();
        return getBasicLocaleInfo(null, id, id);
    }

    public static CalcContext getBasicLocaleInfo(LockGroup group) {
        return getBasicLocaleInfo(group, group.getFormatLocale(), group.getUILocale());
    }

    public static CalcContext getBasicLocaleInfo(LockGroup group, int id) {
        return getBasicLocaleInfo(group, id, id);
    }

    /** The separators and measuring system of locale id, with weights of the UI locale lcidUI. */
    public static CalcContext getBasicLocaleInfo(LockGroup group, int id, int lcidUI) {
        Long key = Long.valueOf((long)id << 32 | lcidUI & 0xFFFFFFFFL);
        synchronized (basicInfos) {
            CalcContext info = (CalcContext)basicInfos.get(key);
            if (info == null) {
                Locale locale = toLocale(id);
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
                WeightTable table = WeightTable.getWeightTable(group, lcidUI);
                char decimal = symbols.getDecimalSeparator();
                String country = locale.getCountry();
                info = new CalcContext(lcidUI, charValue(table, decimal),
                        charValue(table, symbols.getGroupingSeparator()),
                        charValue(table, decimal == ',' ? ';' : ','),
                        country.length() == 2 && "US LR MM".indexOf(country) < 0);
                basicInfos.put(key, info);
            }
            return info;
        }
    }

    private static CharValue charValue(CollationTable table, char c) {
        return new CharValue(c, table.getParseWeight(c));
    }

    public static ExtendedLocaleInfo getExtendedLocaleInfo(LockGroup group, int id, int lcidUI) {
        Integer key = Integer.valueOf(id);
        synchronized (extendedInfos) {
            ExtendedLocaleInfo info = (ExtendedLocaleInfo)extendedInfos.get(key);
            if (info == null) {
                info = new ExtendedLocaleInfo(toLocale(id));
                extendedInfos.put(key, info);
            }
            return info;
        }
    }

    /** Compares texts in the order of the group's format locale. */
    public static Calculator getStringComparator(LockGroup group) {
        return getStringComparator(group, group.getFormatLocale(), group.getUILocale());
    }

    public static Calculator getStringComparator(LockGroup group, int id, int lcidUI) {
        return new Calculator(toLocale(id));
    }

    public static CodecBase getTextConverter(LockGroup group) {
        return getTextConverter(group.getCodePage());
    }

    /** The converter of a Windows code page: 1200 is UTF-16 (little-endian), 1252 the fallback. */
    public static CodecBase getTextConverter(int codePage) {
        if (codePage == 1200)
            return new Utf16Codec();
        return new CodePageCodec(codePage);
    }

    /** A code page of one byte a char, with its table from the JDK charset of that name. */
    private static final class CodePageCodec extends CharByteCodec {
        CodePageCodec(int codePage) {
            Charset charset;
            try {
                charset = Charset.forName(codePage == 874 ? "x-windows-874" : "windows-" + codePage);
                if (charset.newEncoder().maxBytesPerChar() > 1)
                    charset = Charset.forName("windows-1252");
            } catch (RuntimeException e) {
                charset = Charset.forName("windows-1252");
            }
            byte[] bytes = new byte[256];
            for (int i = 0; i < 256; i++)
                bytes[i] = (byte)i;
            unicodeTable = new String(bytes, charset).toCharArray();
            for (int i = 0; i < 256; i++) {
                if (unicodeTable[i] == '\uFFFD')
                    unicodeTable[i] = 0;
            }
            buildReverseTable();
        }
    }

    /** UTF-16, little-endian; a text starts with the byte order mark. */
    private static final class Utf16Codec extends CodecBase {
        public int fromUnicode(byte[] dest, CharBuffer src, int offset, int count) {
            if (dest == null)
                return 2 * count + 2;
            if (dest.length < 2 * count + 2)
                return -1;
            dest[0] = (byte)0xFF;
            dest[1] = (byte)0xFE;
            System.arraycopy(encode(src, offset, count), 0, dest, 2, 2 * count);
            return 2 * count + 2;
        }

        public int continueFromUnicode(byte[] dest, CharBuffer src, int offset, int count, byte defaultChar) {
            if (dest == null)
                return 2 * count;
            if (dest.length < 2 * count)
                return -1;
            System.arraycopy(encode(src, offset, count), 0, dest, 0, 2 * count);
            return 2 * count;
        }

        private static byte[] encode(CharBuffer src, int offset, int count) {
            byte[] bytes = new byte[2 * count];
            for (int i = 0; i < count; i++) {
                char c = src.m_chars[offset + i];
                bytes[2 * i] = (byte)c;
                bytes[2 * i + 1] = (byte)(c >> 8);
            }
            return bytes;
        }

        public CharBuffer continueToUnicode(CharBuffer dest, byte[] src, int offset, int count, char defaultChar) {
            if (dest == null)
                dest = new CharBuffer(count / 2);
            dest.makeSize(count / 2);
            for (int i = 0; i < count / 2; i++)
                dest.m_chars[i] = (char)(src[offset + 2 * i] & 0xFF | (src[offset + 2 * i + 1] & 0xFF) << 8);
            return dest;
        }
    }
}
