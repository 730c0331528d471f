/*
 * Opens a JLine system terminal with a prompting reader, or returns null so the caller falls back
 * to plain input, then loops reading lines into the consumer. Output is drawn above the live
 * prompt until the volatile stopping flag is set; after that the prompt is cleared and text goes
 * straight to the terminal.
 */
package io.papermc.pearl.console;

import java.io.IOError;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Backend that owns a JLine terminal, prompting reader, line cleanup, and output coordination.
final class TerminalBackend implements ConsoleBackend {

    private final Terminal terminal;
    private final LineReader reader;
    private final String prompt;
    private final Consumer<String> onInterrupt;
    private final Runnable onEndOfFile;
    private volatile boolean stopping;

    private TerminalBackend(
            final Terminal terminal,
            final LineReader reader,
            final String prompt,
            final Consumer<String> onInterrupt,
            final Runnable onEndOfFile) {
        this.terminal = terminal;
        this.reader = reader;
        this.prompt = prompt;
        this.onInterrupt = onInterrupt;
        this.onEndOfFile = onEndOfFile;
    }

    static @Nullable TerminalBackend open(
            final boolean forced,
            final Function<LineReaderBuilder, LineReader> readerFactory,
            final String prompt,
            final Consumer<String> onInterrupt,
            final Runnable onEndOfFile,
            final Logger logger) {
        // Only an unset property is changed, so a value passed on the command line still wins.
        if (System.getProperty(TerminalBuilder.PROP_SOFTWARE_SIGNALS) == null) {
            // Applications own their signal handlers.
            System.setProperty(TerminalBuilder.PROP_SOFTWARE_SIGNALS, "false");
        }
        final Terminal terminal;
        try {
            terminal = TerminalBuilder.builder()
                    .system(true)
                    .dumb(forced)
                    .build();
        } catch (final IllegalStateException e) {
            logger.info("No terminal; using plain console input and output");
            return null;
        } catch (final IOException e) {
            logger.error("Failed to open the terminal; using plain console input and output", e);
            return null;
        }
        // Automatic mode rejects dumb terminals and closes this one before returning null, so
        // plain input takes over.
        if (!forced && isDumb(terminal)) {
            logger.info("Dumb terminal; using plain console input and output");
            try {
                terminal.close();
            } catch (final IOException e) {
                logger.warn("Failed to close the dumb terminal", e);
            }
            return null;
        }
        final LineReader reader = readerFactory.apply(LineReaderBuilder.builder().terminal(terminal));
        // A reader from another builder would sit on a different terminal, so clearing and
        // printing above it would miss; build fails instead.
        if (reader.getTerminal() != terminal) {
            throw new IllegalStateException("ReaderFactory must build the reader from the builder it is given");
        }
        return new TerminalBackend(terminal, reader, prompt, onInterrupt, onEndOfFile);
    }

    private static boolean isDumb(final Terminal terminal) {
        return Terminal.TYPE_DUMB.equals(terminal.getType()) || Terminal.TYPE_DUMB_COLOR.equals(terminal.getType());
    }

    @Override
    public void read(final Consumer<String> lines) {
        // stopping is checked only after readLine returns, so setting it does not end a read that
        // is still waiting.
        while (!this.stopping) {
            final @Nullable String line;
            try {
                line = this.reader.readLine(this.prompt);
            } catch (final UserInterruptException e) {
                // The partial line is handed over and the loop prompts again; an interrupt never
                // ends reading by itself.
                this.onInterrupt.accept(e.getPartialLine());
                continue;
            } catch (final EndOfFileException e) {
                // End of file also continues the loop, so only stopping ends it.
                this.onEndOfFile.run();
                continue;
            } catch (final RuntimeException | IOError e) {
                // Once stopping is set, a reader failure ends the loop quietly; before that, it
                // propagates out of run.
                if (this.stopping) {
                    return;
                }
                throw e;
            }
            if (!this.stopping) {
                lines.accept(line);
            }
        }
    }

    @Override
    public void printLines(final String text) {
        // Printing above would redraw the prompt, so after stopping the prompt is cleared and text
        // is written below it.
        if (this.stopping) {
            this.erasePrompt();
            this.terminal.writer().print(ConsoleText.withNewline(text));
            this.terminal.flush();
        } else {
            this.printAbove(text);
        }
    }

    @Override
    public void stopping() {
        this.stopping = true;
        this.erasePrompt();
    }

    /**
     * The widget can still fail if reading ends between this check and the call.
     */
    private void erasePrompt() {
        if (!this.reader.isReading()) {
            return;
        }
        try {
            this.reader.callWidget(LineReader.CLEAR);
            this.terminal.flush();
        } catch (final IllegalStateException ignored) {
            // The reader is no longer reading; nothing to erase.
        }
    }

    private void printAbove(final String text) {
        this.terminal.beginSynchronizedUpdate();
        try {
            this.reader.printAbove(text);
        } finally {
            this.terminal.endSynchronizedUpdate();
            this.terminal.flush();
        }
    }
}
