// Stands in for the Confluent Server broker's embedded HTTP server: Jetty with one connector per
// listener, serving each application through Jersey.
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaHttpServerImpl implements KafkaHttpServer {
  private static final Logger log = LoggerFactory.getLogger(KafkaHttpServerImpl.class);

  private final Server server = new Server();
  private final CountDownLatch started = new CountDownLatch(1);
  private final CountDownLatch stopped = new CountDownLatch(1);

  public KafkaHttpServerImpl(List<? extends Application<?>> applications,
                             KafkaHttpServerConfig config) {
    for (String listener : config.getList(RestConfig.LISTENERS_CONFIG)) {
      server.addConnector(connector(URI.create(listener), config));
    }
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    for (Application<?> app : applications) {
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
      context.setContextPath("/");
      context.addServlet(new ServletHolder(new ServletContainer(resourceConfig(app))), "/*");
      contexts.addHandler(context);
    }
    server.setHandler(contexts);
  }

  private static <T extends RestConfig> ResourceConfig resourceConfig(Application<T> app) {
    ResourceConfig resourceConfig = new ResourceConfig();
    app.setupResources(resourceConfig, app.getConfiguration());
    return resourceConfig;
  }

  private ServerConnector connector(URI listener, KafkaHttpServerConfig config) {
    HttpConfiguration httpConfig = new HttpConfiguration();
    ServerConnector connector;
    if ("https".equalsIgnoreCase(listener.getScheme())) {
      httpConfig.addCustomizer(new SecureRequestCustomizer());
      connector = new ServerConnector(server, sslContextFactory(config),
          new HttpConnectionFactory(httpConfig));
    } else if ("http".equalsIgnoreCase(listener.getScheme())) {
      connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
    } else {
      throw new IllegalArgumentException("Listener scheme must be http or https: " + listener);
    }
    connector.setHost(listener.getHost());
    connector.setPort(listener.getPort());
    return connector;
  }

  private static SslContextFactory.Server sslContextFactory(KafkaHttpServerConfig config) {
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(config.getString(RestConfig.SSL_KEYSTORE_LOCATION_CONFIG));
    ssl.setKeyStorePassword(config.getPassword(RestConfig.SSL_KEYSTORE_PASSWORD_CONFIG).value());
    ssl.setKeyManagerPassword(config.getPassword(RestConfig.SSL_KEY_PASSWORD_CONFIG).value());
    String trustStore = config.getString(RestConfig.SSL_TRUSTSTORE_LOCATION_CONFIG);
    if (!trustStore.isEmpty()) {
      ssl.setTrustStorePath(trustStore);
      ssl.setTrustStorePassword(
          config.getPassword(RestConfig.SSL_TRUSTSTORE_PASSWORD_CONFIG).value());
    }
    String clientAuth = config.getString(RestConfig.SSL_CLIENT_AUTHENTICATION_CONFIG);
    ssl.setNeedClientAuth("REQUIRED".equals(clientAuth));
    ssl.setWantClientAuth("REQUESTED".equals(clientAuth));
    return ssl;
  }

  /** Starts serving; a server already started is left as it is. */
  @Override
  public synchronized void start() {
    if (started.getCount() == 0) {
      return;
    }
    try {
      server.start();
    } catch (Exception e) {
      throw new IllegalStateException("HTTP server failed to start", e);
    }
    for (Connector connector : server.getConnectors()) {
      ServerConnector c = (ServerConnector) connector;
      log.info("HTTP server listening on {}://{}:{}", c.getDefaultProtocol().startsWith("SSL")
          ? "https" : "http", c.getHost() == null ? "0.0.0.0" : c.getHost(), c.getLocalPort());
    }
    started.countDown();
  }

  @Override
  public void awaitStarted() throws InterruptedException {
    started.await();
  }

  @Override
  public synchronized void stop() {
    if (stopped.getCount() == 0) {
      return;
    }
    try {
      server.stop();
    } catch (Exception e) {
      throw new IllegalStateException("HTTP server failed to stop", e);
    } finally {
      stopped.countDown();
    }
    log.info("HTTP server stopped");
  }

  @Override
  public void awaitStopped() throws InterruptedException {
    stopped.await();
  }

  /** The port the first listener is bound to (the real one when the listener asked for 0). */
  public int getPrimaryPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }
}
