package io.confluent.security.auth.provider.ldap;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The {@code ldap.*} settings of the directory that holds users and groups. The
 * {@code ldap.java.naming.*} keys, without their {@code ldap.} prefix, are the JNDI environment
 * of the connections (provider URL with the base DN, and the bind used for searches).
 */
public class LdapConfig extends AbstractConfig {

  public static final String PREFIX = "ldap.";
  public static final String JNDI_PREFIX = PREFIX + "java.naming.";
  public static final String PROVIDER_URL_CONFIG = PREFIX + Context.PROVIDER_URL;
  public static final String REFRESH_INTERVAL_MS_CONFIG = "ldap.refresh.interval.ms";
  public static final String SEARCH_MODE_CONFIG = "ldap.search.mode";
  public static final String USER_SEARCH_BASE_CONFIG = "ldap.user.search.base";
  public static final String USER_NAME_ATTRIBUTE_CONFIG = "ldap.user.name.attribute";
  public static final String USER_MEMBEROF_ATTRIBUTE_CONFIG = "ldap.user.memberof.attribute";
  public static final String USER_MEMBEROF_ATTRIBUTE_PATTERN_CONFIG =
      "ldap.user.memberof.attribute.pattern";
  public static final String USER_PASSWORD_ATTRIBUTE_CONFIG = "ldap.user.password.attribute";
  public static final String GROUP_SEARCH_BASE_CONFIG = "ldap.group.search.base";
  public static final String GROUP_NAME_ATTRIBUTE_CONFIG = "ldap.group.name.attribute";
  public static final String GROUP_MEMBER_ATTRIBUTE_CONFIG = "ldap.group.member.attribute";
  public static final String GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG =
      "ldap.group.member.attribute.pattern";

  /** Where users and their groups are read from: the group entries or the user entries. */
  public enum SearchMode {
    GROUPS, USERS
  }

  private static final ConfigDef CONFIG_DEF = new ConfigDef()
      .define(PROVIDER_URL_CONFIG, Type.STRING, Importance.HIGH,
          "LDAP URL of the directory, with the base DN of the searches")
      .define(REFRESH_INTERVAL_MS_CONFIG, Type.LONG, 60000L, ConfigDef.Range.atLeast(1),
          Importance.MEDIUM, "How often users and groups are read again")
      .define(SEARCH_MODE_CONFIG, Type.STRING, SearchMode.GROUPS.name(),
          ConfigDef.ValidString.in(SearchMode.GROUPS.name(), SearchMode.USERS.name()),
          Importance.MEDIUM, "GROUPS: read group entries and their members; USERS: read user"
              + " entries and the groups they are a member of")
      .define(USER_SEARCH_BASE_CONFIG, Type.STRING, "ou=users", Importance.MEDIUM,
          "Base of the user entries, relative to the base DN")
      .define(USER_NAME_ATTRIBUTE_CONFIG, Type.STRING, "uid", Importance.MEDIUM,
          "Attribute of a user entry holding the user name")
      .define(USER_MEMBEROF_ATTRIBUTE_CONFIG, Type.STRING, "memberof", Importance.MEDIUM,
          "Attribute of a user entry holding the DNs of its groups (USERS mode)")
      .define(USER_MEMBEROF_ATTRIBUTE_PATTERN_CONFIG, Type.STRING, "", Importance.LOW,
          "Regex whose first group is the group name in a memberof value; when empty, the"
              + " value of the first RDN")
      .define(USER_PASSWORD_ATTRIBUTE_CONFIG, Type.STRING, null, Importance.MEDIUM,
          "When set, passwords are checked against this attribute (plain or {MD5}) instead of"
              + " binding as the user")
      .define(GROUP_SEARCH_BASE_CONFIG, Type.STRING, "ou=groups", Importance.MEDIUM,
          "Base of the group entries, relative to the base DN")
      .define(GROUP_NAME_ATTRIBUTE_CONFIG, Type.STRING, "cn", Importance.MEDIUM,
          "Attribute of a group entry holding the group name")
      .define(GROUP_MEMBER_ATTRIBUTE_CONFIG, Type.STRING, "member", Importance.MEDIUM,
          "Attribute of a group entry holding the DNs of its members (GROUPS mode)")
      .define(GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG, Type.STRING, "", Importance.LOW,
          "Regex whose first group is the user name in a member value; when empty, the value of"
              + " the first RDN");

  private static final String POOL_PROPERTY = "com.sun.jndi.ldap.connect.pool";

  private final Hashtable<String, Object> environment = new Hashtable<>();

  public LdapConfig(Map<?, ?> props) {
    super(CONFIG_DEF, props, false);
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put("com.sun.jndi.ldap.connect.timeout", "10000");
    environment.put("com.sun.jndi.ldap.read.timeout", "30000");
    props.forEach((name, value) -> {
      if (name.toString().startsWith(JNDI_PREFIX) && value != null) {
        environment.put(name.toString().substring(PREFIX.length()), value.toString());
      }
    });
  }

  /** Whether the settings name a directory. */
  public static boolean isConfigured(Map<?, ?> props) {
    Object url = props.get(PROVIDER_URL_CONFIG);
    return url != null && !url.toString().trim().isEmpty();
  }

  public SearchMode searchMode() {
    return SearchMode.valueOf(getString(SEARCH_MODE_CONFIG));
  }

  /** A connection bound as configured, for searches; closing it returns it to a pool. */
  public DirContext searchContext() throws NamingException {
    Hashtable<String, Object> env = new Hashtable<>(environment);
    env.putIfAbsent(POOL_PROPERTY, "true");
    return new InitialDirContext(env);
  }

  /** A connection bound as the given entry with the password: fails if they do not match. */
  public DirContext userContext(String dn, String password) throws NamingException {
    Hashtable<String, Object> env = new Hashtable<>(environment);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, dn);
    env.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialDirContext(env);
  }

  /** The pattern of a pattern setting, or null when it is empty. */
  public Pattern pattern(String name) {
    String pattern = getString(name);
    return pattern == null || pattern.isEmpty() ? null : Pattern.compile(pattern);
  }

  /**
   * The name in a DN value: the first group of the pattern when there is one (null when it does
   * not match), else the value of the first RDN.
   */
  static String nameInDn(String dn, Pattern pattern) {
    if (pattern != null) {
      Matcher matcher = pattern.matcher(dn);
      return matcher.matches() ? matcher.group(1) : null;
    }
    try {
      LdapName name = new LdapName(dn);
      return name.isEmpty() ? null : name.getRdn(name.size() - 1).getValue().toString();
    } catch (InvalidNameException e) {
      return null;
    }
  }
}
