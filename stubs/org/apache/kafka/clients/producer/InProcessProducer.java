// Stands in for Kafka's producer (KafkaProducer) talking to the stand-in broker: an in-process
// client that logs in to the broker at its bootstrap servers as its SASL config says (a token
// from its login callback handler with OAUTHBEARER) and asks the broker directly as that
// principal. Sends complete at once. The operations callers use do their work; the others
// throw UnsupportedOperationException.
package org.apache.kafka.clients.producer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.security.auth.callback.UnsupportedCallbackException;

import kafka.server.KafkaServer;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Utils;

public class InProcessProducer<K, V> implements Producer<K, V> {

  private static final String CLIENT_HOST = "127.0.0.1";

  private final KafkaServer broker;
  private final Serializer<K> keySerializer;
  private final Serializer<V> valueSerializer;
  private final KafkaPrincipal principal;
  private final RuntimeException loginFailure;

  @SuppressWarnings("unchecked")
  public InProcessProducer(Properties props) {
    ProducerConfig config = new ProducerConfig(props);
    String bootstrapServers =
        String.join(",", config.getList(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG));
    KafkaServer.Listener listener = KafkaServer.listenerAt(bootstrapServers).orElseThrow(() ->
        new KafkaException("No broker is listening at " + bootstrapServers));
    broker = listener.broker();
    keySerializer = config.getConfiguredInstance(
        ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, Serializer.class);
    keySerializer.configure(config.originals(), true);
    valueSerializer = config.getConfiguredInstance(
        ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, Serializer.class);
    valueSerializer.configure(config.originals(), false);
    KafkaPrincipal loggedIn = null;
    RuntimeException failure = null;
    try {
      loggedIn = login(config, listener);
    } catch (KafkaException e) {
      failure = e;
    }
    principal = loggedIn;
    loginFailure = failure;
  }

  private KafkaPrincipal login(ProducerConfig config, KafkaServer.Listener listener) {
    String mechanism = config.getString(SaslConfigs.SASL_MECHANISM);
    return broker.authenticateToken(listener.endpoint(), token(config, mechanism));
  }

  /** The token the login callback handler gives, configured with the client's JAAS entries. */
  private static String token(ProducerConfig config, String mechanism) {
    AuthenticateCallbackHandler handler = config.getConfiguredInstance(
        SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, AuthenticateCallbackHandler.class);
    // An unset login callback handler fails the login here, unlike KafkaProducer, which for
    // OAUTHBEARER falls back to its unsecured default handler.
    if (handler == null) {
      throw new KafkaException("No " + SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS + " is set");
    }
    try {
      handler.configure(config.values(), mechanism,
          JaasContext.loadClientContext(config.values()).configurationEntries());
      OAuthBearerTokenCallback callback = new OAuthBearerTokenCallback();
      handler.handle(new javax.security.auth.callback.Callback[] {callback});
      if (callback.token() == null) {
        throw new KafkaException("The login callback handler gave no token");
      }
      return callback.token().value();
    } catch (IOException | UnsupportedCallbackException e) {
      throw new KafkaException("Login failed", e);
    } finally {
      handler.close();
    }
  }

  @Override
  public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
    return send(record, null);
  }

  @Override
  public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
    CompletableFuture<RecordMetadata> future = new CompletableFuture<>();
    RecordMetadata metadata = null;
    Exception error = null;
    try {
      if (loginFailure != null) {
        throw loginFailure;
      }
      metadata = broker.produce(principal, CLIENT_HOST, new ProducerRecord<>(record.topic(),
          record.partition(), record.timestamp(),
          keySerializer.serialize(record.topic(), record.headers(), record.key()),
          valueSerializer.serialize(record.topic(), record.headers(), record.value()),
          record.headers()));
      future.complete(metadata);
    } catch (RuntimeException e) {
      error = e;
      future.completeExceptionally(e);
    }
    if (callback != null) {
      callback.onCompletion(metadata, error);
    }
    return future;
  }

  @Override
  public void close() {
    // KafkaProducer's no-argument close waits without limit for pending sends, but this one passes
    // zero, and close(Duration) ignores the timeout anyway.
    close(Duration.ZERO);
  }

  @Override
  public void close(Duration timeout) {
    Utils.closeQuietly(keySerializer, "key serializer");
    Utils.closeQuietly(valueSerializer, "value serializer");
  }

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not supported by the in-process producer");
  }

  @Override
  public void initTransactions() {
    throw unsupported();
  }

  @Override
  public void beginTransaction() {
    throw unsupported();
  }

  @Override
  @Deprecated
  public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets,
                                       String consumerGroupId) {
    throw unsupported();
  }

  @Override
  public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets,
                                       ConsumerGroupMetadata groupMetadata) {
    throw unsupported();
  }

  @Override
  public void commitTransaction() {
    throw unsupported();
  }

  @Override
  public void abortTransaction() {
    throw unsupported();
  }

  @Override
  public void flush() {
    throw unsupported();
  }

  @Override
  public List<PartitionInfo> partitionsFor(String topic) {
    throw unsupported();
  }

  @Override
  public Map<MetricName, ? extends Metric> metrics() {
    throw unsupported();
  }

  @Override
  public Uuid clientInstanceId(Duration timeout) {
    throw unsupported();
  }
}
