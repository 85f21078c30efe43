/*
 * Checks a user's password against an LDAP directory for the authentication that the base handler
 * drives. `configure` builds the LDAP settings, and it must run before `authenticate`.
 * `authenticate` first finds the user's single entry through `userEntry`. Then it either compares
 * each stored password value through `matches` or binds with the entry's name and the given
 * password.
 */
package io.confluent.rbacapi.login;

import io.confluent.security.auth.provider.ldap.LdapConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.AppConfigurationEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The users of an LDAP directory. A password is checked by binding as the user's entry, or,
 * when {@code ldap.user.password.attribute} is set, by comparing it with that attribute of the
 * entry, stored in clear or as {@code {MD5}base64}.
 */
public class LdapUserStore extends PasswordCallbackHandler {

  private static final Logger log = LoggerFactory.getLogger(LdapUserStore.class);
  private static final String MD5_PREFIX = "{MD5}";

  /**
   * Null until `configure` runs; `authenticate` reads it on every call.
   */
  private LdapConfig config;

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    config = new LdapConfig(configs);
  }

  @Override
  protected boolean authenticate(String user, String password) {
    String passwordAttribute = config.getString(LdapConfig.USER_PASSWORD_ATTRIBUTE_CONFIG);
    try {
      SearchResult entry = userEntry(user, passwordAttribute);
      if (entry == null) {
        return false;
      }
      if (passwordAttribute != null) {
        Attribute stored = entry.getAttributes().get(passwordAttribute);
        // A missing attribute ends the loop at once and the user is rejected. In a multi-valued
        // attribute, any one matching value is enough.
        for (int i = 0; stored != null && i < stored.size(); i++) {
          if (matches(stored.get(i), password)) {
            return true;
          }
        }
        return false;
      }
      // A successful bind proves the password, so the context is closed right away. A wrong
      // password surfaces as `AuthenticationException`.
      config.userContext(entry.getNameInNamespace(), password).close();
      return true;
    } catch (AuthenticationException e) {
      return false;
    } catch (NamingException e) {
      log.error("Could not authenticate {} with LDAP", user, e);
      return false;
    }
  }

  /** The one entry of the user, or null. */
  private SearchResult userEntry(String user, String passwordAttribute) throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Only the password attribute is fetched, or none at all, since the bind path needs just the
    // entry's name.
    controls.setReturningAttributes(passwordAttribute == null ? new String[0]
        : new String[] {passwordAttribute});
    DirContext context = config.searchContext();
    NamingEnumeration<SearchResult> results = null;
    try {
      // The user name is passed as the `{0}` filter argument, so JNDI escapes it rather than
      // splicing it into the filter.
      results = context.search(
          config.getString(LdapConfig.USER_SEARCH_BASE_CONFIG),
          "(" + config.getString(LdapConfig.USER_NAME_ATTRIBUTE_CONFIG) + "={0})",
          new Object[] {user}, controls);
      SearchResult entry = results.hasMore() ? results.next() : null;
      // No match or more than one match both give null, so an ambiguous user name is rejected.
      return entry == null || results.hasMore() ? null : entry;
    } finally {
      if (results != null) {
        results.close();
      }
      context.close();
    }
  }

  private static boolean matches(Object stored, String password) {
    byte[] value = stored instanceof byte[] ? (byte[]) stored
        : String.valueOf(stored).getBytes(StandardCharsets.UTF_8);
    byte[] given = password.getBytes(StandardCharsets.UTF_8);
    String text = new String(value, StandardCharsets.UTF_8);
    // The prefix is matched ignoring case, so `{md5}` also counts. The rest is decoded and
    // compared with the MD5 digest of the given password.
    if (text.regionMatches(true, 0, MD5_PREFIX, 0, MD5_PREFIX.length())) {
      try {
        value = Base64.getDecoder().decode(text.substring(MD5_PREFIX.length()));
        given = MessageDigest.getInstance("MD5").digest(given);
      } catch (IllegalArgumentException | NoSuchAlgorithmException e) {
        return false;
      }
    }
    return MessageDigest.isEqual(value, given);
  }
}
