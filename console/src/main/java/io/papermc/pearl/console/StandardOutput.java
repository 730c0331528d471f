/*
 * Writes text straight to the standard output descriptor through its own stream, bypassing
 * System.out; the first use of the class enables ANSI processing on Windows.
 */
package io.papermc.pearl.console;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/// Standard console output for console modes that do not use a JLine `Terminal`.
///
/// Writes are serialized on a shared lock. Terminal mode does not use this class and gives
/// JLine ownership of stdout.
public final class StandardOutput {

    /**
     * Autoflushing, with the charset from stdout.encoding, or the default when that property names
     * no supported charset.
     */
    private static final PrintStream STDOUT = new PrintStream(
            new FileOutputStream(FileDescriptor.out), true,
            Charset.forName(System.getProperty("stdout.encoding", ""), Charset.defaultCharset()));

    static {
        WindowsConsole.enableVirtualTerminalProcessing();
    }

    private StandardOutput() {
    }

    /// Prints complete text on its own line.
    ///
    /// @param text the text to print
    public static void printLines(final String text) {
        write(ConsoleText.withNewline(text));
    }

    static void write(final String text) {
        // One lock over print and flush keeps concurrent calls from interleaving.
        synchronized (STDOUT) {
            STDOUT.print(text);
            STDOUT.flush();
        }
    }
}
