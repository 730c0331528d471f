/*
 * Gives the whole process one shared ANSI color level.
 */
package io.papermc.pearl.console;

import net.kyori.ansi.ColorLevel;

/// ANSI color level support for the current console session.
///
/// The color level is computed once from the environment.
///
/// Use this when building console text.
public final class ConsoleColorLevel {

    /**
     * Computed once during class initialization, so environment changes after first use are not
     * seen.
     */
    private static final ColorLevel LEVEL = ColorLevel.compute();

    private ConsoleColorLevel() {
    }

    public static ColorLevel get() {
        return LEVEL;
    }
}
