package io.confluent.rbacapi.login;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * A user store that checks passwords: a NameCallback names the user, a following
 * PlainAuthenticateCallback is marked authenticated when its password is the user's.
 */
public abstract class PasswordCallbackHandler implements AuthenticateCallbackHandler {

  /** Whether the user exists with this password; an empty password never matches. */
  protected abstract boolean authenticate(String user, String password);

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String user = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        user = ((NameCallback) callback).getDefaultName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        PlainAuthenticateCallback plain = (PlainAuthenticateCallback) callback;
        String password = new String(plain.password());
        plain.authenticated(user != null && !user.isEmpty() && !password.isEmpty()
            && authenticate(user, password));
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  @Override
  public void close() {
  }
}
