package io.papermc.pearl.console;

/// The console mode the caller selects.
public enum ConsoleMode {
    /// Force the interactive terminal console, accepting a dumb terminal.
    TERMINAL,
    /// Force plain stream input.
    PLAIN
}
