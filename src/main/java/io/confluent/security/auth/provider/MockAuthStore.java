/*
 * A store backed only by a DefaultAuthCache built from the given roles. Because writer() returns
 * null, the inherited isMasterWriter() is false. Because activeNodeUrls is empty,
 * masterWriterUrl() is null. Starting and closing do nothing, so the cache is usable as soon as
 * the store is constructed.
 */
package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A store that is only an in-memory cache, changed through the cache itself: it has no writer
 * and no nodes.
 */
public class MockAuthStore implements AuthStore {

  private final DefaultAuthCache authCache;

  public MockAuthStore(RbacRoles rbacRoles, Scope rootScope) {
    this.authCache = new DefaultAuthCache(rbacRoles, rootScope);
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> nodeUrls) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns the concrete type so that callers can use put and remove, which are not part of
   * AuthCache.
   */
  @Override
  public DefaultAuthCache authCache() {
    return authCache;
  }

  /**
   * A null writer is what makes the default isMasterWriter() return false.
   */
  @Override
  public AuthWriter writer() {
    return null;
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return Collections.emptyList();
  }

  @Override
  public void close() {
  }
}
