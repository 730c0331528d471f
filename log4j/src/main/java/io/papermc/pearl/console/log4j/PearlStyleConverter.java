/*
 * Provides a Log4j pattern converter, used as %pearlStyle with a pattern and a style, that wraps a
 * nested pattern's output in an ANSI style. At configuration time, newInstance parses the pattern
 * into formatters and the style through AnsiStyle.parse. On each event, format asks the style for
 * an escape that suits the current ConsoleColorLevel and writes it. It then runs the formatters
 * into the same builder and either appends a reset or removes the escape if the nested pattern
 * wrote nothing.
 */
package io.papermc.pearl.console.log4j;

import io.papermc.pearl.console.ConsoleColorLevel;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternFormatter;
import org.apache.logging.log4j.util.PerformanceSensitive;
import org.jspecify.annotations.Nullable;

@Plugin(name = PearlStyleConverter.KEY, category = "Converter")
@ConverterKeys(PearlStyleConverter.KEY)
@PerformanceSensitive("allocation")
public final class PearlStyleConverter extends LogEventPatternConverter {

  static final String KEY = "pearlStyle";

  private final PatternFormatter[] formatters;
  private final AnsiStyle style;


  private PearlStyleConverter(final PatternFormatter[] formatters, final AnsiStyle style) {

    super(KEY, null);
    this.formatters = formatters;
    this.style = style;

  }


  @Override
  public void format(final LogEvent event, final StringBuilder toAppendTo) {

    // An empty escape turns the wrapping off, so the nested output is written bare and no reset is
    // added.
    final String escape = this.style.escape(ConsoleColorLevel.get());

    final int start = toAppendTo.length();
    toAppendTo.append(escape);

    // Marks where nested output begins; comparing the builder's length against it after formatting
    // shows whether anything was written.
    final int end = toAppendTo.length();
    for (final PatternFormatter formatter : this.formatters) {
      formatter.format(event, toAppendTo);
    }

    if (!escape.isEmpty()) {
      // drop the escape again when nothing was written after it, otherwise reset the style
      if (toAppendTo.length() == end) {
        toAppendTo.setLength(start);
      } else {
        // ESC[m with no parameters resets all attributes, which ends this style before later
        // converters write.
        toAppendTo.append("\u001B[m");
      }
    }

  }


  @Override
  public boolean handlesThrowable() {

    for (final PatternFormatter formatter : this.formatters) {
      if (formatter.handlesThrowable()) {
        return true;
      }
    }

    return false;

  }


  public static @Nullable PearlStyleConverter newInstance(final Configuration config, final @Nullable String[] options) {

    // The pattern and the style must both be given and non-null; otherwise it logs an error and
    // returns null.
    if (options.length != 2 || options[0] == null || options[1] == null) {

      LOGGER.error("%pearlStyle takes the pattern to style, and the style");
      return null;

    }

    return new PearlStyleConverter(
      PatternLayout
        .createPatternParser(config)
        .parse(options[0])
        .toArray(PatternFormatter[]::new),
      AnsiStyle.parse(options[1])
    );

  }

}
