/*
 * Implements ConfluentAdmin by passing each call, with its arguments unchanged, to a plain Admin
 * client held in a volatile field, and returns the delegate's own result object. Every override
 * reaches the target through delegate() rather than the field. A subclass can therefore redirect
 * all traffic by overriding delegate() or by calling setDelegate, and can wrap a single operation
 * by overriding it and calling super. The field is re-read on each call, so a swap applies from
 * the next call on any thread. Requests already issued stay with the client that received them,
 * and the class keeps no other state.
 */
package functional.stubs;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.AbortTransactionOptions;
import org.apache.kafka.clients.admin.AbortTransactionResult;
import org.apache.kafka.clients.admin.AbortTransactionSpec;
import org.apache.kafka.clients.admin.AddRaftVoterOptions;
import org.apache.kafka.clients.admin.AddRaftVoterResult;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterClientQuotasOptions;
import org.apache.kafka.clients.admin.AlterClientQuotasResult;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.AlterPartitionReassignmentsOptions;
import org.apache.kafka.clients.admin.AlterPartitionReassignmentsResult;
import org.apache.kafka.clients.admin.AlterReplicaLogDirsOptions;
import org.apache.kafka.clients.admin.AlterReplicaLogDirsResult;
import org.apache.kafka.clients.admin.AlterUserScramCredentialsOptions;
import org.apache.kafka.clients.admin.AlterUserScramCredentialsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.CreateAclsOptions;
import org.apache.kafka.clients.admin.CreateAclsResult;
import org.apache.kafka.clients.admin.CreateDelegationTokenOptions;
import org.apache.kafka.clients.admin.CreateDelegationTokenResult;
import org.apache.kafka.clients.admin.CreatePartitionsOptions;
import org.apache.kafka.clients.admin.CreatePartitionsResult;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteAclsOptions;
import org.apache.kafka.clients.admin.DeleteAclsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.DeleteConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteRecordsOptions;
import org.apache.kafka.clients.admin.DeleteRecordsResult;
import org.apache.kafka.clients.admin.DeleteTopicsOptions;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeAclsOptions;
import org.apache.kafka.clients.admin.DescribeAclsResult;
import org.apache.kafka.clients.admin.DescribeClientQuotasOptions;
import org.apache.kafka.clients.admin.DescribeClientQuotasResult;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeConfigsOptions;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.clients.admin.DescribeDelegationTokenOptions;
import org.apache.kafka.clients.admin.DescribeDelegationTokenResult;
import org.apache.kafka.clients.admin.DescribeFeaturesOptions;
import org.apache.kafka.clients.admin.DescribeFeaturesResult;
import org.apache.kafka.clients.admin.DescribeLogDirsOptions;
import org.apache.kafka.clients.admin.DescribeLogDirsResult;
import org.apache.kafka.clients.admin.DescribeMetadataQuorumOptions;
import org.apache.kafka.clients.admin.DescribeMetadataQuorumResult;
import org.apache.kafka.clients.admin.DescribeProducersOptions;
import org.apache.kafka.clients.admin.DescribeProducersResult;
import org.apache.kafka.clients.admin.DescribeReplicaLogDirsOptions;
import org.apache.kafka.clients.admin.DescribeReplicaLogDirsResult;
import org.apache.kafka.clients.admin.DescribeTopicsOptions;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.DescribeTransactionsOptions;
import org.apache.kafka.clients.admin.DescribeTransactionsResult;
import org.apache.kafka.clients.admin.DescribeUserScramCredentialsOptions;
import org.apache.kafka.clients.admin.DescribeUserScramCredentialsResult;
import org.apache.kafka.clients.admin.ElectLeadersOptions;
import org.apache.kafka.clients.admin.ElectLeadersResult;
import org.apache.kafka.clients.admin.ExpireDelegationTokenOptions;
import org.apache.kafka.clients.admin.ExpireDelegationTokenResult;
import org.apache.kafka.clients.admin.FeatureUpdate;
import org.apache.kafka.clients.admin.FenceProducersOptions;
import org.apache.kafka.clients.admin.FenceProducersResult;
import org.apache.kafka.clients.admin.ListClientMetricsResourcesOptions;
import org.apache.kafka.clients.admin.ListClientMetricsResourcesResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsOptions;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListConsumerGroupsOptions;
import org.apache.kafka.clients.admin.ListConsumerGroupsResult;
import org.apache.kafka.clients.admin.ListOffsetsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListPartitionReassignmentsOptions;
import org.apache.kafka.clients.admin.ListPartitionReassignmentsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.ListTransactionsOptions;
import org.apache.kafka.clients.admin.ListTransactionsResult;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RaftVoterEndpoint;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupOptions;
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupResult;
import org.apache.kafka.clients.admin.RemoveRaftVoterOptions;
import org.apache.kafka.clients.admin.RemoveRaftVoterResult;
import org.apache.kafka.clients.admin.RenewDelegationTokenOptions;
import org.apache.kafka.clients.admin.RenewDelegationTokenResult;
import org.apache.kafka.clients.admin.UnregisterBrokerOptions;
import org.apache.kafka.clients.admin.UnregisterBrokerResult;
import org.apache.kafka.clients.admin.UpdateFeaturesOptions;
import org.apache.kafka.clients.admin.UpdateFeaturesResult;
import org.apache.kafka.clients.admin.UserScramCredentialAlteration;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ElectionType;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicCollection;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionReplica;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.quota.ClientQuotaAlteration;
import org.apache.kafka.common.quota.ClientQuotaFilter;

/**
 * A ConfluentAdmin that forwards every call to a delegate admin client, which subclasses
 * may replace and whose calls they may intercept.
 */
public class DelegateConfluentAdmin implements ConfluentAdmin {

  /**
   * Volatile so that a setDelegate on one thread is seen by the next call on another. It is typed
   * as Admin, so any admin client, not only a ConfluentAdmin, can sit behind the ConfluentAdmin
   * face.
   */
  private volatile Admin delegate;

  /**
   * Takes the delegate without a check. If it is null, each forwarded call throws
   * NullPointerException until setDelegate supplies a client.
   */
  public DelegateConfluentAdmin(Admin delegate) {
    this.delegate = delegate;
  }

  /**
   * Changes the target for later calls only. The client being replaced is not closed here, so
   * whoever swaps it stays responsible for closing it, and results it already returned still
   * belong to it.
   */
  protected void setDelegate(Admin delegate) {
    this.delegate = delegate;
  }

  /**
   * Every override goes through this accessor. A subclass that overrides it can choose the target
   * per call without touching the field.
   */
  protected Admin delegate() {
    return delegate;
  }

  /**
   * Closes the current delegate, because the wrapper itself holds nothing else. The no-argument
   * close() that Admin supplies as a default also ends up here. Delegates replaced earlier by
   * setDelegate are not affected.
   */
  @Override
  public void close(Duration duration) {
    delegate().close(duration);
  }

  /**
   * The shorter createTopics that Admin supplies as a default passes default options into this
   * overload. Intercepting here therefore catches both forms, and the same holds for the other
   * option-taking overloads below.
   */
  @Override
  public CreateTopicsResult createTopics(Collection<NewTopic> collection, CreateTopicsOptions createTopicsOptions) {
    return delegate().createTopics(collection, createTopicsOptions);
  }

  /**
   * Takes a TopicCollection, which can hold topic names or topic ids. The Admin defaults that
   * accept a plain collection of names convert it and call this method, so every topic deletion
   * passes through here.
   */
  @Override
  public DeleteTopicsResult deleteTopics(TopicCollection topicCollection, DeleteTopicsOptions deleteTopicsOptions) {
    return delegate().deleteTopics(topicCollection, deleteTopicsOptions);
  }

  /**
   * Returns the delegate's ListTopicsResult itself. To filter or rewrite the topic names, an
   * override has to build a new result from the delegate's futures.
   */
  @Override
  public ListTopicsResult listTopics(ListTopicsOptions listTopicsOptions) {
    return delegate().listTopics(listTopicsOptions);
  }

  /**
   * As with deleteTopics, the Admin defaults that take topic names build a TopicCollection and
   * land in this overload.
   */
  @Override
  public DescribeTopicsResult describeTopics(TopicCollection topicCollection, DescribeTopicsOptions describeTopicsOptions) {
    return delegate().describeTopics(topicCollection, describeTopicsOptions);
  }

  /**
   * The answer describes whichever cluster the current delegate is connected to. After a
   * setDelegate, the same wrapper can report a different cluster.
   */
  @Override
  public DescribeClusterResult describeCluster(DescribeClusterOptions describeClusterOptions) {
    return delegate().describeCluster(describeClusterOptions);
  }

  /**
   * This layer adds no catch. Whatever the delegate throws, or completes exceptionally in its
   * futures, reaches the caller unchanged, here and in every method below.
   */
  @Override
  public DescribeAclsResult describeAcls(AclBindingFilter aclBindingFilter, DescribeAclsOptions describeAclsOptions) {
    return delegate().describeAcls(aclBindingFilter, describeAclsOptions);
  }

  @Override
  public CreateAclsResult createAcls(Collection<AclBinding> collection, CreateAclsOptions createAclsOptions) {
    return delegate().createAcls(collection, createAclsOptions);
  }

  @Override
  public DeleteAclsResult deleteAcls(Collection<AclBindingFilter> collection, DeleteAclsOptions deleteAclsOptions) {
    return delegate().deleteAcls(collection, deleteAclsOptions);
  }

  @Override
  public DescribeConfigsResult describeConfigs(Collection<ConfigResource> collection, DescribeConfigsOptions describeConfigsOptions) {
    return delegate().describeConfigs(collection, describeConfigsOptions);
  }

  /**
   * Sends a whole Config per resource. Per-key operations go through incrementalAlterConfigs below
   * instead, and both return AlterConfigsResult, so an override of one does not cover the other.
   */
  @Override
  public AlterConfigsResult alterConfigs(Map<ConfigResource, Config> map, AlterConfigsOptions alterConfigsOptions) {
    return delegate().alterConfigs(map, alterConfigsOptions);
  }

  @Override
  public AlterConfigsResult incrementalAlterConfigs(Map<ConfigResource, Collection<AlterConfigOp>> map, AlterConfigsOptions alterConfigsOptions) {
    return delegate().incrementalAlterConfigs(map, alterConfigsOptions);
  }

  /**
   * Maps each TopicPartitionReplica, a topic partition on one broker, to the log directory path it
   * should move to. The map is handed over as is.
   */
  @Override
  public AlterReplicaLogDirsResult alterReplicaLogDirs(Map<TopicPartitionReplica, String> map, AlterReplicaLogDirsOptions alterReplicaLogDirsOptions) {
    return delegate().alterReplicaLogDirs(map, alterReplicaLogDirsOptions);
  }

  @Override
  public DescribeLogDirsResult describeLogDirs(Collection<Integer> collection, DescribeLogDirsOptions describeLogDirsOptions) {
    return delegate().describeLogDirs(collection, describeLogDirsOptions);
  }

  @Override
  public DescribeReplicaLogDirsResult describeReplicaLogDirs(Collection<TopicPartitionReplica> collection, DescribeReplicaLogDirsOptions describeReplicaLogDirsOptions) {
    return delegate().describeReplicaLogDirs(collection, describeReplicaLogDirsOptions);
  }

  /**
   * Keys are topic names. Each NewPartitions carries the new total partition count for its topic,
   * passed through unchanged.
   */
  @Override
  public CreatePartitionsResult createPartitions(Map<String, NewPartitions> map, CreatePartitionsOptions createPartitionsOptions) {
    return delegate().createPartitions(map, createPartitionsOptions);
  }

  @Override
  public DeleteRecordsResult deleteRecords(Map<TopicPartition, RecordsToDelete> map, DeleteRecordsOptions deleteRecordsOptions) {
    return delegate().deleteRecords(map, deleteRecordsOptions);
  }

  @Override
  public CreateDelegationTokenResult createDelegationToken(CreateDelegationTokenOptions createDelegationTokenOptions) {
    return delegate().createDelegationToken(createDelegationTokenOptions);
  }

  /**
   * The hmac array is passed by reference, neither copied nor cleared here. The same applies to
   * expireDelegationToken below.
   */
  @Override
  public RenewDelegationTokenResult renewDelegationToken(byte[] hmac, RenewDelegationTokenOptions renewDelegationTokenOptions) {
    return delegate().renewDelegationToken(hmac, renewDelegationTokenOptions);
  }

  @Override
  public ExpireDelegationTokenResult expireDelegationToken(byte[] hmac, ExpireDelegationTokenOptions expireDelegationTokenOptions) {
    return delegate().expireDelegationToken(hmac, expireDelegationTokenOptions);
  }

  @Override
  public DescribeDelegationTokenResult describeDelegationToken(DescribeDelegationTokenOptions describeDelegationTokenOptions) {
    return delegate().describeDelegationToken(describeDelegationTokenOptions);
  }

  @Override
  public DescribeConsumerGroupsResult describeConsumerGroups(Collection<String> collection, DescribeConsumerGroupsOptions describeConsumerGroupsOptions) {
    return delegate().describeConsumerGroups(collection, describeConsumerGroupsOptions);
  }

  @Override
  public ListConsumerGroupsResult listConsumerGroups(ListConsumerGroupsOptions listConsumerGroupsOptions) {
    return delegate().listConsumerGroups(listConsumerGroupsOptions);
  }

  /**
   * Maps each group id to the partitions spec to read for that group, so several groups fit in one
   * call. The single-group defaults of Admin build such a map and come through here.
   */
  @Override
  public ListConsumerGroupOffsetsResult listConsumerGroupOffsets(Map<String, ListConsumerGroupOffsetsSpec> map, ListConsumerGroupOffsetsOptions listConsumerGroupOffsetsOptions) {
    return delegate().listConsumerGroupOffsets(map, listConsumerGroupOffsetsOptions);
  }

  @Override
  public DeleteConsumerGroupsResult deleteConsumerGroups(Collection<String> collection, DeleteConsumerGroupsOptions deleteConsumerGroupsOptions) {
    return delegate().deleteConsumerGroups(collection, deleteConsumerGroupsOptions);
  }

  /**
   * Takes one group id and the set of partitions whose committed offsets are removed for that
   * group only.
   */
  @Override
  public DeleteConsumerGroupOffsetsResult deleteConsumerGroupOffsets(String groupId, Set<TopicPartition> set, DeleteConsumerGroupOffsetsOptions deleteConsumerGroupOffsetsOptions) {
    return delegate().deleteConsumerGroupOffsets(groupId, set, deleteConsumerGroupOffsetsOptions);
  }

  @Override
  public ElectLeadersResult electLeaders(ElectionType electionType, Set<TopicPartition> set, ElectLeadersOptions electLeadersOptions) {
    return delegate().electLeaders(electionType, set, electLeadersOptions);
  }

  /**
   * For each partition, an empty Optional asks to cancel its reassignment, and a present one asks
   * for a new replica list. The map is forwarded unchanged.
   */
  @Override
  public AlterPartitionReassignmentsResult alterPartitionReassignments(Map<TopicPartition, Optional<NewPartitionReassignment>> map, AlterPartitionReassignmentsOptions alterPartitionReassignmentsOptions) {
    return delegate().alterPartitionReassignments(map, alterPartitionReassignmentsOptions);
  }

  /**
   * An empty Optional asks for every ongoing reassignment. The Admin defaults that take no
   * partition set pass one through here.
   */
  @Override
  public ListPartitionReassignmentsResult listPartitionReassignments(Optional<Set<TopicPartition>> optional, ListPartitionReassignmentsOptions listPartitionReassignmentsOptions) {
    return delegate().listPartitionReassignments(optional, listPartitionReassignmentsOptions);
  }

  @Override
  public RemoveMembersFromConsumerGroupResult removeMembersFromConsumerGroup(String groupId, RemoveMembersFromConsumerGroupOptions removeMembersFromConsumerGroupOptions) {
    return delegate().removeMembersFromConsumerGroup(groupId, removeMembersFromConsumerGroupOptions);
  }

  @Override
  public AlterConsumerGroupOffsetsResult alterConsumerGroupOffsets(String groupId, Map<TopicPartition, OffsetAndMetadata> map, AlterConsumerGroupOffsetsOptions alterConsumerGroupOffsetsOptions) {
    return delegate().alterConsumerGroupOffsets(groupId, map, alterConsumerGroupOffsetsOptions);
  }

  @Override
  public ListOffsetsResult listOffsets(Map<TopicPartition, OffsetSpec> map, ListOffsetsOptions listOffsetsOptions) {
    return delegate().listOffsets(map, listOffsetsOptions);
  }

  @Override
  public DescribeClientQuotasResult describeClientQuotas(ClientQuotaFilter clientQuotaFilter, DescribeClientQuotasOptions describeClientQuotasOptions) {
    return delegate().describeClientQuotas(clientQuotaFilter, describeClientQuotasOptions);
  }

  @Override
  public AlterClientQuotasResult alterClientQuotas(Collection<ClientQuotaAlteration> collection, AlterClientQuotasOptions alterClientQuotasOptions) {
    return delegate().alterClientQuotas(collection, alterClientQuotasOptions);
  }

  @Override
  public DescribeUserScramCredentialsResult describeUserScramCredentials(List<String> list, DescribeUserScramCredentialsOptions describeUserScramCredentialsOptions) {
    return delegate().describeUserScramCredentials(list, describeUserScramCredentialsOptions);
  }

  @Override
  public AlterUserScramCredentialsResult alterUserScramCredentials(List<UserScramCredentialAlteration> list, AlterUserScramCredentialsOptions alterUserScramCredentialsOptions) {
    return delegate().alterUserScramCredentials(list, alterUserScramCredentialsOptions);
  }

  @Override
  public DescribeFeaturesResult describeFeatures(DescribeFeaturesOptions describeFeaturesOptions) {
    return delegate().describeFeatures(describeFeaturesOptions);
  }

  @Override
  public UpdateFeaturesResult updateFeatures(Map<String, FeatureUpdate> map, UpdateFeaturesOptions updateFeaturesOptions) {
    return delegate().updateFeatures(map, updateFeaturesOptions);
  }

  @Override
  public DescribeMetadataQuorumResult describeMetadataQuorum(DescribeMetadataQuorumOptions describeMetadataQuorumOptions) {
    return delegate().describeMetadataQuorum(describeMetadataQuorumOptions);
  }

  /**
   * brokerId is a plain int, handed on without any range check in this class.
   */
  @Override
  public UnregisterBrokerResult unregisterBroker(int brokerId, UnregisterBrokerOptions unregisterBrokerOptions) {
    return delegate().unregisterBroker(brokerId, unregisterBrokerOptions);
  }

  @Override
  public DescribeProducersResult describeProducers(Collection<TopicPartition> collection, DescribeProducersOptions describeProducersOptions) {
    return delegate().describeProducers(collection, describeProducersOptions);
  }

  @Override
  public DescribeTransactionsResult describeTransactions(Collection<String> collection, DescribeTransactionsOptions describeTransactionsOptions) {
    return delegate().describeTransactions(collection, describeTransactionsOptions);
  }

  @Override
  public AbortTransactionResult abortTransaction(AbortTransactionSpec abortTransactionSpec, AbortTransactionOptions abortTransactionOptions) {
    return delegate().abortTransaction(abortTransactionSpec, abortTransactionOptions);
  }

  @Override
  public ListTransactionsResult listTransactions(ListTransactionsOptions listTransactionsOptions) {
    return delegate().listTransactions(listTransactionsOptions);
  }

  @Override
  public FenceProducersResult fenceProducers(Collection<String> collection, FenceProducersOptions fenceProducersOptions) {
    return delegate().fenceProducers(collection, fenceProducersOptions);
  }

  @Override
  public ListClientMetricsResourcesResult listClientMetricsResources(ListClientMetricsResourcesOptions listClientMetricsResourcesOptions) {
    return delegate().listClientMetricsResources(listClientMetricsResourcesOptions);
  }

  /**
   * Waits inside the delegate for at most the given duration. The id returned belongs to the
   * current delegate, so it changes after a setDelegate.
   */
  @Override
  public Uuid clientInstanceId(Duration duration) {
    return delegate().clientInstanceId(duration);
  }

  /**
   * The int id and the Uuid together pick the voter to add, and its endpoint set is passed as
   * given. removeRaftVoter below takes the same pair.
   */
  @Override
  public AddRaftVoterResult addRaftVoter(int id, Uuid uuid, Set<RaftVoterEndpoint> set, AddRaftVoterOptions addRaftVoterOptions) {
    return delegate().addRaftVoter(id, uuid, set, addRaftVoterOptions);
  }

  @Override
  public RemoveRaftVoterResult removeRaftVoter(int id, Uuid uuid, RemoveRaftVoterOptions removeRaftVoterOptions) {
    return delegate().removeRaftVoter(id, uuid, removeRaftVoterOptions);
  }

  /**
   * Exposes the current delegate's metric map. After a setDelegate, callers see the new client's
   * metrics, not a merge with the old one.
   */
  @Override
  public Map<MetricName, ? extends Metric> metrics() {
    return delegate().metrics();
  }
}
