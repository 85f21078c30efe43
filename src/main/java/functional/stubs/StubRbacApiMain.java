/*
 * Starts a standalone stub API server from the stub config and runs until it is stopped. The stub
 * application and the HTTP server share the same original config strings. A shutdown hook stops
 * the server, and any exception while starting or waiting is logged and ends the process with exit
 * code 1.
 */
package functional.stubs;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.rbacapi.app.RbacApiAppConfig;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubRbacApiMain {
  private static final Logger log = LoggerFactory.getLogger(StubRbacApiMain.class);

  public static void main(String[] args) {
    try {
      RbacApiAppConfig config = StubApplicationUtil.createStubConfig();
      KafkaHttpServer httpServer =
          new KafkaHttpServerImpl(
              Collections.singletonList(StubApplicationUtil.createStub(config.originalsStrings())),
              new KafkaHttpServerConfig(config.originalsStrings()));
      Runtime.getRuntime().addShutdownHook(new Thread(httpServer::stop));
      httpServer.start();
      // Blocks until the server is started, so the log line below follows a real start.
      httpServer.awaitStarted();
      log.info("Stub Api Server started, listening for requests...");
      // Keeps the main thread waiting until the shutdown hook or a failure stops the server.
      httpServer.awaitStopped();
    } catch (Exception e) {
      log.error("Stub Api Server died unexpectedly: ", e);
      System.exit(1);
    }
  }

}
