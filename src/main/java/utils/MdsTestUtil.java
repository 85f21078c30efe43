package utils;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.DefaultPortMutex;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.server.KafkaServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdsTestUtil {

  public static final String TEST_INFRA_LOGGER_NAME = "TEST_INFRA_LOGGER";

  public static String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  public static String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";



  //for creation at non-zero port tests
  private static final AtomicInteger uniqueishMdsPortInt = new AtomicInteger(9009);

  /**
   * Obtain a port number that, best attempt, no one else claims to use.
   * This is a best-attempt ONLY.
   * This should only be used for Metadata Cluster test scenarios where
   * you can not easily obtain the port number and what you really want is turn ON the
   * mds listener.
   *
   * You should be able to put a port, like 0, here and get a unique & open port.
   * HOWEVER, when test cases have larger collections of kafka-key-value configs that may be applied
   * BUT tested on and also the desire is to be able to re-run the failed test scenarios consistently,
   * THEN a non-zero port is preferred.
   *
   * If you face KafkaStore enabled errors, then this is something you can work around by incrementing
   * the port number by 1 and trying again.
   *
   * @return an 'unique-ish' port number
   */
  public static int getUniqueishMdsPort() {
    return uniqueishMdsPortInt.incrementAndGet();
  }


  /**
   * Obtain a port number that has been freshly claimed by the application.
   *
   * Always obtain ports from this, regardless of configured(non-0), 0/auto-assigned.
   * ----> This MUST be called for MDS HTTP ports in all cases.
   *
   * This will ensure that any port used this via service has been tracked to prevent
   * cross-test port-collisions.
   */
  private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(8090);
  /**
   * Returned as a String because callers concatenate it straight into listener URLs.
   */
  public static String acquirePort(int requestedPort) {
    return Integer.toString(DEFAULT_PORT_MUTEX.assignPort(requestedPort));
  }

  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }

  public static final Logger testInfraLogger = LoggerFactory.getLogger(TEST_INFRA_LOGGER_NAME);


  /**
   * After the cluster has been started, look up the actual port of the MDS http server.
   */
  public static int lookupActualMdsPort(RbacClusters rbacClusters) throws InterruptedException {
    // Only the first broker of the metadata cluster is looked at.
    KafkaHttpServerImpl httpServer = getHttpServer(rbacClusters);

    //the server may be grabbed before its services have started;
    // so wait for it be started now, this CAN hang :)
    httpServer.awaitStarted();

    //now the reported values will be actuals
    int actualMdsPort = httpServer.getPrimaryPort();
    testInfraLogger.info("Actual MDS Port is " + actualMdsPort);
    return actualMdsPort;
  }

  /**
   * Get the port value from the cloudMdsCluster.
   */
  public static int lookupActualMdsPort(ControlPlaneMDSCluster cloudRbacCluster) throws InterruptedException {
    KafkaHttpServerImpl httpServer = getHttpServer(cloudRbacCluster);

    // awaitStarted can block indefinitely if the server never starts.
    httpServer.awaitStarted();

    //now the reported values will be actuals
    int actualMdsPort = httpServer.getPrimaryPort();
    testInfraLogger.info("Actual MDS Port is " + actualMdsPort);
    return actualMdsPort;
  }

  public static String basicAuthHeader(String username, String password) {
    String basicAuthStr = username + ":" + password;
    // For "u" and "p", "u:p" encodes to "dTpw", giving "Basic dTpw". getBytes uses the platform
    // default charset.
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
    return "Basic " + basicAuthStr;
  }

  public static String basicAuthHeader(String userAndPassword) {
    // Matches the user store file, where each password equals the username.
    return basicAuthHeader(userAndPassword, userAndPassword);
  }


  public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters) {
    // Assumes the first broker is a KafkaServer with an HTTP server; otherwise the cast or get
    // fails.
    return (KafkaHttpServerImpl) ((KafkaServer) rbacClusters.metadataCluster
        .brokers()
        .get(0))
        .httpServer().get();
  }

  public static KafkaHttpServerImpl getHttpServer(ControlPlaneMDSCluster cloudRbacCluster) {
    return (KafkaHttpServerImpl) ((KafkaServer) cloudRbacCluster.metadataCluster
      .brokers()
      .get(0))
      .httpServer().get();
  }


  public static void awaitHttpServer(RbacClusters rbacClusters) throws InterruptedException {
    getHttpServer(rbacClusters).awaitStarted();
  }

  /**
   * Always returns 0, leaving the port choice to the system.
   *
   * DO NOT USE!!
   * @return 0
   */
  public static int findUnusedPort() {
    return 0;
  }

}
