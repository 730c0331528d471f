/*
 * Checks that %pearlStripAnsi removes escape sequences from its nested output alone.
 */
package io.papermc.pearl.console.log4j;

import static io.papermc.pearl.console.log4j.Layouts.format;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PearlStripAnsiConverterTest {

  @Test
  void stripsEscapesFromTheNestedOutputOnly() {

    final String message = "\u001B[31mred\u001B[m \u001B]8;;https://example.com\u0007link\u001B]8;;\u001B\\ \u001B(Bdone";
    assertEquals(
      "\u001B[1m-\u001B[m red link done|",
      format("%pearlStyle{-}{bold} %pearlStripAnsi{%msg}|", message)
    );

  }


  @Test
  void wrongOptionsGiveNoConverter() {

    assertEquals("<%pearlStripAnsi>", format("<%pearlStripAnsi>", "hi"));
    assertEquals("<%pearlStripAnsi>", format("<%pearlStripAnsi{%msg}{%msg}>", "hi"));

  }

}
