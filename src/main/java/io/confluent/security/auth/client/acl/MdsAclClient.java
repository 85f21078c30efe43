package io.confluent.security.auth.client.acl;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.auth.client.rest.exceptions.RestClientException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.acl.AclBinding;

/**
 * Creates, describes and deletes the ACLs the MDS keeps by scope, through its REST API, at the
 * MDS URLs, with the credentials and TLS settings of the config (see {@link RestClient}). A call
 * that fails throws a RuntimeException.
 */
public class MdsAclClient implements Configurable, AutoCloseable {

  public static final String ACLS_PATH = "/security/1.0/acls";

  private RestClient restClient;

  @Override
  public void configure(Map<String, ?> configs) {
    restClient = new RestClient(configs);
  }

  /**
   * Creates the ACLs at the request's scope; returns those that could not be, with the reason.
   */
  public Map<AclBinding, String> createAcls(CreateAclsRequest request) {
    return send("POST", ACLS_PATH + "/batch", request,
        new TypeReference<Map<AclBinding, String>>() { });
  }

  public Collection<AclBinding> describeAcls(AclFilter request) {
    return send("POST", ACLS_PATH + "/search", request,
        new TypeReference<List<AclBinding>>() { });
  }

  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) {
    return send("DELETE", ACLS_PATH + "/batch", request, new TypeReference<DeleteAclsResult>() { });
  }

  private <T> T send(String method, String path, Object request, TypeReference<T> responseType) {
    try {
      return restClient.send(method, path, request, responseType);
    } catch (RestClientException e) {
      throw new RuntimeException(method + " " + path + " failed on the MDS", e);
    }
  }

  @Override
  public void close() {
  }
}
