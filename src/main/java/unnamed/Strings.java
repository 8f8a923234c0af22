package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The texts of the user interface, one UTF-8 resource a language: /lang/en.txt and /lang/de.txt.
 * Each line is key=value, everything after the first '=' being the text (spaces included); "\n"
 * in a text stands for a line break; blank lines and lines starting with '#' are skipped. A key
 * starting with "[]" may stand on several lines, each adding one entry to a list.
 * Texts are read when a screen is built, so screens created after setLanguage use the new one.
 */
public final class Strings {

    /**
     * NAMES and CODES are parallel: the same index gives a language's name and its resource code.
     */
    private static final String[] NAMES = {"English", "Deutsch"};
    private static final String[] CODES = {"en", "de"};
    /**
     * The name of the record store that keeps the chosen code in its record 1.
     */
    private static final String STORE = "PREF_LANG";

    /** Plain keys map to String, list keys to String[]; null until the first use. */
    private static Hashtable texts;

    private Strings() {
    }

    /**
     * A missing key comes back as itself, so a forgotten text shows up on screen instead of
     * failing.
     */
    public static String get(String key) {
        // A list key read as plain text comes back with its entries joined by line breaks.
        Object value = texts().get(key);
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof String[]) {
            return join((String[]) value);
        }
        return key;
    }

    public static String message(String key) {
        return get(key);
    }

    /**
     * This never returns null. A plain text becomes a one-element array, and a missing key gives
     * an array holding only the key.
     */
    public static String[] getArray(String key) {
        Object value = texts().get(key);
        if (value instanceof String[]) {
            return (String[]) value;
        } else if (value instanceof String) {
            return new String[] {(String) value};
        }
        return new String[] {key};
    }

    public static String[] languageNames() {
        // The array itself is returned, so a caller writing into it changes the names for
        // everyone.
        return NAMES;
    }

    /**
     * Takes a name from languageNames(); null forgets the choice and goes back to the phone's
     * language.
     */
    public static synchronized void setLanguage(String name) {
        if (name == null) {
            Storage.deleteStore(STORE);
            texts = load(defaultCode());
            return;
        }
        // A name not in NAMES changes neither the texts nor the stored choice.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                // The new table is in use before it is stored, so a failed write still switches
                // the language until the next start.
                texts = load(CODES[i]);
                storeCode(CODES[i]);
                return;
            }
        }
    }

    /**
     * Synchronized because the generator thread reads texts too, possibly before the UI does.
     */
    private static synchronized Hashtable texts() {
        // A stored choice wins over the phone's locale, and the table is loaded only once.
        if (texts == null) {
            String code = storedCode();
            texts = load(code != null ? code : defaultCode());
        }
        return texts;
    }

    private static String defaultCode() {
        String locale = System.getProperty("microedition.locale");
        // Examples: "de-DE" and "de" give German. Any other locale, or none, gives English.
        if (locale != null && locale.startsWith("de")) {
            return "de";
        }
        return "en";
    }

    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(lines[i]);
        }
        return text.toString();
    }

    /**
     * A resource that is missing or unreadable leaves the table empty or partial, and every
     * missing text then shows its key.
     */
    private static Hashtable load(String code) {
        Hashtable table = new Hashtable();
        InputStream in = Strings.class.getResourceAsStream("/lang/" + code + ".txt");
        if (in == null) {
            return table;
        }
        StringBuffer content = new StringBuffer();
        try {
            // An unsupported encoding is an IOException as well, and it lands in the catch below.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[512];
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                content.append(buffer, 0, count);
            }
        } catch (IOException e) {
            // keep what was read
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        Hashtable lists = new Hashtable();
        int start = 0;
        String all = content.toString();
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            // The last line may lack a '\n'. It still gets parsed.
            if (end < 0) {
                end = all.length();
            }
            parseLine(all.substring(start, end), table, lists);
            start = end + 1;
        }
        // Lists are turned into arrays only after every line is read. Entries of one key may be
        // spread over the file, and they keep the order in which they appear.
        for (Enumeration keys = lists.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Vector entries = (Vector) lists.get(key);
            String[] array = new String[entries.size()];
            entries.copyInto(array);
            table.put(key, array);
        }
        return table;
    }

    private static void parseLine(String line, Hashtable table, Hashtable lists) {
        String trimmed = line.trim();
        // The '=' is searched on the untrimmed line. The key is trimmed but the value is not.
        int equals = line.indexOf('=');
        if (trimmed.length() == 0 || trimmed.startsWith("#") || equals < 0) {
            return;
        }
        String key = line.substring(0, equals).trim();
        String value = unescape(line.substring(equals + 1));
        if (key.startsWith("[]")) {
            Vector entries = (Vector) lists.get(key);
            if (entries == null) {
                entries = new Vector();
                lists.put(key, entries);
            }
            entries.addElement(value);
        } else {
            // If a plain key appears twice, the later line wins.
            table.put(key, value);
        }
    }

    private static String unescape(String value) {
        // Only a backslash followed by n is replaced. Example: the characters a\nb become "a", a
        // line break and "b". Other backslashes stay.
        int at = value.indexOf("\\n");
        if (at < 0) {
            return value;
        }
        StringBuffer text = new StringBuffer();
        int from = 0;
        while (at >= 0) {
            text.append(value.substring(from, at)).append('\n');
            from = at + 2;
            at = value.indexOf("\\n", from);
        }
        text.append(value.substring(from));
        return text.toString();
    }

    /**
     * Returns null when nothing (or nothing known) is stored, so the caller falls back to the
     * default.
     */
    private static String storedCode() {
        RecordStore store = null;
        try {
            // With false a missing store throws instead of being created, which ends in the catch
            // and a null result.
            store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            if (data != null) {
                String code = new String(data);
                // A code that is not in CODES is ignored, as if nothing were stored.
                for (int i = 0; i < CODES.length; i++) {
                    if (CODES[i].equals(code)) {
                        return code;
                    }
                }
            }
        } catch (Exception e) {
            // no language chosen yet, or no record store at hand
        } finally {
            // This runs on the early return too, so the store is always closed.
            close(store);
        }
        return null;
    }

    /**
     * A failed write only means the choice is not remembered at the next start.
     */
    private static void storeCode(String code) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            byte[] data = code.getBytes();
            // A new store has no records, so addRecord creates record 1, which later calls
            // overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.err.println("language not stored: " + e);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // the record is written or read already
            }
        }
    }
}
