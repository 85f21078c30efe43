/*
 * Runs wrapper objects from V1ValidationUtil through the default Bean Validation validator and
 * asserts how many constraint violations come back, covering scopes, operations, resource types,
 * roles, principals, role/resource-type pairs, pattern types, scope/resource-type pairs and
 * resource patterns. Each test builds its own validator and holder, so the tests share no state
 * and can run in any order. The resource pattern case is table-driven through a TestNG data
 * provider, with JUnit's Assert used for the checks.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class ValidationAnnotationTest {

  @Test
  public void testManualScopeValidation() throws IOException {
    // Single-quoted JSON whose scope has a two-element path and one "ksql-cluster" entry; the test
    // expects this scope to produce exactly one violation.
    String invalidScope = "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'ksql-cluster': 'aaa' } }";
    Scope scope = MdsJsonUtil.deserializeJavason(invalidScope, new TypeReference<Scope>(){});
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // The constraints are read from the holder class, so the scope is wrapped rather than
    // validated directly.
    Set<ConstraintViolation<V1ValidationUtil.ScopeHolder>> cvs = validator.validate(new V1ValidationUtil.ScopeHolder(scope));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualOperationValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // An operation named "None" must yield exactly one violation.
    Set<ConstraintViolation<V1ValidationUtil.OperationHolder>> cvs = validator.validate(new V1ValidationUtil.OperationHolder(new Operation("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualResourceTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    Set<ConstraintViolation<V1ValidationUtil.ResourceTypeHolder>> cvs = validator.validate(new V1ValidationUtil.ResourceTypeHolder(new ResourceType("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // Builds a role named "None" with an access policy created from "cluster", false and an empty
    // list; only the role wrapper is validated, and exactly one violation is expected.
    Role role = new Role("None", null,
        new AccessPolicy("cluster", false, Collections.emptyList()), null);

    Set<ConstraintViolation<V1ValidationUtil.RoleHolder>> cvs = validator.validate(new V1ValidationUtil.RoleHolder(role));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPrincipalValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    Set<ConstraintViolation<V1ValidationUtil.PrincipalHolder>> cvs = validator.validate(new V1ValidationUtil.PrincipalHolder("User:Bob"));
    // A principal with a type prefix such as "User:Bob" passes, while the bare name "Bob" on the
    // next check yields one violation.
    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new V1ValidationUtil.PrincipalHolder("Bob"));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleResourceValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // Pairs the role name "None" with the string "ResourceType" and expects one violation for the
    // pair.
    Set<ConstraintViolation<V1ValidationUtil.RoleResourceTypeHolder>> cvs = validator.validate(new V1ValidationUtil.RoleResourceTypeHolder("None", "ResourceType"));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPatternTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // LITERAL is accepted with no violations, while ANY on the next check is rejected with one.
    Set<ConstraintViolation<V1ValidationUtil.PatternTypeHolder>> cvs = validator.validate(new V1ValidationUtil.PatternTypeHolder(PatternType.LITERAL));
    Assert.assertEquals(0, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.PatternTypeHolder(PatternType.ANY));
    Assert.assertEquals(1, cvs.size());
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualScopeResourceTypeValidation() {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    // Under a Kafka cluster scope, resource type "Topic" passes but "KsqlCluster" gives one
    // violation, so validity depends on the pairing and not on the type alone.
    Scope scope = Scope.kafkaClusterScope("clusterId");
    Set<ConstraintViolation<V1ValidationUtil.ScopeResourceTypeHolder>> cvs = validator.validate(new V1ValidationUtil.ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType("Topic")));
    Assert.assertEquals(0, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType("KsqlCluster")));
    Assert.assertEquals(1, cvs.size());
  }

  /**
   * Each row is resource type, resource name, pattern type and expected violation count; for
   * example "Cluster" passes only with name "kafka-cluster" and LITERAL, and changing either the
   * name or the pattern type gives one violation.
   */
  @DataProvider
  public static Object[][] resourcePatternTests() {
    return new Object[][]{
        {"Cluster", "kafka-cluster", PatternType.LITERAL, 0},
        {"Cluster", "kafka-cluster", PatternType.PREFIXED, 1},
        {"Cluster", "cluster1", PatternType.LITERAL, 1},
        {"KsqlCluster", "ksql-cluster", PatternType.LITERAL, 0},
        {"KsqlCluster", "ksql-cluster", PatternType.PREFIXED, 1},
        {"KsqlCluster", "ksql", PatternType.LITERAL, 1},
    };
  }
  /**
   * TestNG matches dataProvider by the provider method's name and runs this test once per row,
   * passing the four values in order.
   */
  @Test(dataProvider = "resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name, PatternType patternType, int expectedErrorCount) {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    Set<ConstraintViolation<V1ValidationUtil.ResourcePatternHolder>> cvs = validator.validate(new V1ValidationUtil.ResourcePatternHolder(new ResourcePattern(resourceType, name, patternType)));
    Assert.assertEquals(expectedErrorCount, cvs.size());
  }

}
