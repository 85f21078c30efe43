package io.confluent.security.authorizer.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.kafka.common.config.ConfigException;

/**
 * The access rule providers built into the authorizer, by the names configurations use.
 */
public final class ConfluentBuiltInProviders {

  public enum AccessRuleProviders {
    CONFLUENT,
    MULTI_TENANT,
    MOCK_RBAC,
    CC_CONTROL_PLANE_MDS_DB
  }

  private ConfluentBuiltInProviders() {
  }

  /**
   * New instances of the named providers, in the order of the names.
   */
  public static List<AccessRuleProvider> loadAccessRuleProviders(List<String> names) {
    Map<String, AccessRuleProvider> available = new HashMap<>();
    for (AccessRuleProvider provider : ServiceLoader.load(AccessRuleProvider.class,
        AccessRuleProvider.class.getClassLoader())) {
      available.putIfAbsent(provider.providerName(), provider);
    }
    List<AccessRuleProvider> providers = new ArrayList<>();
    for (String name : names) {
      AccessRuleProvider provider = available.get(name);
      if (provider == null) {
        throw new ConfigException("Unknown access rule provider " + name);
      }
      providers.add(provider);
    }
    return providers;
  }
}
