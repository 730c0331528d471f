/*
 * Enables virtual terminal processing on the Windows standard output console through the foreign
 * function API, and remembers the previous mode so restore can put it back. Both methods lock the
 * class and share the saved handle and mode. On other systems they do nothing, and any failure
 * leaves the console unchanged.
 */
package io.papermc.pearl.console;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/// Enables ANSI output on Windows legacy consoles.
final class WindowsConsole {

    /**
     * Checked first, so Kernel32 is never initialized on other systems.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    private static final int STD_OUTPUT_HANDLE = -11;
    private static final int ENABLE_VIRTUAL_TERMINAL_PROCESSING = 0x0004;

    /**
     * Set only when this class changed the mode itself, so restore undoes that change and nothing
     * else.
     */
    private static @Nullable MemorySegment changedHandle;
    private static int originalMode;

    private WindowsConsole() {
    }

    static synchronized void enableVirtualTerminalProcessing() {
        if (!WINDOWS) {
            return;
        }
        // The confined arena frees the int buffer that GetConsoleMode fills when the block exits.
        try (final Arena arena = Arena.ofConfined()) {
            final MemorySegment handle = (MemorySegment) Kernel32.GET_STD_HANDLE.invokeExact(STD_OUTPUT_HANDLE);
            final MemorySegment mode = arena.allocate(ValueLayout.JAVA_INT);
            // A zero return is failure, such as output not attached to a console; nothing is
            // changed or saved.
            if ((int) Kernel32.GET_CONSOLE_MODE.invokeExact(handle, mode) == 0) {
                return;
            }
            final int current = mode.get(ValueLayout.JAVA_INT, 0);
            if ((current & ENABLE_VIRTUAL_TERMINAL_PROCESSING) != 0) {
                return;
            }
            // Example: a current mode of 0x0003 is set to 0x0007, and 0x0003 is saved only if the
            // call succeeds.
            if ((int) Kernel32.SET_CONSOLE_MODE.invokeExact(handle, current | ENABLE_VIRTUAL_TERMINAL_PROCESSING) != 0) {
                changedHandle = handle;
                originalMode = current;
            }
        } catch (final Throwable ignored) {
        }
    }

    static synchronized void restore() {
        final MemorySegment handle = changedHandle;
        if (handle == null) {
            return;
        }
        // Cleared before the call, so a second restore does nothing even if this one fails.
        changedHandle = null;
        try {
            final int result = (int) Kernel32.SET_CONSOLE_MODE.invokeExact(handle, originalMode);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Its static initializer binds the three kernel32 functions on first use; a failure there
     * becomes an initializer error that the callers' catch blocks absorb.
     */
    private static final class Kernel32 {

        private static final MethodHandle GET_STD_HANDLE;
        private static final MethodHandle GET_CONSOLE_MODE;
        private static final MethodHandle SET_CONSOLE_MODE;

        static {
            final Linker linker = Linker.nativeLinker();
            final SymbolLookup lookup = SymbolLookup.libraryLookup("kernel32", Arena.global());
            GET_STD_HANDLE = linker.downcallHandle(
                    lookup.findOrThrow("GetStdHandle"),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
            GET_CONSOLE_MODE = linker.downcallHandle(
                    lookup.findOrThrow("GetConsoleMode"),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            SET_CONSOLE_MODE = linker.downcallHandle(
                    lookup.findOrThrow("SetConsoleMode"),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
        }
    }
}
