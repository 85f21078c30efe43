/*
 * Loads user names and passwords from a text file once, in configure, and checks logins against
 * that map for PasswordCallbackHandler. configure must run before authenticate, since only
 * configure fills the map.
 */
package io.confluent.rbacapi.login;

import io.confluent.rbacapi.app.RbacApiAppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.ConfigException;

/**
 * The users of a file at {@code user.store.file.path}: one {@code user: password} line each.
 */
public class FileUserStore extends PasswordCallbackHandler {

  private final Map<String, String> passwords = new HashMap<>();

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    Object path = configs.get(RbacApiAppConfig.USER_STORE_FILE_PATH_CONFIG);
    if (path == null || path.toString().isEmpty()) {
      throw new ConfigException(RbacApiAppConfig.USER_STORE_FILE_PATH_CONFIG, path,
          "The FILE user store needs the path of its file");
    }
    try {
      for (String line : Files.readAllLines(Paths.get(path.toString()), StandardCharsets.UTF_8)) {
        // Splitting at the first colon lets a password contain colons.
        int colon = line.indexOf(':');
        // Lines with no colon, with the colon first, or starting with # are skipped. A later line
        // for the same user replaces an earlier one.
        if (colon > 0 && !line.trim().startsWith("#")) {
          passwords.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
    } catch (IOException e) {
      // An unreadable file fails configuration rather than leaving an empty store.
      throw new ConfigException(RbacApiAppConfig.USER_STORE_FILE_PATH_CONFIG, path,
          "Cannot read the user store file: " + e);
    }
  }

  @Override
  protected boolean authenticate(String user, String password) {
    // An unknown user is rejected before any comparison.
    String expected = passwords.get(user);
    return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
        password.getBytes(StandardCharsets.UTF_8));
  }
}
