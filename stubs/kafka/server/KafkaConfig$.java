// Stands in for the Scala companion object of Apache Kafka's KafkaConfig: the key accessors
// reached through KafkaConfig$.MODULE$.
package kafka.server;

public final class KafkaConfig$ {

  public static final KafkaConfig$ MODULE$ = new KafkaConfig$();

  private KafkaConfig$() {
  }

  public String ListenersProp() {
    return KafkaConfig.LISTENERS;
  }

  public String ListenerSecurityProtocolMapProp() {
    return KafkaConfig.LISTENER_SECURITY_PROTOCOL_MAP;
  }
}
