// Stand-in for Confluent Server's ConfluentAuthorizerServerInfo: the broker's description of
// itself handed to authorizers, Kafka's AuthorizerServerInfo plus the broker's metrics.
package org.apache.kafka.server.authorizer.internals;

import java.util.Collection;
import java.util.Collections;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

public interface ConfluentAuthorizerServerInfo extends AuthorizerServerInfo {

  Metrics metrics();

  @Override
  default Collection<String> earlyStartListeners() {
    return Collections.emptyList();
  }
}
