/**
 * Exports the console package; modules reading it also read JLine, SLF4J, ANSI and JSpecify.
 */
module io.papermc.pearl.console {
    requires transitive net.kyori.ansi;
    requires transitive org.jline.reader;
    requires transitive org.slf4j;
    requires transitive static org.jspecify;

    exports io.papermc.pearl.console;
}
