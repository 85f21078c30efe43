// Stands in for the Confluent Server broker (kafka.server.KafkaServer) in ZooKeeper mode: a
// plain in-process broker with no Kafka wire protocol. Its listeners are addresses that
// in-process clients find it by; it authenticates them against the cluster's SCRAM users,
// or, on a listener with a token key, against tokens the MDS issued (OAUTHBEARER); it decides
// what they may do through its authorizer and keeps topics and ACLs in its cluster's ZooKeeper
// (of the partitions' logs it keeps only the end offsets, since no client fetches), with its
// dynamic configs (DynamicBrokerConfig). With an authorizer it may host the Metadata Service
// (MDS), which the broker reconfigures when its configs change.
package kafka.server;

import io.confluent.kafka.http.server.KafkaHttpServer;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.store.kafka.KafkaAuthStore;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders.AccessRuleProviders;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;
import kafka.zk.EmbeddedZookeeper;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.InProcessAdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.errors.ClusterAuthorizationException;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.errors.UnsupportedSaslMechanismException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.apache.kafka.server.http.MetadataServer;
import org.apache.kafka.server.http.MetadataServerFactory;
import org.jose4j.jwt.consumer.InvalidJwtException;

public class KafkaServer {

  public static final String METADATA_BOOTSTRAP_SERVERS = "confluent.metadata.bootstrap.servers";
  /** The public key PEM a listener checks OAUTHBEARER tokens with, by lower-case listener name. */
  public static final String LISTENER_TOKEN_KEY_PATH = "listener.name.%s.oauthbearer."
      + JwtProvider.TOKEN_KEY_PATH;
  private static final String CLUSTER_RESOURCE_NAME = "kafka-cluster";

  /** The listeners of the running brokers of this JVM, by host:port. */
  private static final Map<String, Listener> LISTENING = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(42000);

  /** A broker's listener, as a client connecting to its address finds it. */
  public record Listener(KafkaServer broker, Endpoint endpoint) {
  }

  private final KafkaConfig config;
  private final List<Endpoint> endpoints = new CopyOnWriteArrayList<>();
  private final Map<String, JwtProvider> tokenValidators = new ConcurrentHashMap<>();
  private final Map<TopicPartition, AtomicLong> logEndOffsets = new ConcurrentHashMap<>();
  private final Metrics metrics = new Metrics();
  private EmbeddedZookeeper zk;
  private DynamicBrokerConfig dynamicConfig;
  private final AclAuthorizer zkAcls = new AclAuthorizer();
  private EmbeddedAuthorizer authorizer;
  private MetadataServer metadataServer = MetadataServerFactory.none();
  private InProcessAdminClient internalAdmin;

  public KafkaServer(KafkaConfig config) {
    this.config = config;
  }

  public String clusterId() {
    return zk.clusterId();
  }

  public Optional<Authorizer> authorizer() {
    return Optional.ofNullable(authorizer);
  }

  public MetadataServer metadataServer() {
    return metadataServer;
  }

  public Optional<KafkaHttpServer> httpServer() {
    return metadataServer.httpServer();
  }

  public Optional<Endpoint> endpoint(String listenerName) {
    return endpoints.stream().filter(e -> e.listenerName().get().equals(listenerName)).findFirst();
  }

  /** The listener of a running broker at the first of the addresses that has one. */
  public static Optional<Listener> listenerAt(String bootstrapServers) {
    return Arrays.stream(bootstrapServers.split(","))
        .map(address -> LISTENING.get(address.trim()))
        .filter(listener -> listener != null)
        .findFirst();
  }

  public synchronized void startup() {
    String zkConnect = config.getString(KafkaConfig.ZK_CONNECT);
    zk = EmbeddedZookeeper.connect(zkConnect).orElseThrow(() ->
        new KafkaException("Timed out waiting for connection to ZooKeeper at " + zkConnect));
    zkAcls.configure(Collections.singletonMap(KafkaConfig.ZK_CONNECT, zkConnect));
    dynamicConfig = new DynamicBrokerConfig(config, zk);
    try {
      bindListeners();
      if (!config.getString(KafkaConfig.AUTHORIZER_CLASS_NAME).isEmpty()) {
        startSecurity();
      }
    } catch (RuntimeException e) {
      shutdown();
      throw e;
    }
  }

  private void bindListeners() {
    Map<String, SecurityProtocol> protocols = new HashMap<>();
    for (String entry : config.getString(KafkaConfig.LISTENER_SECURITY_PROTOCOL_MAP).split(",")) {
      String[] nameAndProtocol = entry.trim().split(":");
      protocols.put(nameAndProtocol[0], SecurityProtocol.forName(nameAndProtocol[1]));
    }
    for (String listener : config.getList(KafkaConfig.LISTENERS)) {
      String name = listener.substring(0, listener.indexOf("://"));
      SecurityProtocol protocol = protocols.get(name);
      if (protocol == null) {
        throw new ConfigException(KafkaConfig.LISTENER_SECURITY_PROTOCOL_MAP,
            config.getString(KafkaConfig.LISTENER_SECURITY_PROTOCOL_MAP),
            "No security protocol defined for listener " + name);
      }
      String host = Utils.getHost(listener);
      host = host == null || host.isEmpty() || host.equals("0.0.0.0") ? "localhost" : host;
      int port = Utils.getPort(listener);
      // Port 0 takes the next number from a counter starting at 42001. Kafka's broker instead gets
      // an ephemeral port from the OS.
      port = port == 0 ? NEXT_PORT.incrementAndGet() : port;
      Endpoint endpoint = new Endpoint(name, protocol, host, port);
      // Only listeners of this JVM count as taken. The real broker gets this error from a failed
      // socket bind, which also sees ports held by other processes.
      if (LISTENING.putIfAbsent(host + ":" + port, new Listener(this, endpoint)) != null) {
        throw new KafkaException("Socket server failed to bind to " + host + ":" + port
            + ": Address already in use.");
      }
      endpoints.add(endpoint);
      Object tokenKeyPath = config.originals().get(
          String.format(LISTENER_TOKEN_KEY_PATH, name.toLowerCase(Locale.ROOT)));
      if (tokenKeyPath != null) {
        JwtProvider validator = new JwtProvider();
        validator.configurePublicKey(Collections.singletonMap(JwtProvider.TOKEN_KEY_PATH,
            tokenKeyPath));
        tokenValidators.put(name, validator);
      }
    }
  }

  private void startSecurity() {
    Map<String, Object> configs = dynamicConfig.currentConfigs();
    ConfluentAuthorizerServerInfo serverInfo = serverInfo();
    authorizer = new EmbeddedAuthorizer();
    authorizer.configure(configs);
    ConfluentProvider confluentProvider =
        (ConfluentProvider) authorizer.accessRuleProvider(AccessRuleProviders.CONFLUENT.name());
    AuthStore authStore = null;
    if (confluentProvider != null) {
      authStore = metadataStore(configs);
      confluentProvider.setAuthStore(authStore);
    }
    authorizer.configureServerInfo(serverInfo);
    try {
      authorizer.start(serverInfo, configs, () -> { }).get();
    } catch (InterruptedException | ExecutionException e) {
      throw new KafkaException("The authorizer failed to start", e);
    }

    metadataServer = MetadataServerFactory.create(configs);
    if (metadataServer != MetadataServerFactory.none()) {
      AuthStore mdsStore = authStore != null ? authStore : providerStore().orElseThrow(() ->
          new ConfigException(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_CONFIG,
              configs.get(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_CONFIG),
              "The Metadata Service needs an access rule provider that keeps a metadata store"));
      internalAdmin = new InProcessAdminClient(this, ownPrincipal());
      metadataServer.start(serverInfo, authorizer, mdsStore, internalAdmin);
      if (metadataServer instanceof Reconfigurable) {
        dynamicConfig.addReconfigurable((Reconfigurable) metadataServer);
      }
    }
  }

  /** The metadata store of the first provider that keeps one, e.g. in a database. */
  private Optional<AuthStore> providerStore() {
    return Arrays.stream(AccessRuleProviders.values())
        .map(name -> authorizer.accessRuleProvider(name.name()))
        .filter(provider -> provider instanceof ConfluentProvider)
        .map(provider -> ((ConfluentProvider) provider).authStore())
        .filter(Objects::nonNull)
        .findFirst();
  }

  /**
   * The role binding store of the metadata cluster: this cluster's when the broker hosts the
   * MDS, else that of the cluster at the metadata bootstrap servers (or the store its MDS uses).
   */
  private AuthStore metadataStore(Map<String, Object> configs) {
    Object mdsListeners = configs.get(MetadataServerFactory.METADATA_SERVER_LISTENERS);
    if (mdsListeners != null && !mdsListeners.toString().trim().isEmpty()) {
      return zk.metadataStore(() -> {
        KafkaAuthStore store = new KafkaAuthStore();
        store.configure(configs);
        store.startReader().toCompletableFuture().join();
        return store;
      });
    }
    Object bootstrap = configs.get(METADATA_BOOTSTRAP_SERVERS);
    if (bootstrap == null || bootstrap.toString().trim().isEmpty()) {
      throw new ConfigException(METADATA_BOOTSTRAP_SERVERS, bootstrap, "The CONFLUENT access "
          + "rule provider needs the metadata cluster's bootstrap servers on a broker that does "
          + "not host the Metadata Service");
    }
    return listenerAt(bootstrap.toString()).flatMap(l -> l.broker().zk.metadataStore()
            .or(() -> l.broker().providerStore()))
        .orElseThrow(() -> new ConfigException(METADATA_BOOTSTRAP_SERVERS, bootstrap,
            "No metadata cluster is running there"));
  }

  private ConfluentAuthorizerServerInfo serverInfo() {
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource(clusterId());
      }

      @Override
      public int brokerId() {
        return config.brokerId();
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.unmodifiableList(endpoints);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return KafkaServer.this.interBrokerEndpoint();
      }

      @Override
      public Metrics metrics() {
        return metrics;
      }
    };
  }

  private Endpoint interBrokerEndpoint() {
    String name = config.getString(KafkaConfig.INTER_BROKER_LISTENER_NAME);
    return name == null ? endpoints.get(0) : endpoint(name).orElseThrow(() ->
        new ConfigException(KafkaConfig.INTER_BROKER_LISTENER_NAME, name, "No such listener"));
  }

  /** The broker's own principal: its login on the inter-broker listener. */
  private KafkaPrincipal ownPrincipal() {
    Endpoint endpoint = interBrokerEndpoint();
    Object mechanism = config.originals().get("sasl.mechanism.inter.broker.protocol");
    Object jaasConfig = config.originals().get("listener.name."
        + endpoint.listenerName().get().toLowerCase(Locale.ROOT) + "."
        + String.valueOf(mechanism).toLowerCase(Locale.ROOT) + "." + SaslConfigs.SASL_JAAS_CONFIG);
    if (!endpoint.securityProtocol().name().startsWith("SASL") || jaasConfig == null) {
      return KafkaPrincipal.ANONYMOUS;
    }
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE,
        loginOption(jaasConfig.toString(), "username"));
  }

  private static String loginOption(String jaasConfig, String option) {
    JaasContext context = JaasContext.loadClientContext(
        Collections.singletonMap(SaslConfigs.SASL_JAAS_CONFIG, new Password(jaasConfig)));
    return JaasContext.configEntryOption(context.configurationEntries(), option, null);
  }

  /**
   * The principal of a client on the listener, logging in with the SASL mechanism and JAAS
   * config: anonymous on a listener without SASL, else a SCRAM user of the cluster.
   */
  public KafkaPrincipal authenticate(Endpoint endpoint, String saslMechanism, String jaasConfig) {
    if (!endpoint.securityProtocol().name().startsWith("SASL")) {
      return KafkaPrincipal.ANONYMOUS;
    }
    String user = jaasConfig == null || jaasConfig.isEmpty() ? null
        : loginOption(jaasConfig, "username");
    String password = user == null ? null : loginOption(jaasConfig, "password");
    // The clear password is compared with the stored one and no SCRAM challenge exchange runs.
    // saslMechanism is used only in the error message.
    if (user == null || !zk.scramPassword(user).filter(p -> p.equals(password)).isPresent()) {
      throw new SaslAuthenticationException("Authentication failed during authentication due "
          + "to invalid credentials with SASL mechanism " + saslMechanism);
    }
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user);
  }

  /** The principal of a client logging in with a token (OAUTHBEARER) on the listener. */
  public KafkaPrincipal authenticateToken(Endpoint endpoint, String token) {
    JwtProvider validator = tokenValidators.get(endpoint.listenerName().get());
    if (validator == null) {
      throw new UnsupportedSaslMechanismException("Listener " + endpoint.listenerName().get()
          + " does not take tokens");
    }
    try {
      return validator.principal(token);
    } catch (InvalidJwtException e) {
      throw new SaslAuthenticationException("Authentication failed: invalid token", e);
    }
  }

  /** Whether the broker lets the principal do the operation on the resource of its cluster. */
  public boolean authorize(KafkaPrincipal principal, String host, String resourceType,
                           String resourceName, String operation) {
    if (authorizer == null) {
      return true;
    }
    Action action = new Action(Scope.kafkaClusterScope(clusterId()),
        new ResourceType(resourceType), resourceName, new Operation(operation));
    return authorizer.authorize(principal, host, Collections.singletonList(action)).get(0)
        == AuthorizeResult.ALLOWED;
  }

  /** DescribeAcls, as the principal asks it: the matching ACLs of the cluster's ZooKeeper. */
  public Collection<AclBinding> describeAcls(KafkaPrincipal principal, String host,
                                             AclBindingFilter filter) {
    authorizeCluster(principal, host, "Describe");
    List<AclBinding> acls = new ArrayList<>();
    zkAcls.acls(filter).forEach(acls::add);
    return acls;
  }

  /** CreateAcls for one ACL, as the principal asks it, in the cluster's ZooKeeper. */
  public void createAcl(KafkaPrincipal principal, String host, AclBinding binding) {
    authorizeCluster(principal, host, "Alter");
    zkAcls.createAcls(null, Collections.singletonList(binding)).get(0).join().exception()
        .ifPresent(e -> {
          throw e;
        });
  }

  /** DeleteAcls for one filter, as the principal asks it; returns the ACLs deleted. */
  public List<AclBinding> deleteAcls(KafkaPrincipal principal, String host,
                                     AclBindingFilter filter) {
    authorizeCluster(principal, host, "Alter");
    return zkAcls.deleteAcls(null, Collections.singletonList(filter)).get(0).join()
        .aclBindingDeleteResults().stream()
        .map(AclDeleteResult.AclBindingDeleteResult::aclBinding)
        .collect(Collectors.toList());
  }

  private void authorizeCluster(KafkaPrincipal principal, String host, String operation) {
    if (!authorize(principal, host, "Cluster", CLUSTER_RESOURCE_NAME, operation)) {
      throw new ClusterAuthorizationException("Cluster authorization failed.");
    }
  }

  /** DescribeConfigs for one resource, as the principal asks it. */
  public Config describeConfigs(KafkaPrincipal principal, String host, ConfigResource resource) {
    // Every resource, topics included, is checked against Cluster DescribeConfigs. Kafka checks a
    // topic's configs against that topic's own ACLs.
    authorizeCluster(principal, host, "DescribeConfigs");
    return dynamicConfig.describe(resource);
  }

  /** IncrementalAlterConfigs for one resource, as the principal asks it. */
  public void alterConfigs(KafkaPrincipal principal, String host, ConfigResource resource,
                           Collection<AlterConfigOp> ops) {
    // As in describeConfigs, topic resources are checked against the cluster rather than against
    // the topic, as Kafka does.
    authorizeCluster(principal, host, "AlterConfigs");
    dynamicConfig.alter(resource, ops);
  }

  /** CreateTopics for one topic, as the principal asks it. */
  public void createTopic(KafkaPrincipal principal, String host, NewTopic topic) {
    if (!authorize(principal, host, "Cluster", CLUSTER_RESOURCE_NAME, "Create")
        && !authorize(principal, host, "Topic", topic.name(), "Create")) {
      throw new TopicAuthorizationException(Collections.singleton(topic.name()));
    }
    // A topic without a partition count gets 1 partition, not the broker's num.partitions as in
    // Kafka. The replication factor is ignored.
    if (!zk.createTopic(topic.name(), Math.max(topic.numPartitions(), 1))) {
      throw new TopicExistsException("Topic '" + topic.name() + "' already exists.");
    }
  }

  /**
   * Produce of one record, as the principal asks it. A missing topic is first made with one
   * partition if the principal may create it (auto-creation). The record goes to its partition,
   * else to that of its key's hash, else to partition 0.
   */
  public RecordMetadata produce(KafkaPrincipal principal, String host,
                                ProducerRecord<byte[], byte[]> record) {
    String topic = record.topic();
    if (!zk.partitions(topic).isPresent()) {
      try {
        // This auto-creation ignores auto.create.topics.enable, which Kafka honours.
        createTopic(principal, host, new NewTopic(topic, Optional.empty(), Optional.empty()));
      } catch (TopicExistsException e) {
        // made meanwhile
      }
    }
    if (!authorize(principal, host, "Topic", topic, "Write")) {
      throw new TopicAuthorizationException(Collections.singleton(topic));
    }
    int partitions = zk.partitions(topic).get();
    int partition = record.partition() != null ? record.partition()
        : record.key() == null ? 0 : Utils.toPositive(Utils.murmur2(record.key())) % partitions;
    if (partition < 0 || partition >= partitions) {
      throw new UnknownTopicOrPartitionException("No partition " + partition + " in " + topic);
    }
    TopicPartition topicPartition = new TopicPartition(topic, partition);
    long offset = logEndOffsets.computeIfAbsent(topicPartition, tp -> new AtomicLong())
        .getAndIncrement();
    return new RecordMetadata(topicPartition, offset, 0,
        record.timestamp() != null ? record.timestamp() : System.currentTimeMillis(),
        record.key() == null ? -1 : record.key().length,
        record.value() == null ? -1 : record.value().length);
  }

  public synchronized void shutdown() {
    endpoints.forEach(e -> LISTENING.remove(e.host() + ":" + e.port()));
    endpoints.clear();
    if (dynamicConfig != null) {
      dynamicConfig.close();
    }
    tokenValidators.clear();
    metadataServer.close();
    metadataServer = MetadataServerFactory.none();
    if (internalAdmin != null) {
      internalAdmin.close();
      internalAdmin = null;
    }
    if (authorizer != null) {
      Utils.closeQuietly(authorizer, "authorizer");
      authorizer = null;
    }
    metrics.close();
  }
}
