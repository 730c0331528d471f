/*
 * Defines the contract both backends implement: a blocking read loop that feeds command lines,
 * output printing, and a shutdown signal.
 */
package io.papermc.pearl.console;

import java.util.function.Consumer;

/// The source of console commands and the sink for console output.
///
/// Implementations are selected internally by [PearlConsole].
interface ConsoleBackend {

    /// Reads console input until the backend stops or the input ends, passing each line to `lines`.
    void read(Consumer<String> lines);

    void printLines(String text);

    void stopping();
}
