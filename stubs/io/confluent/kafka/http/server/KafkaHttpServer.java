// Stands in for the Confluent Server broker's embedded HTTP server interface.
package io.confluent.kafka.http.server;

public interface KafkaHttpServer {

  void start();

  void awaitStarted() throws InterruptedException;

  void stop();

  void awaitStopped() throws InterruptedException;
}
