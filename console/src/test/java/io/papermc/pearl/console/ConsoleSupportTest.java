/*
 * Checks the helpers beside the console: keypad bindings, line endings and terminal shutdown.
 */
package io.papermc.pearl.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.LineReader;
import org.jline.reader.Macro;
import org.jline.reader.Reference;
import org.jline.utils.ShutdownHooks;
import org.junit.jupiter.api.Test;

/**
 * Calls the console helpers directly, without building a console around them.
 */
class ConsoleSupportTest {

    @Test
    void bindKeypadMakesKeypadKeysTypeTheirCharacters() throws IOException {
        // A reader on its own null-stream terminal, so binding keys touches no real terminal.
        final LineReader reader = PearlConsoleTest.streamReader();

        ConsoleKeys.bindKeypad(reader);

        // The bindings are read back from the MAIN keymap: each keypad sequence checked here is
        // bound to a Macro that types its character, while one is bound to a Reference that runs
        // the accept-line widget, so that key submits the line.
        final KeyMap<Binding> main = reader.getKeyMaps().get(LineReader.MAIN);
        assertEquals(new Macro("0"), main.getBound("\033Op"));
        assertEquals(new Macro("*"), main.getBound("\033Oj"));
        assertEquals(new Macro("="), main.getBound("\033OX"));
        assertEquals(new Reference(LineReader.ACCEPT_LINE), main.getBound("\033OM"));
    }

    @Test
    void withNewlineEndsTheTextOnce() {
        // Text with no line end gets the platform separator, while text already ending in "\n" is
        // left as it is, even when an SGR reset in short or zero form follows.
        assertEquals("ok" + System.lineSeparator(), ConsoleText.withNewline("ok"));
        assertEquals("ok\n", ConsoleText.withNewline("ok\n"));
        assertEquals("ok\n\033[m", ConsoleText.withNewline("ok\n\033[m"));
        assertEquals("ok\n\033[0m", ConsoleText.withNewline("ok\n\033[0m"));
    }

    @Test
    void restoreRunsShutdownTasksOnlyOnce() {
        final AtomicInteger runs = new AtomicInteger();

        ShutdownHooks.add(runs::incrementAndGet);
        TerminalShutdown.restore();
        ShutdownHooks.add(runs::incrementAndGet);
        TerminalShutdown.restore();

        // The first restore runs the hook added before it, but the second restore does not run the
        // hook added after the first, so the count stays at 1.
        assertEquals(1, runs.get());
    }
}
