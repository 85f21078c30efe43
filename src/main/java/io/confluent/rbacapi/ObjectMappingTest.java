/*
 * Round-trips request, response, scope and feature objects through JSON with the MdsJsonUtil
 * helpers, checking both the parsed fields and the text that serialization emits. Most tests parse
 * a single-quoted javason string with deserializeJavason, assert on fields, then serialize back
 * with toPrettyJson or toJson and search the output for substrings. Together they pin down JSON
 * property names, field mappings and whether empty or null values are dropped from or kept in the
 * output. The tests share no state; each one builds its own input.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.errors.ErrorDetail;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.MdsFeatures;
import io.confluent.rbacapi.services.RoleBindingProcessing;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.junit.Test;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;

public class ObjectMappingTest {
    @Test
    public void testScopeDoesNotContainPathWhenEmpty() throws IOException {
        // An MdsScope built with only a Kafka cluster has no path entries, so serialization is
        // expected to leave the path property out rather than write an empty value.
        MdsScope testScope = ScopeBuilder.withKafka("KID").build();
        String scopeJson = MdsJsonUtil.toPrettyJson(testScope);
        Assert.assertFalse(scopeJson.contains("path"));
    }

    @Test
    public void testScopeDoesContainPathWhenThereIsData() throws IOException {
        // Two path elements make the path non-empty; the check is only a substring match on
        // "path", so any emitted text containing that word also satisfies it.
        Scope testScopeWithPath = new Scope.Builder("path1", "path2")
                .withKafkaCluster("KID").build();
        String scopeJson = MdsJsonUtil.toPrettyJson(testScopeWithPath);
        Assert.assertTrue(scopeJson.contains("path"));
    }

    @Test
    public void testAuthorizeRequestJacksoning() throws IOException {
        // The single action carries its scope as a nested clusters map keyed by cluster type, here
        // kafka-cluster mapped to A, which the asserts read back through scope().clusters().
        String javason = "{'userPrincipal': 'User:Bob', 'actions' : [ " +
                "{'scope' : { 'clusters': { 'kafka-cluster' : 'A' } }," +
                "'resourceName':'Topic-Clicks','resourceType':'Topic','operation': 'TopicRead'} ]}";

        AuthorizeRequest ar = MdsJsonUtil.deserializeJavason(
                javason,
                new TypeReference<AuthorizeRequest>(){}
        );

        Assert.assertNotNull(ar);
        Assert.assertEquals("User:Bob", ar.userPrincipal);
        // ResourceType is compared with equals against a newly built ResourceType("Topic"), so the
        // test expects the string "Topic" to be turned into an equal ResourceType instance.
        Assert.assertEquals(new ResourceType("Topic"), ar.actions.get(0).resourceType());
        Assert.assertEquals("A", ar.actions.get(0).scope().clusters().get("kafka-cluster"));

        String json = MdsJsonUtil.toPrettyJson(ar);
        Assert.assertNotNull(json);
        Assert.assertTrue(json.contains("User:Bob"));
    }

    @Test
    public void testAuthorizeResultJacksoning() throws IOException {
        // The enum constants are expected to serialize by name, which is why the text is searched
        // for ALLOWED and DENIED, and reading it back is expected to restore them in the same
        // order.
        String jsonStr = MdsJsonUtil.toPrettyJson(Arrays.asList(
                AuthorizeResult.ALLOWED, AuthorizeResult.DENIED
        ));
        Assert.assertNotNull(jsonStr);
        Assert.assertTrue(jsonStr.contains("ALLOWED"));
        Assert.assertTrue(jsonStr.contains("DENIED"));

        List<AuthorizeResult> results = MdsJsonUtil.deserializeJson(
                jsonStr,
                new TypeReference<List<AuthorizeResult>>() { }
        );

        Assert.assertNotNull(results);
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(1));
    }

    @Test
    public void testDietVisibilityRequest() throws IOException {
        // Only kafka-cluster is given; the three list fields are expected to come back as empty
        // lists rather than null, and the isEmpty calls below would throw NullPointerException if
        // any were null.
        String javason ="{'kafka-cluster': 'KID'}";
        VisibilityRequest vr = MdsJsonUtil.deserializeJavason(
                javason,
                new TypeReference<VisibilityRequest>(){}
        );

        Assert.assertNotNull(vr);
        Assert.assertEquals("KID", vr.kafkaClusterId);
        Assert.assertTrue(vr.connectClusterIds.isEmpty());
        Assert.assertTrue(vr.schemaRegistryClusterIds.isEmpty());
        Assert.assertTrue(vr.ksqlClusterIds.isEmpty());

        // Serialization is expected to keep the empty lists, so the hyphenated property names
        // still appear even though the lists hold no items.
        String json = MdsJsonUtil.toPrettyJson(vr);
        Assert.assertNotNull(json);
        Assert.assertTrue(json.contains("KID"));
        Assert.assertTrue(json.contains("connect-clusters"));
        Assert.assertTrue(json.contains("schema-registry-clusters"));
        Assert.assertTrue(json.contains("ksql-clusters"));
    }

    @Test
    public void testWholeMilkVisibilityRequest() throws IOException {
        // Each list property holds one id, so after parsing each list field is expected to have
        // size 1 with that id at index 0.
        String javason ="{" +
                "'kafka-cluster': 'KID',  " +
                "'connect-clusters': [ 'C1' ],  " +
                "'schema-registry-clusters': [ 'S1' ],  " +
                "'ksql-clusters': [ 'K1' ]" +
                "}";
        VisibilityRequest vr = MdsJsonUtil.deserializeJavason(
                javason,
                new TypeReference<VisibilityRequest>(){}
        );

        Assert.assertNotNull(vr);
        Assert.assertEquals("KID", vr.kafkaClusterId);
        Assert.assertEquals(1, vr.connectClusterIds.size());
        Assert.assertEquals("C1", vr.connectClusterIds.get(0));
        Assert.assertEquals(1, vr.schemaRegistryClusterIds.size());
        Assert.assertEquals("S1", vr.schemaRegistryClusterIds.get(0));
        Assert.assertEquals(1, vr.ksqlClusterIds.size());
        Assert.assertEquals("K1", vr.ksqlClusterIds.get(0));

        String json = MdsJsonUtil.toPrettyJson(vr);
        Assert.assertNotNull(json);
        Assert.assertTrue(json.contains("KID"));
        Assert.assertTrue(json.contains("connect-clusters"));
        Assert.assertTrue(json.contains("C1"));
        Assert.assertTrue(json.contains("schema-registry-clusters"));
        Assert.assertTrue(json.contains("S1"));
        Assert.assertTrue(json.contains("ksql-clusters"));
        Assert.assertTrue(json.contains("K1"));
    }

    @Test
    public void testSmallErrorResponse() throws IOException {
        // status_code is given as the quoted string '500', yet er.status is read as the integer
        // 500, so the mapping is expected to coerce the quoted number.
        String javason = "" +
                "{ 'status_code': '500', " +
                "'message': 'busted' }";
        ErrorResponse er = MdsJsonUtil.deserializeJavason(
                javason,
                new TypeReference<ErrorResponse>(){}
        );

        Assert.assertEquals(500, er.status.intValue());
        Assert.assertEquals("busted", er.message);
        Assert.assertNull(er.type);
        Assert.assertNull(er.errors);

        // Unlike the empty lists in the visibility request, the absent type and errors are
        // expected to stay null and be left out, so neither word may appear anywhere in the
        // output.
        String json = MdsJsonUtil.toPrettyJson(er);
        Assert.assertTrue(json.contains("500"));
        Assert.assertTrue(json.contains("busted"));
        Assert.assertFalse(json.contains("type"));
        Assert.assertFalse(json.contains("errors"));
    }

    @Test
    public void testBigErrorResponse() throws IOException {
        // The order of the errors array is kept: index 0 is the ResourceType error and index 1 the
        // Operation error, and error_type maps to the errorType field.
        String javason = "{ 'status_code': '400', " +
                "'message': 'Bad Request'," +
                "'type': 'Invalid Body'," +
                "'errors': [ " +
                "  { 'error_type': 'Invalid ResourceType', " +
                "    'message' : 'Pants is not a valid ResourceType' }, " +
                " { 'error_type': 'Invalid Operation', " +
                "    'message' : 'Launch is not a valid Operation' }" +
                "]}";

        ErrorResponse er = MdsJsonUtil.deserializeJavason(
                javason,
                new TypeReference<ErrorResponse>(){}
        );

        Assert.assertEquals(400, er.status.intValue());
        Assert.assertEquals("Bad Request", er.message);
        Assert.assertEquals("Invalid Body", er.type);
        Assert.assertNotNull(er.errors);
        Assert.assertEquals(2, er.errors.size());
        Assert.assertEquals("Invalid ResourceType", er.errors.get(0).errorType);
        Assert.assertEquals("Invalid Operation", er.errors.get(1).errorType);
        Assert.assertEquals("Pants is not a valid ResourceType", er.errors.get(0).message);
        Assert.assertEquals("Launch is not a valid Operation", er.errors.get(1).message);

        String json = MdsJsonUtil.toPrettyJson(er);
        Assert.assertTrue(json.contains("400"));
        Assert.assertTrue(json.contains("Bad Request"));
        Assert.assertTrue(json.contains("Invalid Body"));
        Assert.assertTrue(json.contains("Pants"));
        Assert.assertTrue(json.contains("Launch"));
    }

    @Test
    public void testGuidelinesPojoSimple() throws IOException {
        String javason =
                "{ " +
                "'result' : 'ANY', " +
                "'resourcePatterns' : [ ] " +
                "}";

        // The result is checked with equals on OperationGuidelines; an empty JSON array must equal
        // Collections.emptyList(), which List equality allows whatever list class is produced.
        RoleBindingProcessing.OperationGuidelines jacksonOG =
                MdsJsonUtil.deserializeJavason(
                        javason,
                        new TypeReference<RoleBindingProcessing.OperationGuidelines>(){}
                );

        Assert.assertEquals(
                new RoleBindingProcessing.OperationGuidelines(RoleBindingProcessing.OperationsResult.ANY, Collections.emptyList()), jacksonOG);
    }

    @Test
    public void testGuidelinesPojoComplex() throws IOException {
        // Each pattern gives resourceType, name and patternType; the expected list below lists
        // them in the same order because List equality depends on order.
        String javason =
                "{ " +
                 " 'result' : 'SOME', " +
                 "  'resourcePatterns' : [ " +
                 "{ " +
                 "     'resourceType' : 'Topic', " +
                 "     'name' : 'rainbowroll', " +
                 "     'patternType' : 'LITERAL' " +
                 "}, " +
                 "{ " +
                 " 'resourceType' : 'Topic', " +
                 "     'name' : 'sushi', " +
                 "     'patternType' : 'PREFIXED'" +
                 "} " +
                 "]" +
                 "}";

        RoleBindingProcessing.OperationGuidelines jacksonOG =
                MdsJsonUtil.deserializeJavason(
                        javason,
                        new TypeReference<RoleBindingProcessing.OperationGuidelines>(){}
                );

        RoleBindingProcessing.OperationGuidelines expected =
                new RoleBindingProcessing.OperationGuidelines(
                        RoleBindingProcessing.OperationsResult.SOME,
                        Arrays.asList(
                                new ResourcePattern("Topic", "rainbowroll", PatternType.LITERAL),
                                new ResourcePattern("Topic", "sushi", PatternType.PREFIXED))
                );

        org.testng.Assert.assertEquals(
                expected, jacksonOG
        );

    }

    @Test
    public void testListOfClusterInfos() throws IOException {
        // Two clusters are listed, the second with both kafka-cluster and connect-cluster in its
        // scope; the test makes no assertions and passes if parsing, sorting and the round trip
        // finish without an exception.
        String javason =
                "[ { " +
                "   'clusterName' : 'theMdsKafkaCluster', " +
                "   'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ' } }, " +
                "   'hosts': [ " +
                "     { 'host': 'mds.example.com', 'port': 8090 }, " +
                "     { 'host': '10.10.10.10', 'port': 8090 } ] " +
                " },{ " +
                "   'clusterName': 'theMdsConnectCluster', " +
                "   'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } }, " +
                "   'hosts': [ { 'host': '10.5.5.5', 'port': 9000 } ]" +
                "} ]";

        List<ClusterInfo> serviceRegistry =
                    MdsJsonUtil.deserializeJavason(
                        javason,
                        new TypeReference<List<ClusterInfo>>(){}
                    );

        // Collections.sort requires ClusterInfo to be Comparable; the resulting order is not
        // asserted.
        Collections.sort(serviceRegistry);
        String clusterRegStr = MdsJsonUtil.toJson(serviceRegistry);
        List<ClusterInfo> cr2 = MdsJsonUtil.deserializeJson(clusterRegStr, new TypeReference<List<ClusterInfo>>(){});
    }

    @Test
    public void testSingletonListClusterInfo() throws IOException {
        // The same connect cluster as above, written with escaped double quotes, so it is read
        // with deserializeJson instead of deserializeJavason.
        String singletonClusterListStr =
                "[{\"clusterName\":\"theMdsConnectCluster\",\"scope\":{\"clusters\":{\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\",\"connect-cluster\":\"default-name\"}},\"hosts\":[{\"host\":\"10.5.5.5\",\"port\":9000}]}]";

        List<ClusterInfo> cr = MdsJsonUtil.deserializeJson(singletonClusterListStr, new
                TypeReference<List<ClusterInfo>>(){});
        String clusterRegStr = MdsJsonUtil.toJson(cr);
        List<ClusterInfo> cr2 = MdsJsonUtil.deserializeJson(clusterRegStr, new TypeReference<List<ClusterInfo>>(){});

    }

    @Test
    public void testFeaturesInfo() throws IOException {
        // Baseline features are loaded with the shared object mapper from MdsObjectMapperProvider
        // and must contain no key starting with "config." before any flag is marked.
        MdsFeatures mdsFeatures = MdsFeatures.loadBaselineFeatures(MdsObjectMapperProvider.getObjectMapper());
        org.testng.Assert.assertFalse(mdsFeatures.getFeatures().keySet().stream().anyMatch(key -> key.startsWith("config.")));
        // Each mark call sets a flag that the asserts below look up by key after the round trip; a
        // missing key would make features.get return null, and unboxing that for assertTrue would
        // throw NullPointerException.
        mdsFeatures.markBasicAuthEnabled();
        mdsFeatures.markTokenValidationEnabled();
        mdsFeatures.markTokenGenerationEnabled();

        // Serializing and reading into a second instance checks that the marked flags survive
        // JSON, not just the in-memory map.
        String mdsFeaturesStr = MdsJsonUtil.toJson(mdsFeatures);
        MdsFeatures mdsFeatures2 = MdsJsonUtil.deserializeJson(mdsFeaturesStr, new
                TypeReference<MdsFeatures>(){});

        Map<String, Boolean> features = mdsFeatures2.getFeatures();
        org.testng.Assert.assertTrue(features.get("token.validation.1.enabled"));
        org.testng.Assert.assertTrue(features.get("token.generation.1.enabled"));
        org.testng.Assert.assertTrue(features.get("basic.auth.1.enabled"));
    }
}
