package io.confluent.security.authorizer;

import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * The authorizer of brokers and of the MDS: super users may do everything; otherwise the rules
 * of the configured access rule providers decide, for the principal and its groups. A matching
 * DENY rule wins over ALLOW rules; without a matching ALLOW rule the action is denied.
 */
public class EmbeddedAuthorizer implements Authorizer, Closeable {

  public static final String ACCESS_RULE_PROVIDERS_CONFIG =
      "confluent.authorizer.access.rule.providers";
  public static final String SUPER_USERS_CONFIG = "super.users";

  // operations that an ALLOW rule for one of the listed operations also allows, as in Kafka ACLs
  private static final Map<Operation, List<Operation>> IMPLIED_BY = Map.of(
      new Operation("Describe"), Arrays.asList(new Operation("Read"), new Operation("Write"),
          new Operation("Delete"), new Operation("Alter")),
      new Operation("DescribeConfigs"), Collections.singletonList(new Operation("AlterConfigs")));

  private final boolean ownsProviders;
  private final List<AccessRuleProvider> providers = new CopyOnWriteArrayList<>();
  private volatile Set<KafkaPrincipal> superUsers = Collections.emptySet();

  public EmbeddedAuthorizer() {
    this.ownsProviders = true;
  }

  /**
   * An authorizer over providers that their owner configures, starts and closes; configure()
   * then reads only the super users.
   */
  public EmbeddedAuthorizer(Collection<? extends AccessRuleProvider> providers) {
    this.ownsProviders = false;
    this.providers.addAll(providers);
  }

  public void configure(Map<String, ?> configs) {
    Object users = configs.get(SUPER_USERS_CONFIG);
    superUsers = users == null ? Collections.emptySet()
        : Arrays.stream(users.toString().split(";"))
            .map(String::trim)
            .filter(user -> !user.isEmpty())
            .map(SecurityUtils::parseKafkaPrincipal)
            .collect(Collectors.toSet());
    if (ownsProviders) {
      Object names = configs.get(ACCESS_RULE_PROVIDERS_CONFIG);
      @SuppressWarnings("unchecked")
      List<String> providerNames = names == null ? Collections.emptyList()
          : (List<String>) ConfigDef.parseType(ACCESS_RULE_PROVIDERS_CONFIG, names,
              ConfigDef.Type.LIST);
      providers.clear();
      providers.addAll(ConfluentBuiltInProviders.loadAccessRuleProviders(providerNames));
      providers.forEach(provider -> provider.configure(configs));
    }
  }

  /**
   * Tells providers that listen for it the broker's cluster.
   */
  public void configureServerInfo(ConfluentAuthorizerServerInfo serverInfo) {
    providers.stream()
        .filter(provider -> provider instanceof ClusterResourceListener)
        .forEach(provider ->
            ((ClusterResourceListener) provider).onUpdate(serverInfo.clusterResource()));
  }

  /**
   * Starts the providers; the future completes, after running onStarted, when all are started.
   */
  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                       Map<String, ?> interBrokerListenerConfigs,
                                       Runnable onStarted) {
    CompletableFuture<?>[] futures = ownsProviders
        ? providers.stream()
            .map(provider -> provider.start(serverInfo, interBrokerListenerConfigs)
                .toCompletableFuture())
            .toArray(CompletableFuture[]::new)
        : new CompletableFuture<?>[0];
    return CompletableFuture.allOf(futures).thenRun(onStarted);
  }

  /**
   * The configured provider of that name, or null.
   */
  public AccessRuleProvider accessRuleProvider(String providerName) {
    return providers.stream()
        .filter(provider -> provider.providerName().equals(providerName))
        .findFirst()
        .orElse(null);
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal sessionPrincipal, String host,
                                         List<Action> actions) {
    if (isSuperUser(sessionPrincipal)) {
      return actions.stream().map(action -> AuthorizeResult.ALLOWED).collect(Collectors.toList());
    }
    return authorizeAccessRules(sessionPrincipal, host, actions);
  }

  /**
   * True if the principal or one of its groups is in super.users.
   */
  public boolean isSuperUser(KafkaPrincipal principal) {
    return principals(principal).stream().anyMatch(superUsers::contains);
  }

  /**
   * Authorizes the actions by the providers' rules alone, without super-user rights.
   */
  public List<AuthorizeResult> authorizeAccessRules(KafkaPrincipal sessionPrincipal, String host,
                                                    List<Action> actions) {
    Set<KafkaPrincipal> principals = principals(sessionPrincipal);
    return actions.stream()
        .map(action -> authorize(principals, host, action))
        .collect(Collectors.toList());
  }

  private AuthorizeResult authorize(Set<KafkaPrincipal> principals, String host, Action action) {
    List<AccessRule> rules = providers.stream()
        .flatMap(provider -> provider.accessRules(principals, action).stream())
        .collect(Collectors.toList());
    Operation operation = action.operation();
    boolean denied = rules.stream().anyMatch(rule ->
        rule.permissionType() == PermissionType.DENY && rule.matches(host, operation));
    if (denied) {
      return AuthorizeResult.DENIED;
    }
    List<Operation> implying = IMPLIED_BY.getOrDefault(operation, Collections.emptyList());
    boolean allowed = rules.stream().anyMatch(rule -> rule.permissionType() == PermissionType.ALLOW
        && (rule.matches(host, operation)
            || implying.stream().anyMatch(implied -> rule.matches(host, implied))));
    return allowed ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
  }

  // the session principal as a plain KafkaPrincipal, with its groups
  private Set<KafkaPrincipal> principals(KafkaPrincipal sessionPrincipal) {
    KafkaPrincipal user =
        new KafkaPrincipal(sessionPrincipal.getPrincipalType(), sessionPrincipal.getName());
    Set<KafkaPrincipal> principals = new HashSet<>();
    principals.add(user);
    providers.forEach(provider -> principals.addAll(provider.groups(user)));
    return principals;
  }

  @Override
  public void close() {
    if (ownsProviders) {
      providers.forEach(provider -> Utils.closeQuietly(provider, provider.providerName()));
    }
  }
}
