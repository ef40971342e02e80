import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in each language, read from UTF-8 resources named after the table. The table
 * file lists the languages, one "name=loading message" line each, in menu order; the texts of
 * language i are "key=text" lines in the table file's name followed by i. MainCanvas builds the
 * one instance; every member is static.
 */
public final class Strings {
    private static final Vector names = new Vector();
    private static final Vector loadingTexts = new Vector();
    private static final Hashtable texts = new Hashtable();
    private static String table;
    private static String current;

    /**
     * Loads the language list and the first language's texts, so labels can be read before any
     * language is chosen. No language counts as chosen until setLanguage.
     */
    public Strings(String name) {
        table = "/" + name;
        names.removeAllElements();
        loadingTexts.removeAllElements();
        read(table, names, loadingTexts);
        load(0);
    }

    public static int languageCount() {
        return names.size();
    }

    public static Vector languages() {
        return names;
    }

    public static void setLanguage(String name) {
        load(names.indexOf(name));
        current = name;
    }

    public static String currentLanguage() {
        return current;
    }

    public static String lookup(String key) {
        return (String) texts.get(key);
    }

    public static String loadingText(int index) {
        return (String) loadingTexts.elementAt(index);
    }

    private static void load(int index) {
        Vector keys = new Vector();
        Vector values = new Vector();
        read(table + index, keys, values);
        texts.clear();
        for (int i = 0; i < keys.size(); i++) {
            texts.put(keys.elementAt(i), values.elementAt(i));
        }
    }

    /**
     * Adds each "key=value" line of the resource to keys and values. Lines without "=" are
     * skipped; a missing resource adds nothing.
     */
    private static void read(String path, Vector keys, Vector values) {
        String content;
        try {
            InputStream in = Strings.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            content = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return;
        }
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end < 0) {
                end = content.length();
            }
            String line = content.substring(start, end);
            int equals = line.indexOf('=');
            if (equals > 0) {
                keys.addElement(line.substring(0, equals).trim());
                values.addElement(line.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }
}
