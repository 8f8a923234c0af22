/*
 * Checks the language files and the stored language choice. The first test requires English and
 * German to define the same keys. It gathers every key the main sources pass to Strings as a
 * literal, adds the deduction-kind keys and the Themes setting names, and treats as missing any
 * key that Strings.get returns unchanged. The second test picks German through the settings, reads
 * the stored choice from its record store, and checks that reset removes that store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

public class StringsTest {

    /** Deduction kinds that SudokuBoard.solve, KakuroSolver, HintChecker and the checks report. */
    static final int[] KINDS = {10, 11, -7, -8, -9, -12, -6, -1, -2, -3, -4, -5, 1, 99};

    /**
     * Reads key=value lines, skipping comment lines and lines without '=' or starting with it. The
     * key is trimmed and the value is not: "back = Back" gives key "back" and value " Back".
     */
    static Map<String, String> texts(String code) throws Exception {
        Map<String, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/resources/lang/" + code + ".txt"),
                StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (!line.trim().startsWith("#") && equals > 0) {
                texts.put(line.substring(0, equals).trim(), line.substring(equals + 1));
            }
        }
        return texts;
    }

    @Test
    public void bothLanguagesHoldEveryKeyTheCodeAsksFor() throws Exception {
        assertEquals(texts("en").keySet(), texts("de").keySet());
        TreeSet<String> keys = new TreeSet<>();
        Pattern call = Pattern.compile("Strings\\.(get|message|getArray)\\(");
        // Group 2 catches a '+' after the literal. Such a literal is only the start of a built
        // key, like "[]kind" + kind, so it is skipped and those keys are added by hand below.
        Pattern literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(\\s*\\+)?");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Matcher m = call.matcher(code);
                while (m.find()) {
                    int end = m.end();
                    // Counts parentheses from depth 1 after the call's opening one. The loop stops
                    // one past the matching ')', so end - 1 marks the end of the argument text.
                    for (int depth = 1; depth > 0; end++) {
                        depth += code.charAt(end) == '(' ? 1 : code.charAt(end) == ')' ? -1 : 0;
                    }
                    Matcher l = literal.matcher(code.substring(m.end(), end - 1));
                    while (l.find()) {
                        if (l.group(2) == null) {
                            keys.add(l.group(1));
                        }
                    }
                }
            }
        }
        for (int kind : KINDS) {
            keys.add("[]kind" + kind);
        }
        for (Setting s : Themes.getBoardStyles()) {
            keys.add(s.name);
        }
        for (Setting s : Themes.getBackgroundStyles()) {
            keys.add(s.name);
        }
        TreeSet<String> missing = new TreeSet<>();
        for (String key : keys) {
            // Strings.get hands back the key itself when no text exists for it, which is what
            // marks a key as missing.
            if (Strings.get(key).equals(key)) {
                missing.add(key);
            }
        }
        // The set is compared as a string, so a failure lists the missing keys.
        assertEquals("[]", missing.toString());
    }

    @Test
    public void deutschIsStoredAndResetForgetsIt() throws Exception {
        KakuroMidlet midlet = MidletHarness.start();
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 6);
        PrefsScreen prefs = MidletHarness.waitFor(midlet, PrefsScreen.class);
        // The English Back label is taken now, because the settings list must be left before the
        // new language is shown.
        String back = Strings.get("back");
        MidletHarness.choose(midlet, prefs, 3);
        List languages = (List) MidletHarness.current(midlet);
        MidletHarness.choose(midlet, languages, Arrays.asList(Strings.languageNames()).indexOf("Deutsch"));
        RecordStore store = RecordStore.openRecordStore("PREF_LANG", false);
        // The choice is stored as the language code in record 1 of PREF_LANG.
        assertEquals("de", new String(store.getRecord(1)));
        store.closeRecordStore();
        MidletHarness.fire(midlet, MidletHarness.waitFor(midlet, PrefsScreen.class), back);
        assertEquals(texts("de").get("gameLib"), MidletHarness.waitFor(midlet, MainMenu.class).getString(1));
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 6);
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, PrefsScreen.class), 4);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores may return null when there is no store at all, which also counts as
        // PREF_LANG being gone.
        assertFalse(stores != null && Arrays.asList(stores).contains("PREF_LANG"));
    }
}
