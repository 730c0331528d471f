/*
 * Checks %pearlStyle at the TRUE_COLOR level that the build sets for the test JVM, and the escapes
 * that AnsiStyle gives at each level.
 */
package io.papermc.pearl.console.log4j;

import static io.papermc.pearl.console.log4j.Layouts.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.kyori.ansi.ColorLevel;
import org.junit.jupiter.api.Test;

class PearlStyleConverterTest {

  @Test
  void stylesTheNestedOutput() {

    // #ff5555 gives 255;85;85 after the 38;2 true-color prefix, with bold's 1 before it; empty
    // nested output gets no escape at all, as the second case shows.
    assertEquals("<\u001B[1;38;2;255;85;85mhi\u001B[m>", format("<%pearlStyle{%msg}{#ff5555 bold}>", "hi"));
    assertEquals("<>", format("<%pearlStyle{%msg}{#ff5555 bold}>", ""));

  }


  @Test
  void wrongOptionsOrStyleGiveNoConverter() {

    // A missing style option or an unknown word gives no converter, so the layout prints the
    // converter name as literal text instead of throwing.
    assertEquals("<%pearlStyle>", format("<%pearlStyle{%msg}>", "hi"));
    assertEquals("<%pearlStyle>", format("<%pearlStyle{%msg}{blink}>", "hi"));

  }


  @Test
  void escapeSuitsTheColorLevel() {

    // Words are matched without regard to case, so "#FF5555 Bold" parses like "#ff5555 bold".
    final AnsiStyle style = AnsiStyle.parse("#FF5555 Bold");
    assertEquals("\u001B[1;38;2;255;85;85m", style.escape(ColorLevel.TRUE_COLOR));
    assertEquals("\u001B[1;91m", style.escape(ColorLevel.INDEXED_16));
    // NONE always maps to the empty string, and a style with no words is empty at every level
    // because the joiner's empty value replaces a bare escape; blank words from extra spaces are
    // skipped.
    assertEquals("", style.escape(ColorLevel.NONE));
    assertEquals("\u001B[3;4;9m", AnsiStyle.parse(" italic underlined strikethrough ").escape(ColorLevel.INDEXED_8));
    assertEquals("", AnsiStyle.parse("").escape(ColorLevel.TRUE_COLOR));

  }


  @Test
  void parseRejectsUnknownWords() {

    // A color needs exactly six hex digits, so "#12345" falls through to the unknown-word error,
    // which names the word that failed.
    assertEquals("Unknown style word: #12345", assertThrows(IllegalArgumentException.class, () -> AnsiStyle.parse("bold #12345")).getMessage());
    assertEquals("Unknown style word: blink", assertThrows(IllegalArgumentException.class, () -> AnsiStyle.parse("blink")).getMessage());

  }

}
