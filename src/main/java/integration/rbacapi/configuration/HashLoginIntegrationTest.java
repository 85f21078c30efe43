/*
 * One set of RBAC clusters is shared by the whole class. It is built with hash-based logins for
 * the kafka and testHashUser accounts and with tokens enabled, and it is shut down after the last
 * test. At setup testHashUser is given ResourceOwner on the literal topic TestTopic, and every
 * test relies on that grant. Two tests build a RestAuthorizer that signs in with basic
 * credentials. With the right password they expect Write on TestTopic to be allowed and on
 * SensitiveTopic to be denied. With a wrong password they expect a RuntimeException. The third
 * test gets a token over REST and uses it for OAUTHBEARER to produce to TestTopic.
 */
package integration.rbacapi.configuration;

import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import integration.rbacapi.kafka.MdsKafkaTokenIntegrationTest;

import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "tokenTests")
public class HashLoginIntegrationTest {

  /**
   * This value is only the port requested in the cluster config; clients and teardown use the port
   * actually bound, which is read back with lookupActualMdsPort.
   */
  private int mdsTestPort = MdsTestUtil.getUniqueishMdsPort();
  private static final String BROKER_USER = "kafka";
  private static final String TEST_USER = "testHashUser";
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * The principal the authorizer is asked about, matching the user that holds the grant.
   */
  private final KafkaPrincipal clientPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, TEST_USER);

  @BeforeClass
  public void setUp() throws Exception {
    rbacClusters = new RbacClusters(
        KafkaConfigTool.hashWithTokens(BROKER_USER, Arrays.asList(BROKER_USER, TEST_USER), mdsTestPort));

    actualMdsPort = lookupActualMdsPort(rbacClusters);
    // Only the literal name TestTopic is covered, so SensitiveTopic stays denied for this user.
    rbacClusters.assignRole(
        KafkaPrincipal.USER_TYPE,
        TEST_USER,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType.LITERAL)));
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    // The port is released only after shutdown, using the value looked up in setUp.
    releasePort(actualMdsPort);
  }

  @Test
  public void testRestAuthorizer_HappyAuthentication() throws Exception {
    // Passes the username as the password; this is the credential the happy path expects to be
    // accepted.
    verifyRestAuthorizerAuthentication(TEST_USER);
  }

  @Test(expectedExceptions = RuntimeException.class)
  public void testRestAuthorizer_InvalidAuthentication() throws Exception {
    // With a wrong password, the test passes only if a RuntimeException propagates out of the
    // helper.
    verifyRestAuthorizerAuthentication("invalid");
  }

  @Test
  public void testTokensWithKafka() throws Exception {

    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, TEST_USER, TEST_USER);

    // The token is issued to testHashUser, because the REST client signs in as that user.
    String token = rbacRestApi.issueToken().execute().body().authenticationToken();

    Properties clientProps = new Properties();
    // The bootstrap address is taken from the listener named TOKEN.
    clientProps.setProperty("bootstrap.servers", rbacClusters.kafkaCluster.bootstrapServers("TOKEN"));
    clientProps.setProperty("security.protocol", "SASL_PLAINTEXT");
    clientProps.setProperty("sasl.mechanism", "OAUTHBEARER");
    clientProps.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    clientProps.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    // The JAAS string embeds the token and the metadata server URL as quoted options, ending in
    // the required semicolon.
    clientProps.setProperty("sasl.jaas.config",
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + " authenticationToken=\"" + token + "\""
            + " metadataServerUrls=\"" + DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort + "\";");
    clientProps.setProperty("sasl.login.callback.handler.class", TokenBearerLoginCallbackHandler.class.getName());

    // The produce goes to TestTopic, which the ResourceOwner grant from setUp covers.
    MdsKafkaTokenIntegrationTest.verifyProduce(clientProps, "TestTopic");
  }


  private void verifyRestAuthorizerAuthentication(final String password) throws Exception {
    try (RestAuthorizer restAuthorizer = createRestAuthorizer(password)) {
      Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"),
          "TestTopic", new Operation("Write"));
      Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()), new ResourceType("Topic"),
          "SensitiveTopic", new Operation("Write"));

      // The assertions rely on results coming back in the order of the actions list: index 0 is
      // TestTopic and index 1 is SensitiveTopic.
      List<AuthorizeResult> result = restAuthorizer
          .authorize(clientPrincipal, "", Arrays.asList(action1, action2));
      Assert.assertEquals(2, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }

  /**
   * Each call builds a new authorizer; callers close it through try-with-resources.
   */
  private RestAuthorizer createRestAuthorizer(final String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    // The credentials go in as user:password, for example "testHashUser:invalid" for the failing
    // test.
    configs.put("confluent.metadata.basic.auth.user.info", String.format("%s:%s", TEST_USER, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    RestAuthorizer restAuthorizer = new RestAuthorizer();
    // configure must run before authorize is called.
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }
}
