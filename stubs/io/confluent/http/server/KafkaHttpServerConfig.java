// Stands in for the Confluent Server broker's HTTP server config: listeners and SSL settings.
package io.confluent.http.server;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;

public class KafkaHttpServerConfig extends AbstractConfig {

  public KafkaHttpServerConfig(Map<String, String> props) {
    // the keys are those of RestConfig; the apps' own keys ride along unused
    super(RestConfig.baseConfigDef(), props, false);
  }
}
