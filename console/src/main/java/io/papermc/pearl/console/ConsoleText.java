/*
 * Normalizes output so each printed block ends its line.
 */
package io.papermc.pearl.console;

/// Shared console text handling.
final class ConsoleText {

    private ConsoleText() {
    }

    /// Appends the platform line separator when absent.
    static String withNewline(final String text) {
        // Text ending in a newline and then an ANSI reset, as in "ok\n\033[0m", counts as already
        // terminated.
        final boolean endsWithNewline = text.endsWith("\n") || text.endsWith("\n\033[m") || text.endsWith("\n\033[0m");
        return endsWithNewline ? text : text + System.lineSeparator();
    }
}
