/*
 * Rebinds keypad escape sequences in a JLine reader's main, emacs and vi key maps so keypad
 * digits, symbols and Enter act like their main-keyboard keys.
 */
package io.papermc.pearl.console;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.LineReader;
import org.jline.reader.Macro;
import org.jline.reader.Reference;

/// Keypad key bindings for JLine readers.
public final class ConsoleKeys {

    /**
     * Escape-O prefix that every keypad sequence bound below starts with.
     */
    private static final String KEYPAD = "\033O";
    /**
     * Indexed by offset from 'j': index 0 binds ESC O j to '*', and index 5 binds ESC O o to '/'.
     */
    private static final String KEYPAD_SYMBOLS = "*++-./";

    private ConsoleKeys() {
    }

    /// Binds keypad keys to insert their characters instead of escape sequences, and keypad Enter to accept the line.
    public static void bindKeypad(final LineReader reader) {
        final Map<String, KeyMap<Binding>> keyMaps = reader.getKeyMaps();
        // Identity set, so a key map registered under several names is bound only once.
        final Set<KeyMap<Binding>> targets = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final String name : List.of(LineReader.MAIN, LineReader.EMACS, LineReader.VIINS, LineReader.VICMD)) {
            final KeyMap<Binding> keys = keyMaps.get(name);
            if (keys != null) {
                targets.add(keys);
            }
        }
        for (final KeyMap<Binding> keys : targets) {
            for (int digit = 0; digit <= 9; digit++) {
                keys.bind(new Macro(Integer.toString(digit)), KEYPAD + (char) ('p' + digit));
            }
            for (int i = 0; i < KEYPAD_SYMBOLS.length(); i++) {
                keys.bind(new Macro(String.valueOf(KEYPAD_SYMBOLS.charAt(i))), KEYPAD + (char) ('j' + i));
            }
            keys.bind(new Macro("="), KEYPAD + "X");
            // Keypad Enter runs the accept-line widget instead of inserting text.
            keys.bind(new Reference(LineReader.ACCEPT_LINE), KEYPAD + "M");
        }
    }
}
