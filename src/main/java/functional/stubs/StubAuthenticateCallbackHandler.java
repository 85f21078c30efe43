/*
 * Plain SASL callback handler for tests that checks passwords against a fixed in-memory table of
 * two users, Alice and Bob.
 */
package functional.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

public class StubAuthenticateCallbackHandler implements AuthenticateCallbackHandler {

  /**
   * Passwords are held as char arrays and compared with Arrays.equals, so the length and every
   * character must match.
   */
  private final Map<String, char[]> users;
  
  public StubAuthenticateCallbackHandler() {
    users = new HashMap<>();
    users.put("Alice", "alice-secret".toCharArray());
    users.put("Bob", "bob-secret".toCharArray());
  }
  
  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
      List<AppConfigurationEntry> jaasConfigEntries) {

  }

  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // the user name comes from a NameCallback; a following PlainAuthenticateCallback
    // is authenticated when its password matches the stored one
    String userName = null;
    for (Callback callback: callbacks) {
      if (callback instanceof NameCallback) {
        // The name is read from the callback's default name.
        userName = ((NameCallback) callback).getDefaultName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        PlainAuthenticateCallback plainCallback = (PlainAuthenticateCallback) callback;
        // An empty or missing name, an unknown user or a wrong password leaves the callback
        // unauthenticated. The handler never sets it to false itself; for example, Bob with a
        // wrong password simply falls through.
        if (userName != null && !userName.isEmpty()) {
          char[] expectedPassword = users.get(userName);
          if (expectedPassword != null && Arrays.equals(expectedPassword, plainCallback.password())) {
            plainCallback.authenticated(true);
          }
        }
      }
    }
  }

  @Override
  public void close() {
    
  }
}
