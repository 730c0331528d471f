/*
 * Formats one event through a PatternLayout, which finds the converters through Log4j's plugin
 * index as a configuration file does.
 */
package io.papermc.pearl.console.log4j;

import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;

final class Layouts {

  private Layouts() {
  }


  static String format(final String pattern, final String message) {

    return PatternLayout.newBuilder()
      .withPattern(pattern)
      .withConfiguration(new DefaultConfiguration())
      .build()
      .toSerializable(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage(message)).build());

  }

}
