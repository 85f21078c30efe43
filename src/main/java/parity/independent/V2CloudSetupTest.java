/*
 * Integration tests that start a metadata service with token authentication and check how its
 * v2alpha1 RBAC REST endpoints treat valid, malformed, foreign-key and missing tokens. The
 * "backend" parameter picks the store: a Postgres test bed, or the Kafka metadata topic. setUp
 * signs tokens from one key pair, starts the chosen cluster, records the real MDS port and base
 * URL, and grants the acme org admin its role; every test reads those fields. Requests go through
 * the Retrofit V2 client, or through a shared JAX-RS client that carries the token in a header, a
 * cookie or a query parameter. teardownClass closes that client, stops whichever cluster was
 * started and releases the port.
 */
package parity.independent;

import static org.hamcrest.core.Is.is;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import kafka.server.KafkaConfig$;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.hamcrest.MatcherAssert;
import org.jose4j.lang.JoseException;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ControlPlaneMDSCluster;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

@Test
public class V2CloudSetupTest {

    /**
     * Principal names used both as token subjects and, for "mds", as the broker super user passed
     * into the cluster config and as the key for its JAAS settings.
     */
    private static final String U_BROKER_SUPER_USER = "mds";
    private static final String U_ACME_ORG_ADMIN_USER = "acmeOrgAdmin";
    private static final String U_NO_ROLE_USER = "noRoleUser";
    /**
     * Port the MDS actually bound, looked up after startup rather than taken from the 8090 passed
     * to the config; it is released in teardown.
     */
    private int actualMdsPort;
    private KafkaConfigTool.TokenPemFiles mdsPemFiles;
    /**
     * After setUp exactly one of rbacClusters or cloudMDSCluster is non-null, and
     * postgresDbTestBed is set only for the db backend; kafkaAdminClients and teardown branch on
     * these nulls.
     */
    private RbacClusters rbacClusters;
    private PostgresDbTestBed postgresDbTestBed;
    private ControlPlaneMDSCluster cloudMDSCluster;
    /**
     * Both tokens are signed with the key pair in mdsPemFiles, whose public key goes into the
     * cluster config, so the server accepts them.
     */
    private String superUserToken;
    private String acmeOrgAdminToken;

    private final MdsScope acmeOrgScope = MdsScope.of(new Scope.Builder("organization=acme").build());
    private final MdsScope acmeStgEnv = MdsScope.of(new Scope.Builder("organization=acme", "environment=stg").build());
    /**
     * After the quote swap this is {"path":["organization=acme"],"clusters":{}}, the same scope as
     * acmeOrgScope, but as raw JSON for the JAX-RS posts.
     */
    private final String acmeOrgScopeStr = "{ 'path': ['organization=acme'], 'clusters' : {} }".replaceAll("'", "\"");
    /**
     * Shared by every curl-style helper and test, and closed once in teardownClass.
     */
    private final Client client = ClientBuilder.newClient();
    private String hostAndPort;

    @BeforeClass
    @Parameters("backend")
    public void setUp(@Optional("db") String backendType) throws Exception{
        mdsPemFiles = KafkaConfigTool.createTokenPemFiles();
        superUserToken = KafkaConfigTool.generateToken(mdsPemFiles.tokenKeyPair, U_BROKER_SUPER_USER);
        acmeOrgAdminToken = KafkaConfigTool.generateToken(mdsPemFiles.tokenKeyPair, U_ACME_ORG_ADMIN_USER);

        // The port given here is not the one used later; the real port is read back from the
        // running cluster.
        RbacClusters.Config config = KafkaConfigTool.actualCloudConfig(U_BROKER_SUPER_USER, 8090, mdsPemFiles.tokenPublicKey);

        if ("db".equals(backendType)) {
            postgresDbTestBed = new PostgresDbTestBed();
            // The database is prepared first, then its connection settings are written into the
            // config the cluster will be built from.
            postgresDbTestBed.setupDb();
            KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);
            // The listeners must be in the config before the cluster object is created from it.
            attachPlaintextListener(config);

            cloudMDSCluster = new ControlPlaneMDSCluster(config);
            actualMdsPort = MdsTestUtil.lookupActualMdsPort(cloudMDSCluster);
        } else if ("topic".equals(backendType)) {
            attachPlaintextListener(config);

            rbacClusters = new RbacClusters(config);
            actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
        } else {
            // Any value other than "db" or "topic" fails setup, so no test in the class runs.
            throw new IllegalStateException("Unknown backend type : " + backendType);
        }
        // Built only after the real port is known; the JAX-RS tests and the activeNodes check
        // compare against this exact string.
        hostAndPort = "http://localhost:" + actualMdsPort;
        V2RbacRestApi suClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, superUserToken);
        // Grants OrganizationAdmin on organization=acme, which token_positiveRoleBinding relies on
        // to bind EnvironmentAdmin inside acme/stg.
        Response response = suClient.addClusterRoleForPrincipal("User:acmeOrgAdmin", "OrganizationAdmin", acmeOrgScope).execute();
        Assert.assertTrue(response.isSuccessful());
    }

    @AfterClass
    public void teardownClass() {
        // Each shutdown is null-guarded because only one backend is started, and a failed setUp
        // may leave later fields unset.
        client.close();
        if (cloudMDSCluster != null) {
            cloudMDSCluster.shutdown();
        }
        if (postgresDbTestBed != null) {
            postgresDbTestBed.teardownDb();
        }
        if (rbacClusters != null) {
            rbacClusters.shutdown();
        }
        MdsTestUtil.releasePort(actualMdsPort);
    }

    @Test
    public void token_positiveAuthenticationTest() throws Exception {
        // This user has no role bindings; the test expects that listing role names still succeeds
        // with only a valid token.
        String noRoleUserToken = KafkaConfigTool.generateToken(mdsPemFiles.tokenKeyPair, U_NO_ROLE_USER);
        V2RbacRestApi noRoleUserClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, noRoleUserToken);
        Response<List<String>> response = noRoleUserClient.getRoleNames().execute();
        Assert.assertTrue(response.isSuccessful());

        // Also try out curl-like calls with the access token in different locations.
        javax.ws.rs.core.Response response1 = curlRoleNamesWithAuthHeader(noRoleUserToken);
        Assert.assertEquals(response1.getStatus(), 200);

        javax.ws.rs.core.Response response2 = curlRoleNamesWithC3AuthCookie(noRoleUserToken);
        Assert.assertEquals(response2.getStatus(), 200);

        javax.ws.rs.core.Response response3 = curlRoleNamesWithC3AuthQueryParam(noRoleUserToken);
        Assert.assertEquals(response3.getStatus(), 200);
    }

    /**
     * Relies on superUserToken from setUp. Cases: an empty string gives invalid_request; the first
     * 40 characters of a valid token give invalid_token; a token for a real user signed by a
     * freshly generated, unknown key pair also gives invalid_token.
     */
    @DataProvider(parallel = true)
    public Object[][] badTokens() throws JoseException {
        KafkaConfigTool.TokenPemFiles randomPemFiles = KafkaConfigTool.createTokenPemFiles();
        String tokenFromDifferentKey = KafkaConfigTool.generateToken(randomPemFiles.tokenKeyPair, U_ACME_ORG_ADMIN_USER);
        return new Object[][] {
                { "empty token", "", "invalid_request" },
                { "truncated legit token", superUserToken.substring(0,40), "invalid_token"},
                { "from different key provider", tokenFromDifferentKey, "invalid_token"}
        };
    }

    @Test(dataProvider = "badTokens")
    public void token_negativeBadTokens(String testCase, String badToken, String errorSubStr) throws Exception {
        V2RbacRestApi badTokenClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, badToken);
        Response<List<String>> response = badTokenClient.getRoleNames().execute();
        // A bad token must yield 401, and the error body must contain the case's expected
        // substring.
        Assert.assertEquals(401, response.code());
        String errorMessage = response.errorBody().string();
        Assert.assertTrue(errorMessage.contains(errorSubStr));

        // curl equivalent
        javax.ws.rs.core.Response response1 = curlRoleNamesWithAuthHeader(badToken);
        Assert.assertEquals(response1.getStatus(), 401);

        javax.ws.rs.core.Response response2 = curlRoleNamesWithC3AuthCookie(badToken);
        Assert.assertEquals(response2.getStatus(), 401);

        javax.ws.rs.core.Response response3 = curlRoleNamesWithC3AuthQueryParam(badToken);
        Assert.assertEquals(response3.getStatus(), 401);
    }

    @Test
    public void token_negativeNoToken() throws Exception {
        // This client is built without a token, so no credentials are sent; the body must mention
        // "Unauthorized".
        V2RbacRestApi badTokenClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort);
        Response<List<String>> response = badTokenClient.getRoleNames().execute();
        Assert.assertEquals(401, response.code());
        String errorMessage = response.errorBody().string();
        Assert.assertTrue(errorMessage.contains("Unauthorized"));

        // A raw request with no header, cookie or query token must also be refused.
        javax.ws.rs.core.Response response1 = client
                .target(hostAndPort)
                .path("/security/v2alpha1/roleNames")
                .request(MediaType.APPLICATION_JSON)
                .get();
        Assert.assertEquals(response1.getStatus(), 401);
    }

    /**
     * Sends the token as an "Authorization: Bearer" header.
     */
    private javax.ws.rs.core.Response curlRoleNamesWithAuthHeader(String token) {
        return client
                .target(hostAndPort)
                .path("/security/v2alpha1/roleNames")
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + token)
                .get();

    }

    /**
     * Sends the token as an access_token query parameter on the role-names path.
     */
    private javax.ws.rs.core.Response curlRoleNamesWithC3AuthQueryParam(String token) {
        return client
                .target(hostAndPort)
                .path("/security/v2alpha1/roleNames")
                .queryParam("access_token", token)
                .request(MediaType.APPLICATION_JSON)
                .get();

    }

    /**
     * Sends the token in an auth_token cookie.
     */
    private javax.ws.rs.core.Response curlRoleNamesWithC3AuthCookie(String token) {
        return client
                .target(hostAndPort)
                .path("/security/v2alpha1/roleNames")
                .request(MediaType.APPLICATION_JSON)
                .header("Cookie", "auth_token=" + token)
                .get();

    }

    @Test
    public void token_positiveRoleBinding() throws Exception {
        V2RbacRestApi legitOrgAdminClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, acmeOrgAdminToken);
        // Allowed only because setUp made acmeOrgAdmin an OrganizationAdmin of acme, which
        // contains the stg environment.
        Response<Void> response =
                legitOrgAdminClient.addClusterRoleForPrincipal("User:PositiveEnvAdminUser",
                        "EnvironmentAdmin", acmeStgEnv).execute();
        Assert.assertTrue(response.isSuccessful());
    }

    @Test
    public void token_negativeRoleBinding() throws Exception {
        V2RbacRestApi badTokenOrgAdminClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, acmeOrgAdminToken.substring(0,60));
        Response<Void> response =
                badTokenOrgAdminClient.addClusterRoleForPrincipal("User:NegativeEnvAdminUser",
                        "EnvironmentAdmin", acmeStgEnv).execute();
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(401, response.code());
    }

    @Test
    public void configuration_tokenGenerationEndpointDoesNotExist() throws Exception {
        V2RbacRestApi tokenBackedClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, superUserToken);
        // Even with the super user token, the token-issuing endpoint must answer 404.
        Response<AuthenticationResponse> response = tokenBackedClient.issueToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(404));
    }

    @Test
    public void configuration_activeNodesAreTheAdvertisedListeners() throws Exception {
        V2RbacRestApi suClient = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, superUserToken);
        // For http, only the base URL of this MDS must be listed; for https, the list must be
        // empty.
        Assert.assertEquals(suClient.activeNodes("http").execute().body(), Collections.singletonList(hostAndPort));
        Assert.assertEquals(suClient.activeNodes("https").execute().body(), Collections.emptyList());
    }

    @Test
    public void configuration_basicAuthIsDisabled() throws Exception {
        // Sends basic credentials (user and password both "mds") instead of a token, and expects
        // 401.
        V2RbacRestApi v2ApiBasicAuthClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, U_BROKER_SUPER_USER, U_BROKER_SUPER_USER);
        Response response = v2ApiBasicAuthClient.getRoleNames().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(401));
    }

    @Test
    public void configuration_disabledEndpointsValidToken() throws Exception {
        V2RbacRestApi apiTokenAuth = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, acmeOrgAdminToken);
        // With a valid token, issue, clear and refresh must each answer 404.
        Response<AuthenticationResponse> response = apiTokenAuth.issueToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(404));

        response = apiTokenAuth.clearToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(404));

        response = apiTokenAuth.refreshToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(404));
    }

    @Test
    public void configuration_disabledEndpointsInvalidToken() throws Exception {
        V2RbacRestApi apiTokenAuth = V2RbacRetrofitFactory.buildWithToken(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, "invalid token");
        // With an unreadable token the same three endpoints answer 401 instead of 404, so
        // authentication fails before the missing route is reported.
        Response<AuthenticationResponse> response = apiTokenAuth.issueToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(401));

        response = apiTokenAuth.clearToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(401));

        response = apiTokenAuth.refreshToken().execute();
        MatcherAssert.assertThat(response.isSuccessful(), is(false));
        MatcherAssert.assertThat(response.code(), is(401));
    }

    @Test
    public void anonymous_noTokenIsNotTreatedAsAnonSuperUser() {
        // Control case: binding Alice with the super user token must succeed with 204.
        javax.ws.rs.core.Response response = client
                .target(hostAndPort)
                .path("/security/v2alpha1/principals/User:Alice/roles/OrganizationAdmin")
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + superUserToken)
                .post(Entity.json(acmeOrgScopeStr));
        Assert.assertEquals(204, response.getStatus());

        // The same binding for Bob with no Authorization header must give 401, not be run as an
        // anonymous super user.
        response = client.target(hostAndPort)
                .path("/security/v2alpha1/principals/User:Bob/roles/OrganizationAdmin")
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.json(acmeOrgScopeStr));
        Assert.assertEquals(401, response.getStatus());
    }

    @DataProvider(parallel = true)
    public Object[][] kafkaAdminClients() {

        // Chooses the cluster by which backend setUp started; rbacClusters is null for the db
        // backend.
        AdminClient anonAdminClient, actualSUAdminClient;
        if (rbacClusters != null) {
            // The anonymous client uses the PLAINTEXT listener with no credentials. The other uses
            // the EXTERNAL SASL listener with the mds user's SCRAM JAAS config.
            anonAdminClient = createPlaintextAdminClient(rbacClusters.metadataCluster);
            actualSUAdminClient = mdsExternalClientBuilder(rbacClusters.metadataCluster, rbacClusters.users.get(U_BROKER_SUPER_USER).jaasConfig).buildAdminClient();
        } else {
            anonAdminClient = createPlaintextAdminClient(cloudMDSCluster.metadataCluster);
            actualSUAdminClient = mdsExternalClientBuilder(cloudMDSCluster.metadataCluster, cloudMDSCluster.users.get(U_BROKER_SUPER_USER).jaasConfig).buildAdminClient();
        }

        return new Object[][]{
                {"anon kafka client", anonAdminClient},
                {"legit SU kafka client", actualSUAdminClient}
        };
    }

    /**
     * Both the anonymous and the super user admin clients must be able to read this broker
     * configuration.
     */
    @Test(dataProvider = "kafkaAdminClients")
    public void anonymous_sanityCheckBrokerConfig(String testName, AdminClient adminClient) throws Exception {
        try {
            ConfigResource brokerResource = new ConfigResource(ConfigResource.Type.BROKER, "100");

            Map<ConfigResource, Config> configs = adminClient.describeConfigs(Collections.singleton(brokerResource))
                    .all()
                    .get();
            // describeConfigs is asked for one resource, so exactly one entry must come back.
            Assert.assertEquals(configs.size(), 1);

            Config config = configs.get(brokerResource);
            ConfigEntry ce = config.get("background.threads");
            Assert.assertNotNull(ce);
            // Both clients must see the same value, "10", for background.threads.
            Assert.assertEquals(ce.value(), "10");
        } finally {
            // Each client comes fresh from the data provider and is used once, so it is closed
            // here even when an assertion fails.
            if (null != adminClient) {
                adminClient.close();
            }
        }
    }

    /**
     * All three listeners bind port 0, so the OS picks free ports. EXTERNAL and INTERNAL use
     * SASL_PLAINTEXT; the added PLAINTEXT listener has no authentication and serves the anonymous
     * admin client.
     */
    private void attachPlaintextListener(RbacClusters.Config config) {
        config.overrideMetadataBrokerConfig(KafkaConfig$.MODULE$.ListenersProp(),
                "EXTERNAL://localhost:0,INTERNAL://localhost:0,PLAINTEXT://localhost:0");

        config.overrideMetadataBrokerConfig(
                KafkaConfig$.MODULE$.ListenerSecurityProtocolMapProp(),
                "EXTERNAL:SASL_PLAINTEXT,INTERNAL:SASL_PLAINTEXT,PLAINTEXT:PLAINTEXT");
    }

    /**
     * Points at the EXTERNAL listener using SASL_PLAINTEXT with SCRAM-SHA-256 and the given JAAS
     * config; the caller builds the client from it.
     */
    public KafkaTestUtils.ClientBuilder mdsExternalClientBuilder(EmbeddedKafkaCluster metadataCluster, String jaasConfig) {
        return new KafkaTestUtils.ClientBuilder(
                metadataCluster.bootstrapServers("EXTERNAL"),
                SecurityProtocol.SASL_PLAINTEXT,
                "SCRAM-SHA-256",
                jaasConfig);
    }

    /**
     * Connects to the unauthenticated PLAINTEXT listener, so the SASL mechanism and JAAS config
     * are passed as empty strings.
     */
    private AdminClient createPlaintextAdminClient(EmbeddedKafkaCluster metadataCluster) {
        return KafkaTestUtils.createAdminClient(metadataCluster.bootstrapServers("PLAINTEXT"),
                SecurityProtocol.PLAINTEXT, "", "");
    }
}
