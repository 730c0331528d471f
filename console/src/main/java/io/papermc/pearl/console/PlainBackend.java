/*
 * Reads standard input line by line on the calling thread and prints through StandardOutput. The
 * volatile flag set by stopping ends the loop and drops any line read after it, but it cannot
 * unblock a read that is already waiting.
 */
package io.papermc.pearl.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Backend that reads lines from standard input and prints to standard output.
final class PlainBackend implements ConsoleBackend {

    private final Runnable onEnd;
    private final Logger logger;
    private volatile boolean stopping;

    PlainBackend(final Runnable onEnd, final Logger logger) {
        this.onEnd = onEnd;
        this.logger = logger;
    }

    @Override
    public void read(final Consumer<String> lines) {
        // Decodes with stdin.encoding, or with the default charset when that property names no
        // supported charset.
        final Charset charset = Charset.forName(System.getProperty("stdin.encoding", ""), Charset.defaultCharset());
        // Leaving this block closes the reader and, with it, System.in.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, charset))) {
            while (!this.stopping) {
                final @Nullable String line = in.readLine();
                if (line == null) {
                    this.onEnd.run();
                    return;
                } else if (!this.stopping) {
                    lines.accept(line);
                }
            }
        } catch (final IOException e) {
            // A read error ends the loop without running onEnd.
            this.logger.error("Failed to read console input", e);
        }
    }

    @Override
    public void printLines(final String text) {
        StandardOutput.write(ConsoleText.withNewline(text));
    }

    @Override
    public void stopping() {
        this.stopping = true;
    }
}
