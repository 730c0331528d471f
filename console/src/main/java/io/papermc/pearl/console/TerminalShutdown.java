/*
 * Hands JLine's shutdown work to the application: a startup property disables JLine's own hook,
 * and restore later runs JLine's registered tasks and reverts the Windows console mode.
 */
package io.papermc.pearl.console;

import org.jline.utils.ShutdownHooks;

/// Shutdown hook lifecycle helper for the terminal backend.
///
/// Call [#disableDefaultHook] during startup before terminal services are initialized. During shutdown, call [#restore] after critical cleanup.
public final class TerminalShutdown {

    private static boolean restored;

    private TerminalShutdown() {
    }

    /// Disables JLine's default shutdown hook before the terminal service is initialized.
    ///
    /// Call this once during startup, before JLine builds a terminal.
    public static void disableDefaultHook() {
        System.setProperty(ShutdownHooks.PROP_DISABLE_SHUTDOWN_HOOK, "true");
    }

    /// Runs JLine's registered shutdown tasks and restores the Windows console mode.
    ///
    /// Runs only once however often it is called, so an application may call it from independent shutdown paths.
    public static void restore() {
        synchronized (TerminalShutdown.class) {
            if (restored) {
                return;
            }
            // Set under the lock before the work runs, so repeated or concurrent calls return at
            // once; if the tasks throw, no later call retries them.
            restored = true;
        }
        ShutdownHooks.runTasks();
        WindowsConsole.restore();
    }
}
