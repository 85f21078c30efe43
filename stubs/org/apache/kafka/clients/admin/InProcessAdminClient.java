// Stands in for Kafka's admin client talking to the stand-in broker: an in-process client that
// asks a KafkaServer directly as the principal it logged in as. The operations callers use do
// their work on the broker; the others throw UnsupportedOperationException.
package org.apache.kafka.clients.admin;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ElectionType;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicCollection;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.quota.ClientQuotaAlteration;
import org.apache.kafka.common.quota.ClientQuotaFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Built directly on a KafkaServer and a principal rather than from client properties, it sends no
 * requests, and every options argument is ignored, so timeouts and flags such as includeSynonyms
 * have no effect.
 */
public class InProcessAdminClient extends AdminClient implements ConfluentAdmin {

  private static final String CLIENT_HOST = "127.0.0.1";

  private final KafkaServer broker;
  private final KafkaPrincipal principal;
  private final RuntimeException loginFailure;

  /** A client of the broker acting as the principal. */
  public InProcessAdminClient(KafkaServer broker, KafkaPrincipal principal) {
    this(broker, principal, null);
  }

  /** A client whose login failed: every call fails with that error. */
  public InProcessAdminClient(KafkaServer broker, RuntimeException loginFailure) {
    this(broker, null, loginFailure);
  }

  private InProcessAdminClient(KafkaServer broker, KafkaPrincipal principal,
                               RuntimeException loginFailure) {
    this.broker = broker;
    this.principal = principal;
    this.loginFailure = loginFailure;
  }

  /**
   * Runs the broker call on the caller's thread and returns an already completed future, unlike
   * Kafka's client, which completes futures later from its network thread; a login failure fails
   * each future with that same exception.
   */
  private <T> KafkaFuture<T> call(Supplier<T> brokerCall) {
    KafkaFutureImpl<T> future = new KafkaFutureImpl<>();
    try {
      if (loginFailure != null) {
        throw loginFailure;
      }
      future.complete(brokerCall.get());
    } catch (RuntimeException e) {
      future.completeExceptionally(e);
    }
    return future;
  }

  /**
   * Unsupported operations throw this from the method itself, whereas Kafka's client reports
   * failures through the result's futures.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not supported by the in-process admin client");
  }

  @Override
  public CreateTopicsResult createTopics(Collection<NewTopic> newTopics,
                                         CreateTopicsOptions options) {
    Map<String, KafkaFuture<CreateTopicsResult.TopicMetadataAndConfig>> futures = new HashMap<>();
    for (NewTopic topic : newTopics) {
      futures.put(topic.name(), call(() -> {
        broker.createTopic(principal, CLIENT_HOST, topic);
        // The topic id is freshly random and the config empty, not what the broker holds; an unset
        // partition count or replication factor (negative) is reported as 1.
        return new CreateTopicsResult.TopicMetadataAndConfig(Uuid.randomUuid(),
            Math.max(topic.numPartitions(), 1), Math.max(topic.replicationFactor(), 1),
            new Config(Collections.emptyList()));
      }));
    }
    return new CreateTopicsResult(futures);
  }

  /**
   * Closes nothing, so the client stays usable after close, unlike Kafka's client.
   */
  @Override
  public void close(Duration timeout) {
  }

  @Override
  public Map<MetricName, ? extends Metric> metrics() {
    // Always empty, where Kafka's client reports its network metrics.
    return Collections.emptyMap();
  }

  @Override
  public DeleteTopicsResult deleteTopics(
      TopicCollection topicCollection, DeleteTopicsOptions options) {
    throw unsupported();
  }

  @Override
  public ListTopicsResult listTopics(ListTopicsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeTopicsResult describeTopics(
      TopicCollection topicCollection, DescribeTopicsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeClusterResult describeCluster(DescribeClusterOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeAclsResult describeAcls(
      AclBindingFilter aclBindingFilter, DescribeAclsOptions options) {
    return new DescribeAclsResult(call(() ->
        broker.describeAcls(principal, CLIENT_HOST, aclBindingFilter)));
  }

  @Override
  public CreateAclsResult createAcls(Collection<AclBinding> collection, CreateAclsOptions options) {
    Map<AclBinding, KafkaFuture<Void>> futures = new HashMap<>();
    for (AclBinding binding : collection) {
      futures.put(binding, call(() -> {
        broker.createAcl(principal, CLIENT_HOST, binding);
        return null;
      }));
    }
    return new CreateAclsResult(futures);
  }

  @Override
  public DeleteAclsResult deleteAcls(
      Collection<AclBindingFilter> collection, DeleteAclsOptions options) {
    Map<AclBindingFilter, KafkaFuture<DeleteAclsResult.FilterResults>> futures = new HashMap<>();
    for (AclBindingFilter filter : collection) {
      futures.put(filter, call(() -> new DeleteAclsResult.FilterResults(
          broker.deleteAcls(principal, CLIENT_HOST, filter).stream()
              .map(binding -> new DeleteAclsResult.FilterResult(binding, null))
              .collect(Collectors.toList()))));
    }
    return new DeleteAclsResult(futures);
  }

  @Override
  public DescribeConfigsResult describeConfigs(
      Collection<ConfigResource> collection, DescribeConfigsOptions options) {
    Map<ConfigResource, KafkaFuture<Config>> futures = new HashMap<>();
    for (ConfigResource resource : collection) {
      futures.put(resource, call(() -> broker.describeConfigs(principal, CLIENT_HOST, resource)));
    }
    return new DescribeConfigsResult(futures);
  }

  @Override
  public AlterConfigsResult alterConfigs(
      Map<ConfigResource, Config> map, AlterConfigsOptions options) {
    // The older whole-config alter is refused here, though Kafka's client supports it; only
    // incrementalAlterConfigs reaches the broker.
    throw unsupported();
  }

  @Override
  public AlterConfigsResult incrementalAlterConfigs(
      Map<ConfigResource, Collection<AlterConfigOp>> map, AlterConfigsOptions options) {
    Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>();
    map.forEach((resource, ops) -> futures.put(resource, call(() -> {
      broker.alterConfigs(principal, CLIENT_HOST, resource, ops);
      return null;
    })));
    return new AlterConfigsResult(futures);
  }

  @Override
  public AlterReplicaLogDirsResult alterReplicaLogDirs(
      Map<TopicPartitionReplica, String> map, AlterReplicaLogDirsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeLogDirsResult describeLogDirs(
      Collection<Integer> collection, DescribeLogDirsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeReplicaLogDirsResult describeReplicaLogDirs(
      Collection<TopicPartitionReplica> collection, DescribeReplicaLogDirsOptions options) {
    throw unsupported();
  }

  @Override
  public CreatePartitionsResult createPartitions(
      Map<String, NewPartitions> map, CreatePartitionsOptions options) {
    throw unsupported();
  }

  @Override
  public DeleteRecordsResult deleteRecords(
      Map<TopicPartition, RecordsToDelete> map, DeleteRecordsOptions options) {
    throw unsupported();
  }

  @Override
  public CreateDelegationTokenResult createDelegationToken(CreateDelegationTokenOptions options) {
    throw unsupported();
  }

  @Override
  public RenewDelegationTokenResult renewDelegationToken(
      byte[] bytes, RenewDelegationTokenOptions options) {
    throw unsupported();
  }

  @Override
  public ExpireDelegationTokenResult expireDelegationToken(
      byte[] bytes, ExpireDelegationTokenOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeDelegationTokenResult describeDelegationToken(
      DescribeDelegationTokenOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeConsumerGroupsResult describeConsumerGroups(
      Collection<String> collection, DescribeConsumerGroupsOptions options) {
    throw unsupported();
  }

  @Override
  public ListConsumerGroupsResult listConsumerGroups(ListConsumerGroupsOptions options) {
    throw unsupported();
  }

  @Override
  public ListConsumerGroupOffsetsResult listConsumerGroupOffsets(
      Map<String, ListConsumerGroupOffsetsSpec> map, ListConsumerGroupOffsetsOptions options) {
    throw unsupported();
  }

  @Override
  public DeleteConsumerGroupsResult deleteConsumerGroups(
      Collection<String> collection, DeleteConsumerGroupsOptions options) {
    throw unsupported();
  }

  @Override
  public DeleteConsumerGroupOffsetsResult deleteConsumerGroupOffsets(
      String name, Set<TopicPartition> set, DeleteConsumerGroupOffsetsOptions options) {
    throw unsupported();
  }

  @Override
  public ElectLeadersResult electLeaders(
      ElectionType electionType, Set<TopicPartition> set, ElectLeadersOptions options) {
    throw unsupported();
  }

  @Override
  public AlterPartitionReassignmentsResult alterPartitionReassignments(
      Map<TopicPartition, Optional<NewPartitionReassignment>> map,
      AlterPartitionReassignmentsOptions options) {
    throw unsupported();
  }

  @Override
  public ListPartitionReassignmentsResult listPartitionReassignments(
      Optional<Set<TopicPartition>> optional, ListPartitionReassignmentsOptions options) {
    throw unsupported();
  }

  @Override
  public RemoveMembersFromConsumerGroupResult removeMembersFromConsumerGroup(
      String name, RemoveMembersFromConsumerGroupOptions options) {
    throw unsupported();
  }

  @Override
  public AlterConsumerGroupOffsetsResult alterConsumerGroupOffsets(
      String name,
      Map<TopicPartition, OffsetAndMetadata> map,
      AlterConsumerGroupOffsetsOptions options) {
    throw unsupported();
  }

  @Override
  public ListOffsetsResult listOffsets(
      Map<TopicPartition, OffsetSpec> map, ListOffsetsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeClientQuotasResult describeClientQuotas(
      ClientQuotaFilter clientQuotaFilter, DescribeClientQuotasOptions options) {
    throw unsupported();
  }

  @Override
  public AlterClientQuotasResult alterClientQuotas(
      Collection<ClientQuotaAlteration> collection, AlterClientQuotasOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeUserScramCredentialsResult describeUserScramCredentials(
      List<String> list, DescribeUserScramCredentialsOptions options) {
    throw unsupported();
  }

  @Override
  public AlterUserScramCredentialsResult alterUserScramCredentials(
      List<UserScramCredentialAlteration> list, AlterUserScramCredentialsOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeFeaturesResult describeFeatures(DescribeFeaturesOptions options) {
    throw unsupported();
  }

  @Override
  public UpdateFeaturesResult updateFeatures(
      Map<String, FeatureUpdate> map, UpdateFeaturesOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeMetadataQuorumResult describeMetadataQuorum(
      DescribeMetadataQuorumOptions options) {
    throw unsupported();
  }

  @Override
  public UnregisterBrokerResult unregisterBroker(int id, UnregisterBrokerOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeProducersResult describeProducers(
      Collection<TopicPartition> collection, DescribeProducersOptions options) {
    throw unsupported();
  }

  @Override
  public DescribeTransactionsResult describeTransactions(
      Collection<String> collection, DescribeTransactionsOptions options) {
    throw unsupported();
  }

  @Override
  public AbortTransactionResult abortTransaction(
      AbortTransactionSpec abortTransactionSpec, AbortTransactionOptions options) {
    throw unsupported();
  }

  @Override
  public ListTransactionsResult listTransactions(ListTransactionsOptions options) {
    throw unsupported();
  }

  @Override
  public FenceProducersResult fenceProducers(
      Collection<String> collection, FenceProducersOptions options) {
    throw unsupported();
  }

  @Override
  public ListClientMetricsResourcesResult listClientMetricsResources(
      ListClientMetricsResourcesOptions options) {
    throw unsupported();
  }

  @Override
  public Uuid clientInstanceId(Duration timeout) {
    throw unsupported();
  }

  @Override
  public AddRaftVoterResult addRaftVoter(
      int id, Uuid uuid, Set<RaftVoterEndpoint> set, AddRaftVoterOptions options) {
    throw unsupported();
  }

  @Override
  public RemoveRaftVoterResult removeRaftVoter(int id, Uuid uuid, RemoveRaftVoterOptions options) {
    throw unsupported();
  }
}
