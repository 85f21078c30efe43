/*
 * Converts type and operation names between policy spelling and Kafka enum spelling; Operation and
 * ResourceType use both directions.
 */
package io.confluent.security.authorizer;

import java.util.Locale;

/**
 * Converts between policy names ("AlterConfigs") and Kafka enum names ("ALTER_CONFIGS").
 */
final class Names {

  private Names() {
  }

  static String toKafka(String name) {
    // Splits only at lowercase-to-uppercase boundaries, so "AlterConfigs" gives "ALTER_CONFIGS".
    return name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
  }

  static String fromKafka(String name) {
    StringBuilder builder = new StringBuilder();
    for (String word : name.split("_")) {
      builder.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
    }
    return builder.toString();
  }
}
