package org.apache.kafka.clients.admin;

import java.util.Map;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Note: Odd package since the AlterConfigsResult constructor has default visibility.
 */
public class StubAlterConfigsResult extends AlterConfigsResult {

  /**
   * Exposes the package-private super constructor so tests can build a result from prepared
   * futures.
   */
  public StubAlterConfigsResult(final Map<ConfigResource, KafkaFuture<Void>> futures) {
    super(futures);
  }
}
