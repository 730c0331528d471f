/*
 * Provides a Log4j pattern converter, used as %pearlStripAnsi with one option, that renders a
 * nested pattern and removes terminal escape sequences from what it produced. newInstance parses
 * the option into formatters once, at configuration time. On each event, format runs those
 * formatters in order into the shared builder and then rewrites only the span they added. The
 * static strip helper does the removal and works on any string.
 */
package io.papermc.pearl.console.log4j;

import java.util.regex.Pattern;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternFormatter;
import org.jspecify.annotations.Nullable;

@Plugin(name = PearlStripAnsiConverter.KEY, category = "Converter")
@ConverterKeys(PearlStripAnsiConverter.KEY)
public final class PearlStripAnsiConverter extends LogEventPatternConverter {

  static final String KEY = "pearlStripAnsi";

  // CSI sequences, OSC sequences terminated by BEL or ST, and other escape sequences
  private static final Pattern ANSI = Pattern.compile(
    "\u001b(?:\\[[\\x30-\\x3F]*+[\\x20-\\x2F]*+[\\x40-\\x7E]|][^\\x07\\x1B]*+(?:\\x07|\\x1B\\\\)|[\\x20-\\x2F]*+[\\x30-\\x7E])"
  );

  private final PatternFormatter[] formatters;


  private PearlStripAnsiConverter(final PatternFormatter[] formatters) {

    super(KEY, null);
    this.formatters = formatters;

  }


  public static String strip(final String text) {

    return text.indexOf('\u001b') < 0 ? text : ANSI.matcher(text).replaceAll("");

  }


  @Override
  public void format(final LogEvent event, final StringBuilder toAppendTo) {

    // Records where this converter's output begins, so text that earlier converters already wrote
    // to the builder is never stripped.
    final int start = toAppendTo.length();

    for (final PatternFormatter formatter : this.formatters) {
      formatter.format(event, toAppendTo);
    }

    final String content = strip(toAppendTo.substring(start));
    // Truncates back to the recorded start and re-appends the stripped copy, which leaves the
    // prefix untouched.
    toAppendTo.setLength(start);
    toAppendTo.append(content);

  }


  /**
   * Returns true when any nested formatter handles the throwable, so Log4j sees the wrapped
   * pattern's exception handling.
   */
  @Override
  public boolean handlesThrowable() {

    for (final PatternFormatter formatter : this.formatters) {
      if (formatter.handlesThrowable()) {
        return true;
      }
    }

    return false;

  }


  public static @Nullable PearlStripAnsiConverter newInstance(final Configuration config, final @Nullable String[] options) {

    // Exactly one non-null option, the pattern, is required; otherwise it logs an error and
    // returns null instead of a converter.
    if (options.length != 1 || options[0] == null) {

      LOGGER.error("%pearlStripAnsi takes exactly one option: the pattern to strip");
      return null;

    }

    return new PearlStripAnsiConverter(
      PatternLayout
        .createPatternParser(config)
        .parse(options[0])
        .toArray(PatternFormatter[]::new)
    );

  }

}
