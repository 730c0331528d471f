/*
 * Builds a console from caller settings and picks a terminal or plain backend once, at build time.
 * After that it routes every input line to the caller's handler and every output call to that
 * backend. The builder takes the mode from an explicit choice or from the terminal.jline property.
 * It tries the terminal backend unless plain is chosen, and uses plain input when no terminal
 * backend comes back. run blocks in the backend's read loop, while printLines and stopping may be
 * called from other threads and are serialized on the console instance.
 */
package io.papermc.pearl.console;

import java.util.Objects;
import java.util.function.Consumer;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// A console that reads commands and prints output through the backend it opens.
///
/// Use [#builder()] to configure logging, command dispatch, console mode selection, and backend-specific settings.
/// Output must go through [#printLines], and shutdown must call [#stopping].
public final class PearlConsole {

    /**
     * Receives the error and the input of any command that throws.
     */
    private final Logger logger;
    private final CommandHandler commands;
    /**
     * Chosen once in build and never replaced; all input and output go through it.
     */
    private final ConsoleBackend backend;

    private PearlConsole(final Logger logger, final CommandHandler commands, final ConsoleBackend backend) {
        this.logger = logger;
        this.commands = commands;
        this.backend = backend;
    }

    public static Builder builder() {
        return new Builder();
    }

    /// Reads commands until the console input ends. Run this on a blocking thread.
    public void run() {
        // Blocks until the backend's read loop returns; each line is handed to runCommand on this
        // same thread, so commands run one after another.
        this.backend.read(this::runCommand);
    }

    /// Prints complete text above any active input.
    ///
    /// @param text the text to print
    public synchronized void printLines(final String text) {
        // Shares the instance lock with stopping, so a print never overlaps the backend switching
        // to its stopping state.
        this.backend.printLines(text);
    }

    /// Prepares the console for shutdown and erases pending input.
    public synchronized void stopping() {
        this.backend.stopping();
    }

    private void runCommand(final String line) {
        // Catching here keeps one failing command from ending the read loop; only Exception
        // subclasses are caught, so an Error still propagates out of run.
        try {
            this.commands.handle(line);
        } catch (final Exception e) {
            // The line is logged together with the stack trace, so the failing input can be
            // identified.
            this.logger.error("Failed to run console command: {}", line, e);
        }
    }

    /// Handles console commands that the caller wants to run.
    @FunctionalInterface
    public interface CommandHandler {

        /// Runs the supplied line. Exceptions thrown are logged by the console.
        void handle(String line) throws Exception;
    }

    /// Configures and builds a [PearlConsole].
    ///
    /// ```java
    /// final PearlConsole console = PearlConsole.builder()
    ///         .logger(LOGGER)
    ///         .commands(server::runCommand)
    ///         .mode(ConsoleMode.TERMINAL)
    ///         .terminal(terminal -> terminal.prompt("> "))
    ///         .build();
    /// ```
    public static final class Builder {

        /**
         * System property read only when no mode was set explicitly.
         */
        private static final String JLINE_PROPERTY = "terminal.jline";

        private @Nullable Logger logger;
        private @Nullable CommandHandler commands;
        private @Nullable ConsoleMode mode;
        /**
         * Settings objects are created with the builder and changed in place, so repeated terminal
         * or plain calls add to earlier settings rather than replacing them.
         */
        private final TerminalSettings terminal = new TerminalSettings();
        private final PlainSettings plain = new PlainSettings();

        private Builder() {
        }

        /// @param logger logs startup, fallback, and command errors
        public Builder logger(final Logger logger) {
            this.logger = Objects.requireNonNull(logger, "logger");
            return this;
        }

        /// @param commands runs each console command through the caller's command dispatcher
        public Builder commands(final CommandHandler commands) {
            this.commands = Objects.requireNonNull(commands, "commands");
            return this;
        }

        /// Selects whether terminal mode is required, disabled, or chosen by the terminal and `terminal.jline`.
        ///
        /// @param mode the console mode
        public Builder mode(final ConsoleMode mode) {
            this.mode = Objects.requireNonNull(mode, "mode");
            return this;
        }

        /// Configures [ConsoleMode#TERMINAL].
        ///
        /// @param configure terminal-backend settings
        public Builder terminal(final Consumer<TerminalSettings> configure) {
            // The consumer runs at once against the builder's own settings object; nothing is
            // deferred to build.
            Objects.requireNonNull(configure, "configure").accept(this.terminal);
            return this;
        }

        /// Configures [ConsoleMode#PLAIN].
        ///
        /// @param configure plain-input settings
        public Builder plain(final Consumer<PlainSettings> configure) {
            Objects.requireNonNull(configure, "configure").accept(this.plain);
            return this;
        }

        /// Builds the console and opens its selected backend.
        ///
        /// Without an explicit `mode`, `-Dterminal.jline=true|false` chooses between terminal and plain input.
        /// Automatic terminal selection falls back to plain input when JLine finds no usable terminal; forced terminal mode accepts a
        /// dumb terminal and falls back only when no terminal can be opened.
        ///
        /// ##### JLine environment
        ///
        /// `org.jline.terminal.softwareSignals` defaults to `false` when unset, ensuring applications own their signal handlers.
        /// Applications should call [TerminalShutdown#disableDefaultHook] before JLine is initialized to keep terminal lifecycle management under their control.
        ///
        /// @return the console
        public PearlConsole build() {
            // A missing logger or command handler fails here with NullPointerException, before any
            // backend or terminal is opened.
            final Logger logger = Objects.requireNonNull(this.logger, "logger is required");
            final CommandHandler commands = Objects.requireNonNull(this.commands, "commands is required");
            // Opening happens here, so a ReaderFactory that ignores its builder makes build throw
            // IllegalStateException.
            return new PearlConsole(logger, commands, this.openBackend(logger));
        }

        private ConsoleBackend openBackend(final Logger logger) {
            // An explicit mode wins over the property; with neither, mode stays null and selection
            // is automatic.
            final ConsoleMode mode = this.mode != null ? this.mode : modeFromProperty(logger);
            // Both TERMINAL and null try the terminal, but only TERMINAL passes forced=true, which
            // accepts a dumb terminal. Example: with no mode and no property, the call is
            // open(false, ...), so a dumb terminal is closed and plain input is used.
            if (mode != ConsoleMode.PLAIN) {
                final ConsoleBackend terminal = this.terminal.open(mode == ConsoleMode.TERMINAL, logger);
                if (terminal != null) {
                    return terminal;
                }
            }
            // Reached for PLAIN, or when the terminal backend returned null.
            return this.plain.open(logger);
        }

        /**
         * Matching ignores case: "TRUE" gives TERMINAL and "False" gives PLAIN, while any other
         * value, such as "yes", is warned about and treated as unset.
         */
        private static @Nullable ConsoleMode modeFromProperty(final Logger logger) {
            final String value = System.getProperty(JLINE_PROPERTY);
            if (value == null) {
                return null;
            }
            if (value.equalsIgnoreCase("true")) {
                return ConsoleMode.TERMINAL;
            }
            if (value.equalsIgnoreCase("false")) {
                return ConsoleMode.PLAIN;
            }
            logger.warn("Ignoring invalid {}={} (expected true or false)", JLINE_PROPERTY, value);
            return null;
        }

        /// Terminal backend settings for [Builder#terminal].
        public static final class TerminalSettings {

            /**
             * Defaults to LineReaderBuilder::build, which meets the rule that the reader comes
             * from the supplied builder.
             */
            private ReaderFactory readerFactory;
            private String prompt;
            private Consumer<String> onInterrupt;
            private Runnable onEndOfFile;

            TerminalSettings() {
                this.readerFactory = LineReaderBuilder::build;
                this.prompt = "> ";
                // The default handlers do nothing, so an interrupt or end of file is ignored and
                // the terminal read loop prompts again.
                this.onInterrupt = partialLine -> {
                };
                this.onEndOfFile = () -> {
                };
            }

            /// Builds JLine's console reader for the terminal PearlConsole opened.
            ///
            /// The factory must build the reader from the supplied builder.
            ///
            /// @param readerFactory builds the prompting reader
            public TerminalSettings reader(final ReaderFactory readerFactory) {
                this.readerFactory = Objects.requireNonNull(readerFactory, "readerFactory");
                return this;
            }

            /// The prompt shown before input.
            ///
            /// @param prompt the prompt
            public TerminalSettings prompt(final String prompt) {
                this.prompt = Objects.requireNonNull(prompt, "prompt");
                return this;
            }

            /// Runs when the user interrupts input. The argument holds text read before the interrupt so callers can restore it.
            ///
            /// @param handler receives the partial line
            public TerminalSettings onInterrupt(final Consumer<String> handler) {
                this.onInterrupt = Objects.requireNonNull(handler, "handler");
                return this;
            }

            /// Runs when input is closed, such as by Ctrl+D.
            ///
            /// @param handler runs on end of file
            public TerminalSettings onEndOfFile(final Runnable handler) {
                this.onEndOfFile = Objects.requireNonNull(handler, "handler");
                return this;
            }

            /**
             * The method reference adapts ReaderFactory to the Function that TerminalBackend.open
             * takes; null means no usable terminal.
             */
            @Nullable ConsoleBackend open(final boolean forced, final Logger logger) {
                return TerminalBackend.open(forced, this.readerFactory::create, this.prompt, this.onInterrupt, this.onEndOfFile, logger);
            }

            /// Builds the terminal reader for the terminal PearlConsole opened.
            ///
            /// The factory must build from the builder it receives:
            ///
            /// ```java
            /// builder -> builder.build()
            /// ```
            @FunctionalInterface
            public interface ReaderFactory {

                /// Builds the prompting reader from the given builder.
                ///
                /// @param builder builds the reader, already bound to the opened terminal
                /// @return the reader that prompts
                LineReader create(LineReaderBuilder builder);
            }
        }

        /// Plain input settings for [Builder#plain].
        public static final class PlainSettings {

            /**
             * Runs on the thread calling run when standard input reaches end of stream; its
             * default does nothing.
             */
            private Runnable onInputEnd;

            PlainSettings() {
                this.onInputEnd = () -> {
                };
            }

            /// Runs when plain input reaches the end of its stream.
            ///
            /// @param handler runs on input end
            public PlainSettings onInputEnd(final Runnable handler) {
                this.onInputEnd = Objects.requireNonNull(handler, "handler");
                return this;
            }

            /**
             * Never fails, because opening only constructs the backend and standard input is not
             * touched until read.
             */
            ConsoleBackend open(final Logger logger) {
                return new PlainBackend(this.onInputEnd, logger);
            }
        }
    }
}
