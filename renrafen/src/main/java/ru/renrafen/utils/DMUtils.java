package ru.renrafen.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Every member is static. The fields are immutable java.time formatters and per-thread
 * SimpleDateFormat holders, so no mutable state is shared between threads.
 */
public class DMUtils {

    public static int parseInt(String str) {
        // Returns -1 for empty or unparsable text, so a parsed "-1" cannot be told apart from a
        // failure.
        return parseInt(str, -1);
    }

    public static int parseInt(String str, int def) {
        if (isEmpty(str))
            return def;
        try {
            // Text with a dot is parsed as a double and truncated toward zero: "3.9" gives 3 and
            // "-3.9" gives -3. The narrowing cast saturates, so "1e12.0"-style overflow ends at
            // Integer.MAX_VALUE. Text without a dot must be a plain integer, so "1e3" falls back
            // to def.
            if (str.contains("."))
                return (int) (Double.parseDouble(str));
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Calls process only after a successful parse. Unlike parseInt(str, def), dotted input such as
     * "3.5" is rejected, and the consumer is simply not called.
     */
    public static void parseInt(String str, Consumer<Integer> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Integer.parseInt(str));
        } catch (NumberFormatException ex) {
        }
    }

    public static boolean parseBool(String str) {
        if (isEmpty(str))
            return false;
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" and
            // "yes" give false; isTrue accepts those forms.
            return Boolean.parseBoolean(str);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The consumer runs only when the whole string is a valid double. Comma decimals such as "1,5"
     * are silently ignored.
     */
    public static void parseDouble(String str, Consumer<Double> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Double.parseDouble(str));
        } catch (NumberFormatException ex) {
        }
    }

    public static double parseDouble(String str, double def) {
        if (isEmpty(str))
            return def;
        try {
            // Double.parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity", so
            // those come back as values rather than as def.
            return Double.parseDouble(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Long.parseLong rejects dotted forms, so "3.0" never reaches the consumer.
     */
    public static void parseLong(String str, Consumer<Long> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Long.parseLong(str));
        } catch (NumberFormatException ex) {
        }
    }

    public static long parseLong(String str) {
        // Like parseInt(str), -1 doubles as the failure marker.
        return parseLong(str, -1);
    }

    public static long parseLong(String str, long def) {
        if (isEmpty(str))
            return def;
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return def;
        }
    }

    public static Date parseDate(String str, String format) {
        try {
            // A new SimpleDateFormat is built on every call, so the method is thread-safe at the
            // cost of allocation. DateFormat.parse reads from the start and may ignore trailing
            // text, so "01.02.2020xyz" with "dd.MM.yyyy" still parses. Null is returned for empty
            // text, a bad pattern or a mismatch.
            return isEmpty(str) ? null : new SimpleDateFormat(format).parse(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static String serialize(Object obj) {
        try {
            // A new Jackson mapper is built per call and prints indented JSON. Any serialization
            // failure is turned into "" rather than an exception.
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            return ow.writeValueAsString(obj);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * DateTimeFormatter instances are immutable and can be shared as static fields.
     * fullMinFormatter is the only public one.
     */
    private final static DateTimeFormatter shortFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final static DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    public final static DateTimeFormatter fullMinFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private final static DateTimeFormatter licFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance through
     * ThreadLocal instead of sharing one.
     */
    private final static ThreadLocal<SimpleDateFormat> sdfShort = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));
    private final static ThreadLocal<SimpleDateFormat> sdfFull = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));

    private static SimpleDateFormat sdfShort() {
        return sdfShort.get();
    }
    private static SimpleDateFormat sdfFull() {
        return sdfFull.get();
    }

    public static String strDateLic() {
        return strDateLic(LocalDateTime.now());
    }
    public static String strDateLic(LocalDateTime ldt) {
        // Uses the year-first pattern and returns "" for null.
        return ldt == null ? "" : ldt.format(licFormatter);
    }
    public static String strDateShort() {
        return strDateShort(LocalDateTime.now());
    }
    public static String strDateShort(Object ldt) {
        // Accepts any object; strDateCore decides how to read it.
        return strDateCore(ldt, shortFormatter, DMUtils::sdfShort);
    }
    public static String strDateFull() {
        return strDateFull(LocalDateTime.now());
    }
    public static String strDateFull(Object ldt) {
        return strDateCore(ldt, fullFormatter, DMUtils::sdfFull);
    }
    public static String strDateFullMin(Object ldt) {
        // For Date values this builds a fresh SimpleDateFormat each call, while the short and full
        // variants reuse the thread-local ones.
        return strDateCore(ldt, fullMinFormatter, () -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));
    }

    private static String strDateCore(Object ldt, DateTimeFormatter formatter, Supplier<SimpleDateFormat> sdfSupplier) {
        // Null and unrecognised types yield "" instead of throwing.
        if (ldt == null)
            return "";
        if (ldt instanceof LocalDateTime) {
            return ((LocalDateTime) ldt).format(formatter);
        }
        if (ldt instanceof LocalDate) {
            // A LocalDate is placed at midnight, so the full pattern shows 00:00:00 for it.
            return ((LocalDate) ldt).atStartOfDay().format(formatter);
        }
        if (ldt instanceof Long) {
            // A Long is read as epoch milliseconds in the system zone, not as ticks. Integer
            // values do not match here and give "".
            return localDate((long) ldt).format(formatter);
        }
        if (ldt instanceof byte[]) {
            // A byte array is read as the 8-byte tick encoding from toBytes. An empty array
            // decodes to the current time in toLocalDate, so it prints now rather than "".
            LocalDateTime lb = toLocalDate((byte[]) ldt);
            return lb == null ? "" : lb.format(formatter);
        }
        if (ldt instanceof Date) {
            return sdfSupplier.get().format((Date) ldt);
        }
        return "";
    }

    public static String strDate(Object oVal) {
        // Date-like values use the full pattern.
        if (oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate)
            return strDateFull(oVal);
        if (oVal instanceof Double) {
            // %f always prints six decimals in the default locale, and trimZeros then removes
            // trailing zeros. For example, 2.5 gives "2.500000" then "2.5"; 3.0 gives "3"; 1e-7
            // rounds to "0.000000" and ends as "0".
            return trimZeros(String.format("%f", oVal));
        }
        return assertNull(oVal);
    }

    public static String strDate(Object oVal, String format) {
        // The two patterns with prepared formatters are routed to them. Any other pattern builds a
        // new formatter per call, and an invalid pattern throws IllegalArgumentException from
        // here.
        if ((oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate) && "dd.MM.yyyy".equals(format)) {
            return strDateShort(oVal);
        }
        if ((oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate) && "dd.MM.yyyy HH:mm".equals(format)) {
            return strDateFullMin(oVal);
        }
        if (oVal instanceof Date)
            return new SimpleDateFormat(format).format((Date) oVal);
        if (oVal instanceof LocalDateTime)
            return ((LocalDateTime) oVal).format(DateTimeFormatter.ofPattern(format));
        if (oVal instanceof LocalDate)
            return ((LocalDate) oVal).atStartOfDay().format(DateTimeFormatter.ofPattern(format));
        if (oVal instanceof Double) {
            return trimZeros(String.format("%f", oVal));
        }
        // Long values are not treated as dates in this overload and are printed as numbers.
        return assertNull(oVal);
    }

    public static LocalDateTime parseLocalDateTime(String str) {
        if (isEmpty(str))
            return null;
        try {
            // Three input shapes are accepted. Five characters with a colon at index 2 means
            // today's date at that time, so "09:30" gives today at 09:30. "ab:cd" parses both
            // parts to 0 and gives today at midnight, while "25:00" makes atTime throw and the
            // catch returns null.
            if (str.length() == 5 && str.charAt(2) == ':') {
                int hour = parseInt(str.substring(0, 2), 0);
                int min = parseInt(str.substring(3, 5), 0);
                return LocalDateTime.now().toLocalDate().atTime(hour, min);
            }
            // A space selects the full "dd.MM.yyyy HH:mm:ss" pattern. Otherwise the short pattern
            // is used and the result is set to midnight.
            return str.contains(" ") ? LocalDateTime.parse(str, fullFormatter) :  LocalDate.parse(str, shortFormatter).atStartOfDay();
        } catch (Exception e){
            return null;
        }
    }

    public static String strParsedDate(String str, String format) {
        // Tries a date-time parse first, then a date-only parse with the same pattern. For
        // example, "01.02.2020" with "dd.MM.yyyy" fails the first parse and becomes "01.02.2020
        // 00:00:00". If both fail, strDate(null) yields "".
        LocalDateTime ldt = parseLocalDateTime(str, format);
        if (ldt == null) {
            return strDate(parseLocalDate(str, format));
        }
        return strDate(ldt);
    }

    public static LocalDateTime parseLocalDateTime(String str, String format) {
        try {
            // Null is returned for empty text, a bad pattern or text that does not fully match the
            // pattern.
            return isEmpty(str) ? null : LocalDateTime.parse(str, DateTimeFormatter.ofPattern(format));
        } catch (Exception e) {
            return null;
        }
    }

    public static LocalDate parseLocalDate(String str, String format) {
        try {
            return isEmpty(str) ? null : LocalDate.parse(str, DateTimeFormatter.ofPattern(format));
        } catch (Exception e) {
            return null;
        }
    }

    private static ByteBuffer bbInit(ByteBuffer bb) {
        // Every multi-byte encode and decode in this class goes through this helper, so writers
        // and readers agree on little-endian order.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
    }

    private static ByteBuffer wrap(byte[] buf) {
        return bbInit(ByteBuffer.wrap(buf));
    }

    private static byte[] longBytes(long ldata) {
        // Produces 8 bytes with the least significant byte first, so 1L becomes [1,0,0,0,0,0,0,0].
        ByteBuffer b = bbInit(ByteBuffer.allocate(Long.BYTES));
        b.putLong(ldata);
        return b.array();
    }

    /**
     * The layout is chosen by runtime type: Integer gives 4 bytes; Boolean gives 1 byte; Long,
     * Double and every date type give 8 bytes; a String gives its UTF-8 bytes. A byte[] is
     * returned as the same array object. Because Long, Double and dates share the 8-byte length,
     * the reader must know the original type.
     */
    public static byte[] toBytes(Object val) {
        if (val == null)
            return null;
        try {
            if (val instanceof Integer) {
                ByteBuffer b = bbInit(ByteBuffer.allocate(Integer.BYTES));
                b.putInt((Integer) val);
                return b.array();
            }
            if (val instanceof Boolean) {
                ByteBuffer b = ByteBuffer.allocate(1);
                b.put((byte) ((boolean) val ? 1 : 0));
                return b.array();
            }
            if (val instanceof String) {
                return ((String) val).getBytes(StandardCharsets.UTF_8);
            }
            if (val instanceof byte[])
                return (byte[]) val;
            if (val instanceof Long) {
                return longBytes((long) val);
            }
            if (val instanceof Date) {
                // Dates are stored as ticks, computed as milliseconds times 10000 plus a fixed
                // offset. Epoch millisecond 0 is therefore stored as 621355968000000000.
                return longBytes(timeWinLong(((Date) val).getTime()));
            }
            if (val instanceof LocalDate) {
                // Date-only values are stored as midnight in the system zone.
                return longBytes(timeWin(((LocalDate) val).atStartOfDay()));
            }
            if (val instanceof LocalDateTime) {
                return longBytes(timeWin((LocalDateTime) val));
            }
            if (val instanceof Double) {
                ByteBuffer b = bbInit(ByteBuffer.allocate(Double.BYTES));
                b.putDouble((Double) val);
                return b.array();
            }
            if (!(val instanceof Serializable))
                return null;
            // Any other Serializable value falls back to Java object serialization.
            // Non-serializable values and any failure yield null.
            return bytes((Serializable) val);
        } catch (Exception ex) {
            System.out.println("Error toBytes val = " + val + ", " + ex);
            return null;
        }
    }

    private static byte[] toBytesCheck(Object val) {
        byte[] bres = toBytes(val);
        // Maps both null and an empty encoding to a zero-length array, so callers never see null.
        return isEmpty(bres) ? new byte[] {} : bres;
    }

    public static int toInt(byte[] val) {
        // Exactly 4 bytes are read as an int. Exactly 8 bytes are read as a double and truncated,
        // so toInt(toBytes(2.7)) is 2. Any other length, or null, gives -1. An 8-byte Long or date
        // encoding would be misread as a double here.
        if (val == null || val.length != Integer.BYTES)
            if (val == null || val.length != Double.BYTES)
                return -1;
            else
                return Double.valueOf(toDouble(val)).intValue();
        try {
            return wrap(val).getInt();
        } catch (Exception ex) {
            System.out.println("Error toInt valsize = " + val.length + ", " + ex);
            return -1;
        }
    }

    public static String toStr(byte[] val) {
        // Decodes as UTF-8; null or empty input yields "".
        if (isEmpty(val))
            return "";
        try {
            return new String(val, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    public static double toDouble(byte[] val) {
        if (val == null)
            return -1;
        try {
            if (val.length == Integer.BYTES)
                return wrap(val).getInt();
            if (val.length != Double.BYTES)
                return -1;
            return wrap(val).getDouble();
        } catch (Exception ex) {
            System.out.println("Error recoverDouble valsize = " + val.length + ", " + ex);
            return -1;
        }
    }

    public static Date toDate(byte[] val) {
        // A null array or a wrong length yields the current time rather than null. Only a failure
        // while decoding returns null.
        if (val == null || val.length != Long.BYTES)
            return new Date();
        try {
            return dateWin(wrap(val).getLong());
        } catch (Exception ex) {
            System.out.println("Error recoverDate valsize = " + val.length + ", " + ex);
            return null;
        }
    }

    public static boolean toBool(byte[] val) {
        // Only the first byte is tested. toBytes(1) is [1,0,0,0] and gives true, but toBytes(256)
        // is [0,1,0,0] and gives false.
        return val != null && val.length != 0 && val[0] != 0;
    }

    public static long toLong(byte[] val) {
        if (isEmpty(val))
            return -1;
        try {
            // 4-byte arrays are sign-extended ints, so an encoded Integer -1 reads back as -1L.
            if (val.length == Integer.BYTES)
                return wrap(val).getInt();
            if (val.length != Long.BYTES)
                return -1;
            return wrap(val).getLong();
        } catch (Exception ex) {
            System.out.println("Error toLong valsize = " + val.length + ", " + ex);
            return -1;
        }
    }

    public static LocalDateTime toLocalDate(byte[] val) {
        // Null or empty input yields the current time; otherwise the first 8 bytes are decoded as
        // ticks.
        return isEmpty(val) ? LocalDateTime.now() : localDateWin(wrap(val).getLong());
    }

    public static LocalDateTime localDateWin(long time) {
        // Converts ticks back to epoch milliseconds and then to local time in the system default
        // zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeJavaLong(time)), ZoneId.systemDefault());
    }

    public static long timeWin(LocalDateTime date) {
        // Null maps to Long.MIN_VALUE as a sentinel, not to a tick count. Otherwise the local time
        // is taken in the system default zone.
        return date == null ? Long.MIN_VALUE : timeWinLong(date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static long timeWinLong(long time) {
        // Milliseconds to ticks: 1000 ms becomes 621355968010000000. The multiplication wraps
        // silently for milliseconds beyond about ±9.2e14.
        return 621355968000000000L + time * 10000L;
    }

    public static long time(LocalDateTime ldt) {
        // Null gives 0, the same as the epoch instant itself.
        return ldt == null ? 0 : ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long time(LocalDate ldt) {
        return ldt == null ? 0 : ldt.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static LocalDateTime localDate(long logdate) {
        // Takes epoch milliseconds, unlike localDateWin, which takes ticks.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(logdate), ZoneId.systemDefault());
    }

    public static Date dateWin(long logdate) {
        // Takes ticks, not milliseconds.
        return new Date(timeJavaLong(logdate));
    }

    public static long timeJavaLong(long time) {
        // The inverse of timeWinLong. Integer division drops sub-millisecond ticks, so
        // 621355968010009999 gives 1000.
        return (time - 621355968000000000L) / 10000;
    }

    public static long timeNow() {
        // Returns the current epoch milliseconds by converting local time back through the system
        // zone.
        return LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long timeWinNow() {
        // The current instant as ticks, the same encoding that toBytes writes for dates.
        return timeWinLong(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static <T> T toClass(Class<T> type, byte[] val) {
        // Types are matched by exact boxed class, and each decoder keeps its own empty-input
        // default: Integer gives -1, Date and LocalDateTime give now, and String gives "".
        // Primitive classes such as int.class do not match and end as null.
        try {
            if (type == String.class)
                return (T) toStr(val);
            if (type == byte[].class)
                return (T) val;
            if (type == Integer.class)
                return (T) (Integer) toInt(val);
            if (type == Date.class)
                return (T) toDate(val);
            if (type == LocalDateTime.class)
                return (T) toLocalDate(val);
            if (type == Double.class)
                return (T) (Double) toDouble(val);
            if (type == Long.class)
                return (T) (Long) toLong(val);
            if (type == Boolean.class)
                return (T) (Boolean) toBool(val);
            // This check comes after the typed branches so that those branches keep their own
            // defaults for empty input.
            if (isEmpty(val))
                return null;
            if  (!Serializable.class.isAssignableFrom(type))
                return null;
            try (ByteArrayInputStream bis = new ByteArrayInputStream(val)) {
                // Java deserialization of the array. The cast is unchecked, so a mismatched type
                // only fails with ClassCastException where the caller uses the result. Any read
                // failure returns null.
                ObjectInputStream oin = new ObjectInputStream(bis);
                return (T) oin.readObject();
            } catch (Exception ex) {
            }
            return null;
        } catch (Exception ex) {
            System.out.println("toClass = " + type + ", " + ex);
            return null;
        }
    }

    public static boolean isTrue(String val) {
        // Accepts "1", "1.0" and "true" in any case. Surrounding spaces make the match fail.
        return is1(val) || "1.0".equals(val) || "true".equalsIgnoreCase(val);
    }

    public static <T, V> Map.Entry<T, V> entry(T k, V v) {
        // Map.entry rejects a null key or value with NullPointerException.
        return Map.entry(k, v);
    }

    public static boolean isEmpty(CharSequence cs) {
        // Each isEmpty overload treats null as empty.
        return cs == null || cs.length() == 0;
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean isEmpty(Collection<?> st) {
        return st == null || st.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> mp) {
        return mp == null || mp.isEmpty();
    }

    public static  <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isNotEmpty(Collection<?> st) {
        return !isEmpty(st);
    }

    public static  <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }

    public static boolean isNotEmpty(int[] array) {
        return !isEmpty(array);
    }

    public static String lower(String val) {
        // Uses the default locale and throws on null; upper does the same.
        return val.toLowerCase();
    }

    public static String upper(String val) {
        return val.toUpperCase();
    }

    public static boolean emptyObject(Object obj) {
        // Only a zero-length toString counts as empty, so "  " is not empty but an empty
        // StringBuilder is.
        return obj == null || obj.toString().isEmpty();
    }

    public static String assertNull(Object val) {
        if (val instanceof Object[]) {
            // Object arrays are converted element by element through this same method before being
            // joined with ", ". Primitive arrays such as int[] are not Object[] and fall through
            // to toString.
            return StreamDM.streamDM((Object[]) val).map(DMUtils::assertNull).join(", ");
        }
        // Drops a trailing ".0", so 3.0 gives "3" and 2.5 stays "2.5". 1.0E10 does not end in ".0"
        // and keeps its exponent form.
        if (val instanceof Double && val.toString().endsWith(".0")) {
            return val.toString().substring(0, val.toString().length() - 2);
        }
        return val == null ? "" : val.toString();
    }

    public static String assertNull(Object val, String def) {
        // Unlike the one-argument form, this does no Double or array handling.
        return val == null ? def : val.toString();
    }

    public static <T> List<T> assertNullList(List<T> lst) {
        // Returns the caller's own list when it is not null, so later changes affect that list.
        // Only null gets a new empty list.
        return lst == null ? new ArrayList<>() : lst;
    }

    public static long lastLong(Object[] array) {
        // Only a trailing Long or Integer counts. {"a", 5} gives 5L, while {5, "a"} and an empty
        // array give -1.
        if(isEmpty(array))
            return -1L;
        if(array[array.length - 1] instanceof Long)
            return (long) array[array.length - 1];
        if(array[array.length - 1] instanceof Integer)
            return (int) array[array.length - 1];
        return -1L;
    }

    public static boolean is1(Object str) {
        // The value goes through assertNull first, so the Integer 1, Long 1, Double 1.0 (printed
        // as "1") and "1" all match; is0 behaves the same way for zero.
        return "1".equals(DMUtils.assertNull(str));
    }

    public static boolean is0(Object str) {
        return "0".equals(DMUtils.assertNull(str));
    }

    public static boolean checkContains(String field, String filter) {
        // A case-insensitive substring test using the default locale. An empty filter always
        // matches, and a null field or filter throws.
        return lower(field).contains(lower(filter));
    }

    private static boolean intOp(double op1, double op2, String sOperator) {
        // Both operands are compared as doubles, so "=" is exact floating equality. An unknown
        // operator yields false.
        if ("<".equals(sOperator)) {
            return op1 < op2;
        }
        if ("<=".equals(sOperator)) {
            return op1 <= op2;
        }
        if (">".equals(sOperator)) {
            return op1 > op2;
        }
        if (">=".equals(sOperator)) {
            return op1 >= op2;
        }
        if ("=".equals(sOperator)) {
            return op1 == op2;
        }
        if ("<>".equals(sOperator) || "!=".equals(sOperator)) {
            return op1 != op2;
        }
        return false;
    }

    private static boolean calcEmptyOperator(String op, String ob1, String ob2) {
        if ("=".equals(op)) {
            // Only equality and inequality are decided, using String.equals. A null first operand
            // throws.
            return ob1.equals(ob2);
        }
        if ("<>".equals(op) || "!=".equals(op)) {
            return !ob1.equals(ob2);
        }
        // остальные операторы не интерпретируем
        return false;
    }

    private static byte[] bytes(Serializable obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The object stream is closed before toByteArray so that its buffered data and block
            // trailer are already in bos.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
                oos.flush();
            }
            return bos.toByteArray();
        } catch (Exception ex) {
            System.out.println("DMUtils.bytes: " + ex);
        }
        return null;
    }

    public static String manifestBuildVersion(String path, String orElse) {
        try {
            File webinfFolder = new File(path);
            // The path is read as a local file holding a manifest and opened through a file URL.
            // Any failure, including a missing file, yields orElse.
            try (InputStream input = webinfFolder.toURI().toURL().openStream()) {
                return manifestVersion(new Manifest(input));
            }
        } catch (Exception ex) {
            return orElse;
        }
    }

    /**
     * Builds text such as "2.1, build 345 - <date>" from the specification version, implementation
     * version and date attributes. A missing implementation version, or the literal unexpanded
     * "${build.number}", produces ", build for the tests" instead.
     */
    public static String manifestVersion(Manifest manifest) {
        try {
            if (manifest == null)
                return "error reading the version. Contact the developers";
            Attributes attr = manifest.getMainAttributes();
            String main  = attr.getValue("Specification-Version");
            String build = attr.getValue("Implementation-Version");
            String time  = attr.getValue("Implementation-Date");
            StringBuilder sb = new StringBuilder();
            if (isNotEmpty(main)) {
                sb.append(main);
                if (isNotEmpty(build) && !"${build.number}".equals(build))
                    sb.append(", build ").append(build);
                else {
                    sb.append(", build for the tests");
                }
                if (isNotEmpty(time))
                    sb.append(" - ").append(time);
            } else
                sb.append("version is not defined (contact the developers)");
            return sb.toString();
        } catch (Exception ex) {
            System.out.println("DMUtils.readManifest: " + ex);
        }
        return "";
    }

    public static Manifest manifest(Class<?> clz) {
        // Finds the URL of the class's own .class resource and removes the package path to get its
        // root. For example, "jar:file:/x.jar!/a/b/C.class" becomes "jar:file:/x.jar!", which with
        // "/META-INF/MANIFEST.MF" appended is a valid jar URL.
        String resource = "/" + clz.getName().replace(".", "/") + ".class";
        String path = DMUtils.assertNull(clz.getResource(resource));
        String realPath = path.substring(0, path.length() - resource.length());
        // In an exploded web app the root ends in WEB-INF/classes, and the manifest sits two
        // levels up. Both separator forms are 16 characters, so one length works for either.
        if (realPath.endsWith("\\WEB-INF\\classes") || realPath.endsWith("/WEB-INF/classes"))
            realPath = realPath.substring(0, realPath.length() - "/WEB-INF/classes".length());
        try (InputStream input = new URL(realPath + "/META-INF/MANIFEST.MF").openStream()) {
            return new Manifest(input);
        } catch (Exception e) {
            System.out.println("DMUtils.getManifest: " + e);
            return null;
        }
    }

    public static String urlEncode(String val) {
        try {
            // Uses form encoding, so a space becomes "+". Null yields "".
            return val == null ? "" : URLEncoder.encode(val, "UTF-8");
        } catch (Exception ex) {
            System.out.println("DMUtils.urlEncode: " + ex);
            return "";
        }
    }

    /**
     * Gathers every file under folder, writes the archive, and deletes folder only when writing
     * reported success. A failed delete is only logged.
     */
    public static void zipFolder(String folder, String zipName) {
        File dir = new File(folder);
        List<File> files = new ArrayList<>();
        allFiles(dir, files);
        if (!writeZip(dir, files, zipName))
            return;
        try {
            delDir(new File(folder));
        } catch (Exception ex) {
            System.out.println("DMUtils.zipFolder: " + ex);
        }
    }

    private static void allFiles(File dir, List<File> fileList) {
        // listFiles returns null for a non-directory or an I/O error, and that case is skipped.
        // Directories are added to the list as well as descended into.
        File[] files = dir.listFiles();
        if (files != null) {
            StreamDM.cycleDM(files, file -> {
                fileList.add(file);
                if (file.isDirectory()) {
                    allFiles(file, fileList);
                }
            });
        }
    }

    private static boolean writeZip(File dir, List<File> files, String zipName) {
        try (FileOutputStream fos = new FileOutputStream(zipName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // The +1 also removes the separator after the base path, so entry names come out
            // relative, such as "sub/a.txt".
            int dirLength = dir.getCanonicalPath().length() + 1;
            // Directories are kept out of the archive, so only files become entries and empty
            // folders are not stored.
            StreamDM.streamDM(files).withAll(
                    file -> !file.isDirectory(),
                    file -> addToZip(dirLength, file, zos));
        } catch (Exception ex) {
            // An exception from addToZip that reaches this catch makes the method return false,
            // and zipFolder then keeps the source folder.
            System.out.println("DMUtils.writeZip: " + ex);
            return false;
        }
        return true;
    }

    private static void addToZip(int dirLength, File file, ZipOutputStream zos) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // we want the zipEntry's path to be a relative path that is
            // relative
            // to
            // the directory being zipped, so chop off the rest of the path
            String zipFilePath = file.getCanonicalPath().substring(dirLength);
            ZipEntry zipEntry = new ZipEntry(zipFilePath);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
        } catch (Exception ex) {
            // Checked exceptions are wrapped as unchecked so they can leave the lambda that calls
            // this method.
            throw new IllegalStateException("DMUtils.addToZip: " + ex, ex);
        }
    }

    public static void delDir(File fd) throws Exception {
        // Deletes recursively. A missing path makes the tree walk throw.
        deletePath(Paths.get(fd.getPath()));
    }

    private static void deletePath(Path path) throws Exception {
        // Files are removed as they are visited, and each directory only in postVisitDirectory,
        // after its contents are gone, because Files.delete refuses a non-empty directory.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }

        });
    }

    // Разархивирование Zip-архива в указанную папку

    public static boolean zipExtract(File zipfile, File outdir) {
        // Entry names are decoded with the ZipInputStream default of UTF-8.
        return zipExtract(zipfile, outdir, false);
    }

    public static boolean zipExtract(File zipfile, File outdir, boolean isCP866) {
        // CP866 is used to decode entry names only when the flag is set. On the first entry that
        // escapes outdir, a parent folder that cannot be created, or an IOException, the method
        // returns false and leaves the entries already extracted on disk.
        try (ZipInputStream zin = isCP866 ? new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile), 4096), Charset.forName("CP866")) : new ZipInputStream(new FileInputStream(zipfile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // элементы, выходящие за пределы outdir, не распаковываем
                if (!insideDir(outdir, name))
                    return false;
                if (entry.isDirectory()) {
                    // The result of creating a directory entry is ignored, unlike the
                    // parent-folder check for files below.
                    mkdirs(outdir, name);
                    continue;
                }
                String dir = dirpart(name);
                // Archives may omit directory entries, so each file's parent path is created
                // before writing.
                if (dir != null) {
                    if (!mkdirs(outdir, dir))
                        return false;
                }
                extractFile(zin, outdir, name);
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    private static boolean insideDir(File outdir, String name) throws IOException {
        // Canonical paths resolve "..", so "../x" lands outside base. Adding the separator stops a
        // sibling such as "/out2" from passing as inside "/out".
        String base = outdir.getCanonicalPath();
        String target = new File(outdir, name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private static void extractFile(ZipInputStream in, File outdir, String name) throws IOException {
        byte[] buffer = new byte[4096];
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outdir, name)))) {
            int count;
            // read returns -1 at the end of the current entry, so only that entry is copied. An
            // existing file at the target is overwritten.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static boolean mkdirs(File outdir, String path) {
        File d = new File(outdir, path);
        // Success means the path exists, so an existing plain file with that name also counts.
        return d.exists() || d.mkdirs();
    }

    private static String dirpart(String name) {
        // Prefers the last "/" and falls back to "\". "a/b/c.txt" gives "a/b", and "c.txt" gives
        // null.
        int s = name.lastIndexOf("/");
        if (s == -1) {
            s = name.lastIndexOf("\\");
        }
        return s == -1 ? null : name.substring(0, s);
    }
    // -------------- Zip-архив

    public static String toBase64(byte[] bytes) {
        // Standard Base64 alphabet with padding. Null or empty input yields "".
        if (isEmpty(bytes))
            return "";
        try {
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception ex) {
            return "";
        }
    }

    public static byte[] fromBase64(String str) {
        // Null stays null, and invalid characters give null. "" decodes to an empty array.
        if (str == null)
            return null;
        try {
            return Base64.getDecoder().decode(str);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads until end of stream and closes both streams in finally, so the caller's stream is
     * closed even on success. Returns null on a read error.
     */
    public static byte[] read(InputStream is) {
        ByteArrayOutputStream os = null;
        try {
            byte[] buffer = new byte[4096];
            os = new ByteArrayOutputStream();
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return os.toByteArray();
        } catch (Exception ex) {
            System.out.println("DMUtils.read: " + ex);
            os = null;
            return null;
        } finally {
            streamClose(os);
            streamClose(is);
        }
    }

    /**
     * Arguments that are neither stream type, including null, are ignored. A close error is only
     * logged.
     */
    private static void streamClose(Object stream) {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (IOException e) {
            System.out.println("DMUtils.streamClose: " + e);
        }
    }

    public static String unzipToStr(byte[] bytes) {
        // If unzip fails it returns null, which toStr also maps to "".
        return isEmpty(bytes) ? "" : toStr(unzip(bytes));
    }

    public static byte[] unzip(byte[] bytes) {
        if (isEmpty(bytes))
            return bytes;
        // The input length doubles as the decompressor's buffer size. Input that is not gzip data
        // yields null.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes), bytes.length); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] tempBytes = new byte[8192];
            int read;
            while ((read = gis.read(tempBytes, 0, tempBytes.length)) != -1) {
                baos.write(tempBytes, 0, read);
            }
            return baos.toByteArray();
        } catch (Exception ex) {
            System.out.println("DMUtils.unzip: " + ex);
            return null;
        }
    }

    public static byte[] zip(String str) {
        // The text is encoded as UTF-8 first, and a null string ends as null.
        return zip(toBytes(str));
    }

    /**
     * Null or empty input is returned unchanged.
     */
    public static byte[] zip(byte[] bytes) {
        if (isEmpty(bytes))
            return bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the gzip stream writes the trailer, which must happen before toByteArray.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            return out.toByteArray();
        } catch (Exception ex) {
            System.out.println("DMUtils.zip: " + ex);
        }
        return null;
    }


    public static Document xmlDoc(String xml) {
        try {
            // The text is passed as UTF-8 bytes. A parse error or null input yields null.
            return xmlBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a new factory on each call. If the parser does not support one of the features,
     * setFeature throws and the exception reaches the caller. The factory is left at its default
     * of not namespace-aware.
     */
    public static DocumentBuilder xmlBuilder() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // внешние сущности и DTD не загружаем
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docFactory.setXIncludeAware(false);
        return docFactory.newDocumentBuilder();
    }

    public static String trimZeros(String number) {
        // Trims only when a separator is present, removing trailing zeros and then a bare
        // separator. "2.500" gives "2.5", "10.0" gives "10", and "100" is left as is. When both
        // separators occur, only the dot rule applies, so "1,000.50" gives "1,000.5".
        if (number.contains(".")) {
            return number.replaceAll("\\.?0*$", "");
        }
        if (number.contains(",")) {
            return number.replaceAll("\\,?0*$", "");
        }
        return number;
    }

    public static String formatInt00(int ival) {
        // Pads to three digits: 7 gives "007", 42 gives "042", and 123 or more is unchanged.
        if (ival >= 100)
            return Integer.toString(ival);
        return (ival < 10) ? "00" + ival : "0" + ival;
    }


    public static String md5Base64(byte[] data) {
        try {
            // The 16-byte digest becomes a 24-character Base64 string. Any failure yields "".
            return DMUtils.toBase64(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception ex) {
            return "";
        }
    }

    public static byte[] md5Pwd(String data) {
        // UTF-16LE encodes each character as two bytes, so this digest differs from one over the
        // UTF-8 bytes of the same text.
        return md5(data, "UTF-16LE");
    }

    public static byte[] md5(String data, String charset) {
        // Null or empty text gives an empty array, and an unknown charset name gives null.
        if (isEmpty(data))
            return new byte[0];
        try {
            return MessageDigest.getInstance("MD5").digest(data.getBytes(charset));
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean checkRight(long rights, long rightFlag) {
        // Any negative rights value grants every flag. Otherwise every bit of the flag must be
        // set: rights 0b110 passes flag 0b010 but fails 0b011, and flag 0 always passes.
        return rights < 0 || (rights & rightFlag) == rightFlag;
    }

    public static void writeFileBinary(File file,  byte[] data) throws Exception {
        // With null data the file is neither created nor changed. Otherwise its contents are
        // replaced.
        if (data != null ) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        }
    }

    /**
     * Starts a new thread on each call with no pool and returns at once. An exception from cmd
     * goes to that thread's uncaught-exception handler, not to the caller.
     */
    public static void thread(Runnable cmd) {
        class WorkThread extends Thread {

            @Override
            public void run() {
                cmd.run();
            }

        }
        new WorkThread().start();
    }

}
