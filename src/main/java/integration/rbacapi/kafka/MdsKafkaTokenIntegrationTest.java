package integration.rbacapi.kafka;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.InProcessProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.testng.Assert;

/**
 * Kafka clients that log in with tokens the MDS issued.
 */
public class MdsKafkaTokenIntegrationTest {

  /**
   * This bounds the wait for the broker's acknowledgement, so a stalled send fails the test
   * instead of hanging it.
   */
  private static final long SEND_TIMEOUT_SECONDS = 30;

  /** Produces one record to the topic as the client of the properties; fails if refused. */
  public static void verifyProduce(Properties clientProps, String topic) throws Exception {
    try (Producer<String, String> producer = new InProcessProducer<>(clientProps)) {
      // A TimeoutException from get is not caught and fails the test as an error. Only an
      // ExecutionException becomes an assertion failure.
      RecordMetadata metadata = producer.send(new ProducerRecord<>(topic, "key", "value"))
          .get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      Assert.assertEquals(metadata.topic(), topic);
    } catch (ExecutionException e) {
      // The cause carries the broker's error, such as a refused login or authorization.
      Assert.fail("Producing to " + topic + " failed", e.getCause());
    }
  }
}
