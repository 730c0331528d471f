/*
 * Parses the style option of %pearlStyle, words such as "#ff5555 bold", into an SGR escape. parse
 * builds the escape for every color level once, at configuration time, so that escape only looks
 * it up on each event.
 */
package io.papermc.pearl.console.log4j;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import net.kyori.ansi.ColorLevel;

final class AnsiStyle {

  private static final Pattern COLOR = Pattern.compile("#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE);

  private final Map<ColorLevel, String> escapes;


  private AnsiStyle(final Map<ColorLevel, String> escapes) {

    this.escapes = escapes;

  }


  static AnsiStyle parse(final String style) {

    final StringJoiner decorations = new StringJoiner(";");
    int rgb = -1;
    for (final String word : style.split("\\s+")) {
      switch (word.toLowerCase(Locale.ROOT)) {
        case "" -> {
        }
        case "bold" -> decorations.add("1");
        case "italic" -> decorations.add("3");
        case "underlined" -> decorations.add("4");
        case "strikethrough" -> decorations.add("9");
        default -> {
          if (!COLOR.matcher(word).matches()) {
            throw new IllegalArgumentException("Unknown style word: " + word);
          }
          rgb = Integer.parseInt(word, 1, 7, 16);
        }
      }
    }

    final Map<ColorLevel, String> escapes = new EnumMap<>(ColorLevel.class);
    for (final ColorLevel level : ColorLevel.values()) {
      final StringJoiner codes = new StringJoiner(";", "\u001B[", "m").setEmptyValue("");
      if (decorations.length() > 0) {
        codes.add(decorations.toString());
      }
      if (rgb >= 0) {
        codes.add(level.determineEscape(rgb));
      }
      escapes.put(level, level == ColorLevel.NONE ? "" : codes.toString());
    }

    return new AnsiStyle(escapes);

  }


  String escape(final ColorLevel level) {

    return this.escapes.get(level);

  }

}
