/*
 * Runs consoles built as a program builds them: plain input from a replaced System.in, and the
 * choice between terminal and plain backends.
 */
package io.papermc.pearl.console;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Builds consoles through the public builder with a recording logger and command handler, so each
 * test checks what was handled and logged through the fields below.
 */
class PearlConsoleTest {

    /**
     * Each message, prefixed by the name of the logger method that took it, such as "error" or
     * "warn".
     */
    private final List<String> logged = new ArrayList<>();
    /**
     * Every line the command handler received, in order, including lines whose command threw.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Set only by the plain backend's input-end callback, so it stays false when reading stops for
     * any other reason.
     */
    private final AtomicBoolean inputEnded = new AtomicBoolean();
    /**
     * Assigned in runPlain, so the "stop" command can call stopping on the console that is
     * reading.
     */
    private PearlConsole console;

    @Test
    void plainConsoleHandsEachLineOnAndLogsFailingCommands() {
        // The "fail" line throws inside the handler; the console logs it at error level and goes
        // on to "two", and the end of the input then sets inputEnded.
        this.runPlain("one\nfail\ntwo\n");

        assertEquals(List.of("one", "fail", "two"), this.handled);
        assertEquals(List.of("error Failed to run console command: fail"), this.logged);
        assertTrue(this.inputEnded.get());
    }

    @Test
    void stoppingFromACommandEndsReading() {
        // "stop" calls stopping, so the loop ends before it reads "never" or reaches the end of
        // input, which leaves inputEnded false.
        this.runPlain("one\nstop\nnever\n");

        assertEquals(List.of("one", "stop"), this.handled);
        assertFalse(this.inputEnded.get());
    }

    @Test
    void modeOrTerminalJlinePropertyChoosesTheBackend() throws IOException {
        final LineReader other = streamReader();
        // Building the terminal backend with this reader throws IllegalStateException while plain
        // mode builds, so whether build throws shows which backend was chosen.
        final PearlConsole.Builder chosen = this.builder().terminal(terminal -> terminal.reader(ignored -> other));

        assertThrows(IllegalStateException.class, () -> chosen.mode(ConsoleMode.TERMINAL).build());
        assertDoesNotThrow(() -> chosen.mode(ConsoleMode.PLAIN).build());
        // With no mode set, the terminal.jline property picks the backend: "true" acts as
        // TERMINAL, "false" as PLAIN, and any other value is logged as a warning and does not pick
        // the terminal backend.
        final PearlConsole.Builder automatic = this.builder().terminal(terminal -> terminal.reader(ignored -> other));
        try {
            System.setProperty("terminal.jline", "true");
            assertThrows(IllegalStateException.class, automatic::build);
            System.setProperty("terminal.jline", "false");
            assertDoesNotThrow(automatic::build);
            System.setProperty("terminal.jline", "yes");
            assertDoesNotThrow(automatic::build);
            assertTrue(this.logged.contains("warn Ignoring invalid terminal.jline=yes (expected true or false)"), this.logged::toString);
        } finally {
            // Cleared in finally so the property cannot reach later tests in the same JVM.
            System.clearProperty("terminal.jline");
        }
    }

    @Test
    void buildNeedsALoggerAndACommandHandler() {
        // Each builder lacks either the command handler or the logger, and build rejects both
        // cases with NullPointerException.
        assertThrows(NullPointerException.class, () -> PearlConsole.builder().commands(this.handled::add).build());
        assertThrows(NullPointerException.class, () -> PearlConsole.builder().logger(this.logger()).build());
    }

    /// A reader on a terminal of its own, not on the one that the console opens.
    static LineReader streamReader() throws IOException {
        // system(false) with null streams gives a terminal apart from the process console, with
        // empty input and discarded output.
        return LineReaderBuilder.builder()
                .terminal(TerminalBuilder.builder()
                        .system(false)
                        .streams(InputStream.nullInputStream(), OutputStream.nullOutputStream())
                        .build())
                .build();
    }

    private void runPlain(final String input) {
        // Plain mode reads System.in, so the input must be swapped in before the console is built
        // and run.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        this.console = this.builder()
                .mode(ConsoleMode.PLAIN)
                .plain(plain -> plain.onInputEnd(() -> this.inputEnded.set(true)))
                .build();
        // run blocks on this thread until the input ends or a command calls stopping.
        this.console.run();
    }

    private PearlConsole.Builder builder() {
        return PearlConsole.builder()
                .logger(this.logger())
                .commands(line -> {
                    this.handled.add(line);
                    // "fail" throws a checked Exception, which the handler type allows; "stop"
                    // reaches the console through the field, so it works only once runPlain has
                    // assigned it.
                    switch (line) {
                        case "fail" -> throw new Exception("failed");
                        case "stop" -> this.console.stopping();
                        default -> {
                        }
                    }
                });
    }

    /// A logger that records each message, after its level, in [#logged].
    private Logger logger() {
        // A dynamic proxy implements the whole Logger interface: level checks such as
        // isInfoEnabled return true, so nothing is filtered, and only logging calls whose first
        // argument is a format string are recorded.
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            if (method.getReturnType() == boolean.class) {
                return true;
            }
            // The remaining arguments fill the placeholders as SLF4J formats them; calls whose
            // first argument is not a String record nothing.
            if (args != null && args[0] instanceof String format) {
                final Object[] arguments = Arrays.copyOfRange(args, 1, args.length);
                this.logged.add(method.getName() + " " + MessageFormatter.arrayFormat(format, arguments).getMessage());
            }
            // The logging methods return void, so null serves as their result.
            return null;
        });
    }
}
