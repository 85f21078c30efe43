/*
 * In-memory AuthStore for tests that always acts as the sole master writer, with writer id 0. It
 * serves the given auth cache and a writer that edits it, and reports fixed localhost:2020 URLs
 * for that writer node.
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.AuthWriter;
import io.confluent.security.auth.store.cache.DefaultAuthCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public class StubAuthStore implements AuthStore {

  public static final String STUB_HTTP_NODE = "http://localhost:2020";
  public static final String STUB_HTTPS_NODE = "https://localhost:2020";

  private final AuthWriter authWriter;
  private AuthCache authCache;

  /**
   * The cache must be a DefaultAuthCache, because the default writer is built over it.
   */
  public StubAuthStore(AuthCache authCache) {
    this.authCache = authCache;
    this.authWriter = new StubAuthWriter((DefaultAuthCache) authCache);
  }

  public StubAuthStore(AuthCache authCache, AuthWriter authWriter) {
    this.authCache = authCache;
    this.authWriter = authWriter;
  }

  @Override
  public CompletionStage<Void> startReader() {
    // No reader or service is started; both start methods return null.
    return null;
  }

  @Override
  public CompletionStage<Void> startService(Collection<URL> urls) {
    return null;
  }

  @Override
  public Integer masterWriterId() {
    return 0;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public AuthWriter writer() {
    return authWriter;
  }

  @Override
  public boolean isMasterWriter() {
    return true;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    try {
      // Only the exact string http selects the http URL; any other value, including HTTPS or null,
      // yields the https one.
      if ("http".equals(protocol)) {
        return new URL(STUB_HTTP_NODE);
      } else {
        return new URL(STUB_HTTPS_NODE);
      }
    } catch (MalformedURLException e) {
      // the node URLs are constants, so this exception should never be thrown
      throw new IllegalArgumentException();
    }
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    // The single active node is the master writer itself.
    return Collections.singletonList(masterWriterUrl(protocol));
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
