/*
 * Builds one shared Jackson ObjectMapper that reads and writes Kafka's ACL classes and principals,
 * which carry no Jackson annotations themselves. Mixins lend constructor and accessor annotations
 * to the Kafka types; custom serializers write principals as their "Type:name" strings, both as
 * values and as map keys. AclBinding and AclBindingFilter map keys are written as the JSON text of
 * the key and parsed back through the same codec. addKafkaTypes is public so another mapper can
 * register the same setup.
 */
package io.confluent.security.authorizer.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * JSON of the authorizer's types, including Kafka's ACL types and principals
 * ("User:alice"), which also serve as map keys.
 */
public final class JsonMapper {

  /**
   * Shared by every caller of objectMapper, so changing its configuration affects all of them.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(addKafkaTypes(new SimpleModule("KafkaTypes")));

  private JsonMapper() {
  }

  public static ObjectMapper objectMapper() {
    return OBJECT_MAPPER;
  }

  public static SimpleModule addKafkaTypes(SimpleModule module) {
    // Each mixin's annotations are applied as if declared on the Kafka class it is paired with,
    // leaving the Kafka classes themselves untouched.
    module.setMixInAnnotation(ResourcePattern.class, ResourcePatternMixin.class);
    module.setMixInAnnotation(ResourcePatternFilter.class, ResourcePatternFilterMixin.class);
    module.setMixInAnnotation(AccessControlEntry.class, AccessControlEntryMixin.class);
    module.setMixInAnnotation(AccessControlEntryFilter.class, AccessControlEntryFilterMixin.class);
    module.setMixInAnnotation(AclBinding.class, AclBindingMixin.class);
    module.setMixInAnnotation(AclBindingFilter.class, AclBindingFilterMixin.class);
    // Principals are written as "Type:name", e.g. "User:alice", the form parseKafkaPrincipal reads
    // back.
    module.addSerializer(KafkaPrincipal.class, new JsonSerializer<KafkaPrincipal>() {
      @Override
      public void serialize(KafkaPrincipal principal, JsonGenerator generator,
                            SerializerProvider provider) throws IOException {
        generator.writeString(principal.toString());
      }
    });
    // Map keys take a separate serializer in Jackson, so the same string is registered again as a
    // field name.
    module.addKeySerializer(KafkaPrincipal.class, new JsonSerializer<KafkaPrincipal>() {
      @Override
      public void serialize(KafkaPrincipal principal, JsonGenerator generator,
                            SerializerProvider provider) throws IOException {
        generator.writeFieldName(principal.toString());
      }
    });
    module.addDeserializer(KafkaPrincipal.class, new JsonDeserializer<KafkaPrincipal>() {
      @Override
      public KafkaPrincipal deserialize(JsonParser parser, DeserializationContext context)
          throws IOException {
        // A string without the "Type:" separator makes parseKafkaPrincipal throw.
        return SecurityUtils.parseKafkaPrincipal(parser.getValueAsString());
      }
    });
    module.addKeyDeserializer(KafkaPrincipal.class, new KeyDeserializer() {
      @Override
      public Object deserializeKey(String key, DeserializationContext context) {
        return SecurityUtils.parseKafkaPrincipal(key);
      }
    });
    // Bindings and filters are composite, so no plain string form exists to use as a key.
    addJsonKeys(module, AclBinding.class);
    addJsonKeys(module, AclBindingFilter.class);
    return module;
  }

  // map keys of the type are written as the JSON of the key
  private static <T> void addJsonKeys(SimpleModule module, Class<T> type) {
    module.addKeySerializer(type, new JsonSerializer<T>() {
      @Override
      public void serialize(T key, JsonGenerator generator, SerializerProvider provider)
          throws IOException {
        // The whole key object is serialized and its JSON text becomes the field name, e.g. a
        // binding key yields a name holding {"pattern":...,"entry":...}; the cast needs the
        // generator to come from an ObjectMapper, whose registered mixins then apply.
        generator.writeFieldName(((ObjectMapper) generator.getCodec()).writeValueAsString(key));
      }
    });
    module.addKeyDeserializer(type, new KeyDeserializer() {
      @Override
      public Object deserializeKey(String key, DeserializationContext context) throws IOException {
        // Reverses the key serializer: the field name is parsed as JSON with the reading codec, so
        // the same mixins rebuild the binding or filter.
        return context.getParser().getCodec().getFactory().createParser(key).readValueAs(type);
      }
    });
  }

  /**
   * Getter auto-detection is off so only the annotated accessors become properties; a method such
   * as isUnknown would otherwise add an "unknown" field.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class ResourcePatternMixin {
    /**
     * Jackson pairs this creator with the Kafka constructor of the same parameter types; the mixin
     * body never runs.
     */
    @JsonCreator
    ResourcePatternMixin(@JsonProperty("resourceType") ResourceType resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    }

    /**
     * Kafka's accessors lack a get prefix, so they become properties only through these
     * annotations.
     */
    @JsonProperty
    abstract ResourceType resourceType();

    @JsonProperty
    abstract String name();

    @JsonProperty
    abstract PatternType patternType();
  }

  /**
   * Extends the pattern mixin to reuse its accessor annotations; the creator is declared again
   * because constructors are not inherited.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class ResourcePatternFilterMixin extends ResourcePatternMixin {
    @JsonCreator
    ResourcePatternFilterMixin(@JsonProperty("resourceType") ResourceType resourceType,
                               @JsonProperty("name") String name,
                               @JsonProperty("patternType") PatternType patternType) {
      super(resourceType, name, patternType);
    }
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class AccessControlEntryMixin {
    /**
     * The principal stays the raw "Type:name" string that Kafka's entry holds; the principal
     * deserializer above is not used for it.
     */
    @JsonCreator
    AccessControlEntryMixin(@JsonProperty("principal") String principal,
                            @JsonProperty("host") String host,
                            @JsonProperty("operation") AclOperation operation,
                            @JsonProperty("permissionType") AclPermissionType permissionType) {
    }

    @JsonProperty
    abstract String principal();

    @JsonProperty
    abstract String host();

    @JsonProperty
    abstract AclOperation operation();

    @JsonProperty
    abstract AclPermissionType permissionType();
  }

  /**
   * Reuses the entry accessors; the creator is repeated for the same reason as the pattern
   * filter's.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class AccessControlEntryFilterMixin extends AccessControlEntryMixin {
    @JsonCreator
    AccessControlEntryFilterMixin(@JsonProperty("principal") String principal,
                                  @JsonProperty("host") String host,
                                  @JsonProperty("operation") AclOperation operation,
                                  @JsonProperty("permissionType") AclPermissionType type) {
      super(principal, host, operation, type);
    }
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class AclBindingMixin {
    /**
     * The JSON fields pattern and entry nest objects handled by the ResourcePattern and
     * AccessControlEntry mixins.
     */
    @JsonCreator
    AclBindingMixin(@JsonProperty("pattern") ResourcePattern pattern,
                    @JsonProperty("entry") AccessControlEntry entry) {
    }

    @JsonProperty
    abstract ResourcePattern pattern();

    @JsonProperty
    abstract AccessControlEntry entry();
  }

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      isGetterVisibility = JsonAutoDetect.Visibility.NONE)
  abstract static class AclBindingFilterMixin {
    /**
     * The filter form nests patternFilter and entryFilter objects, read through the filter mixins.
     */
    @JsonCreator
    AclBindingFilterMixin(@JsonProperty("patternFilter") ResourcePatternFilter patternFilter,
                          @JsonProperty("entryFilter") AccessControlEntryFilter entryFilter) {
    }

    @JsonProperty
    abstract ResourcePatternFilter patternFilter();

    @JsonProperty
    abstract AccessControlEntryFilter entryFilter();
  }
}
