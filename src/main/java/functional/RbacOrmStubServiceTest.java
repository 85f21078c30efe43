/*
 * Walks through adding and removing role bindings on a stub ORM service and checks the cache and
 * the authorizer after each step. A single RbacOrmStubService instance is passed to DbAuthCache,
 * DbAuthWriter and StubDBAuthorizer, so what the writer stores is what the other two read. Each
 * step checks binding counts per principal and per scope set, and authorize results for Alter on
 * the SecurityMetadata resource at organization, environment and cloud-cluster scopes. After each
 * write the test waits for its future to finish before reading, so the checks see the new state.
 * The assertions show that a binding covers its own scope and any scope below it, but not its
 * parent or its siblings.
 */
package functional;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthCache;
import io.confluent.rbacdb.kafka.DbAuthStoreDummyConfig;
import io.confluent.rbacdb.kafka.DbAuthWriter;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.rbacdb.orm.RbacOrmStubService;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.StubDBAuthorizer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RbacOrmStubServiceTest {
  private final KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "bob");

  /**
   * Scopes nest by path: acmeOrg is the parent of acmeDev and acmeStg, and each cloud-cluster
   * scope adds one more level under one environment.
   */
  private final Scope acmeOrg = new Scope.Builder().addPath("organization=acme").build();
  private final Scope acmeDev = new Scope.Builder().addPath("organization=acme")
      .addPath("environment=dev").build();
  private final Scope acmeStg = new Scope.Builder().addPath("organization=acme")
      .addPath("environment=stg").build();

  private final Scope acmeStgLkc1 = new Scope.Builder().addPath("organization=acme")
      .addPath("environment=stg").addPath("cloud-cluster=1").build();
  private final Scope acmeDevLkc2 = new Scope.Builder().addPath("organization=acme")
      .addPath("environment=dev").addPath("cloud-cluster=2").build();

  ResourceType SECURITY_METADATA_TYPE = new ResourceType("SecurityMetadata");
  ResourcePattern SECURITY_METADATA = new ResourcePattern(SECURITY_METADATA_TYPE,
      "security-metadata", PatternType.LITERAL);
  Operation ALTER = new Operation("Alter");

  /**
   * All five actions ask for Alter on the same resource and differ only in scope, so each
   * authorize result depends only on where bob's bindings sit.
   */
  Action doRoleBindingOrg = new Action(acmeOrg, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvDev = new Action(acmeDev, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvDevLkc2 = new Action(acmeDevLkc2, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvStgLkc1 = new Action(acmeStgLkc1, SECURITY_METADATA, ALTER);

  @Test
  public void testAddRemoveFlow() throws Exception {
    // This one instance is the shared store; building the cache, writer and authorizer on separate
    // instances would hide every write from the readers.
    RbacOrmService rbacOrmStubService = new RbacOrmStubService();
    Metrics metrics = new Metrics();
    DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(DbAuthStoreDummyConfig.getConfig());
    DbAuthCache dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE, dbAuthStoreConfig,
        rbacOrmStubService, metrics);
    AuthWriter dbAuthWriter = new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig,
        rbacOrmStubService, metrics);
    Authorizer dbAuthorizer = new StubDBAuthorizer(rbacOrmStubService);

    Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty());
    Assert.assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

    // With no bindings yet, the request is denied.
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvStg)).get(0), AuthorizeResult.DENIED);

    // The one-second get blocks until the write completes, so the cache reads below see it; if it
    // takes longer, a TimeoutException fails the test.
    dbAuthWriter.addClusterRoleBinding(bob, "EnvironmentAdmin", acmeStg)
        .toCompletableFuture().get(1, TimeUnit.SECONDS);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
    Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

    // Lookups by scope set match exact scopes across all principals: the stg binding counts for
    // acmeStg, and acmeOrg still gives 0.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 0);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);
    // Of acmeStg and acmeOrg, only acmeStg holds a bob binding, so the count is 1.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(),
        1);

    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvStg)).get(0), AuthorizeResult.ALLOWED);
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingOrg)).get(0), AuthorizeResult.DENIED);
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvDev)).get(0), AuthorizeResult.DENIED);
    // Allowed because acmeStgLkc1 lies under acmeStg, so the environment binding covers the cloud
    // cluster beneath it.
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0), AuthorizeResult.ALLOWED);
    // Denied because acmeDevLkc2 lies under acmeDev, where bob has no binding yet.
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0), AuthorizeResult.DENIED);

    dbAuthWriter.addClusterRoleBinding(bob, "EnvironmentAdmin", acmeDev)
        .toCompletableFuture().get(1, TimeUnit.SECONDS);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);
    Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);
    // Still 1, because the new dev binding is outside the queried set of stg and org.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(),
        1);

    dbAuthWriter.addClusterRoleBinding(bob, "OrganizationAdmin", acmeOrg)
        .toCompletableFuture().get(1, TimeUnit.SECONDS);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 3);
    Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
    // Now 2: the stg binding and the new org binding both fall in the queried set.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(),
        2);

    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvStg)).get(0), AuthorizeResult.ALLOWED);
    // The org binding allows Alter at the organization scope itself.
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingOrg)).get(0), AuthorizeResult.ALLOWED);
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvDev)).get(0), AuthorizeResult.ALLOWED);

    // bind alice to role with permission to add role bindings
    dbAuthWriter.addClusterRoleBinding(alice, "OrganizationAdmin", acmeOrg)
        .toCompletableFuture().get(1, TimeUnit.SECONDS);
    // Alice's binding leaves bob's count at 3.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 3);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(alice).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    // Two principals now hold bindings at acmeOrg, bob and alice, giving 2.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 2);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(),
        2);

    // remove bob's organization-level role binding
    dbAuthWriter.removeRoleBinding(bob, "OrganizationAdmin", acmeOrg).toCompletableFuture()
        .get(1, TimeUnit.SECONDS);
    // Bob drops from 3 bindings to 2; alice's org binding with the same role is untouched.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(alice).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    // Only alice's binding remains at acmeOrg.
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
    Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(),
        1);

    // Stg and dev stay allowed through bob's own environment bindings, while the organization
    // scope is denied now that his org binding is gone.
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvStg)).get(0), AuthorizeResult.ALLOWED);
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingOrg)).get(0), AuthorizeResult.DENIED);
    Assert.assertEquals(dbAuthorizer.authorize(bob, "",
        Collections.singletonList(doRoleBindingEnvDev)).get(0), AuthorizeResult.ALLOWED);
  }
}
