/*
 * Example host program: reads commands from a terminal or from plain standard input, logs each
 * line through SLF4J and Log4j, and stops on the stop command or at the end of input.
 */
package io.papermc.pearl.console.example;

import io.papermc.pearl.console.ConsoleKeys;
import io.papermc.pearl.console.PearlConsole;
import io.papermc.pearl.console.TerminalShutdown;

import org.jline.reader.LineReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Starts a console whose commands are `stop`, `fail` and any other line, which is logged.
public final class Example {

    private static final Logger LOGGER = LoggerFactory.getLogger(Example.class);

    private static PearlConsole console;

    private Example() {
    }

    public static void main(final String[] args) {
        TerminalShutdown.disableDefaultHook();
        console = PearlConsole.builder()
                .logger(LOGGER)
                .commands(Example::runCommand)
                .terminal(terminal -> terminal
                        .reader(builder -> {
                            final LineReader reader = builder.build();
                            ConsoleKeys.bindKeypad(reader);
                            return reader;
                        })
                        .onInterrupt(partialLine -> LOGGER.info("Interrupted: {}", partialLine))
                        .onEndOfFile(() -> console.stopping()))
                .plain(plain -> plain.onInputEnd(() -> console.stopping()))
                .build();
        console.run();
        console.printLines("Console stopped");
        TerminalShutdown.restore();
    }

    private static void runCommand(final String line) {
        switch (line) {
            case "stop" -> console.stopping();
            case "fail" -> throw new IllegalStateException("The fail command always fails");
            default -> LOGGER.info("Command: {}", line);
        }
    }
}
