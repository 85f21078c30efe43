/*
 * Keeps the sets of LDAP user and group names and, when a cache is given, each user's groups in
 * that cache, rebuilt from a full directory search. start runs refresh once on the calling thread,
 * then on a daemon thread with a fixed delay. refresh picks group entries or user entries by
 * search mode and passes each to a callback that fills a sorted user-to-groups map. It then
 * publishes the new sets through volatile fields and brings the cache in line. When a search
 * fails, the previous sets and cache entries stay as they were.
 */
package io.confluent.security.auth.provider.ldap;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.UserKey;
import io.confluent.security.auth.store.data.UserValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The users and groups of an LDAP directory, read again every {@code ldap.refresh.interval.ms}.
 * In GROUPS mode every group is known and a user only while a member of a group; in USERS mode
 * every user is known and a group only while it has a member. The groups of each known user are
 * kept in the metadata cache, where role bindings and super users of groups are resolved.
 */
public class LdapGroupManager implements AutoCloseable {

  public static final String GROUP_TYPE = "Group";
  private static final Logger log = LoggerFactory.getLogger(LdapGroupManager.class);

  private final LdapConfig config;
  private final DefaultAuthCache authCache;
  private final Pattern memberPattern;
  private final Pattern memberOfPattern;
  /**
   * Null until start and again after close; read and written only under this object's monitor.
   */
  private ScheduledExecutorService executor;
  /**
   * Both sets are replaced whole by refresh and never changed in place, so users() and groups()
   * see one refresh's result without taking the lock.
   */
  private volatile Set<String> users = Collections.emptySet();
  private volatile Set<String> groups = Collections.emptySet();
  /**
   * Users written to the cache by the last successful refresh, so the next one can remove those no
   * longer found; touched only inside refresh.
   */
  private Set<KafkaPrincipal> cachedUsers = Collections.emptySet();
  /**
   * True after a failed refresh until one succeeds, so a directory outage logs one error rather
   * than one per interval.
   */
  private boolean failing;

  /** The cache, when given, receives the groups of the users. */
  public LdapGroupManager(LdapConfig config, DefaultAuthCache authCache) {
    this.config = config;
    this.authCache = authCache;
    this.memberPattern = config.pattern(LdapConfig.GROUP_MEMBER_ATTRIBUTE_PATTERN_CONFIG);
    this.memberOfPattern = config.pattern(LdapConfig.USER_MEMBEROF_ATTRIBUTE_PATTERN_CONFIG);
  }

  /** Reads the directory once, then again at every refresh interval. */
  public synchronized void start() {
    // The first read runs on the caller's thread, so the sets are filled when start returns; a
    // failure here is only logged.
    refresh();
    long interval = config.getLong(LdapConfig.REFRESH_INTERVAL_MS_CONFIG);
    executor = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "ldap-group-manager");
      thread.setDaemon(true);
      return thread;
    });
    // The first scheduled run waits a full interval because refresh just ran; with a fixed delay,
    // a slow search pushes the next run back instead of overlapping it.
    executor.scheduleWithFixedDelay(this::refresh, interval, interval, TimeUnit.MILLISECONDS);
  }

  /** The names of the known users, sorted. */
  public List<String> users() {
    return new ArrayList<>(users);
  }

  /** The names of the known groups, sorted. */
  public List<String> groups() {
    return new ArrayList<>(groups);
  }

  synchronized void refresh() {
    Map<String, Set<String>> userGroups = new TreeMap<>();
    Set<String> allGroups = new TreeSet<>();
    try {
      if (config.searchMode() == LdapConfig.SearchMode.GROUPS) {
        search(LdapConfig.GROUP_SEARCH_BASE_CONFIG, LdapConfig.GROUP_NAME_ATTRIBUTE_CONFIG,
            LdapConfig.GROUP_MEMBER_ATTRIBUTE_CONFIG, memberPattern, (group, members) -> {
              allGroups.add(group);
              // A group with no members is still added to allGroups, while a user appears only
              // through some group's member values.
              members.forEach(user -> userGroups.computeIfAbsent(user, u -> new TreeSet<>())
                  .add(group));
            });
      } else {
        search(LdapConfig.USER_SEARCH_BASE_CONFIG, LdapConfig.USER_NAME_ATTRIBUTE_CONFIG,
            LdapConfig.USER_MEMBEROF_ATTRIBUTE_CONFIG, memberOfPattern, (user, memberOf) -> {
              // computeIfAbsent runs even for an empty memberOf set, so every user entry is kept,
              // with no groups; a group is known only if some user names it.
              userGroups.computeIfAbsent(user, u -> new TreeSet<>()).addAll(memberOf);
              allGroups.addAll(memberOf);
            });
      }
    } catch (NamingException | RuntimeException e) {
      // Only the first failure after a success is logged; the early return leaves users, groups
      // and the cache as the last successful refresh left them.
      if (!failing) {
        log.error("Could not read users and groups from {}",
            config.getString(LdapConfig.PROVIDER_URL_CONFIG), e);
      }
      failing = true;
      return;
    }
    failing = false;
    // userGroups is a TreeMap, so its keys are already sorted; the TreeSet copy detaches the
    // published set from the map.
    users = Collections.unmodifiableSet(new TreeSet<>(userGroups.keySet()));
    groups = Collections.unmodifiableSet(allGroups);
    updateCache(userGroups);
  }

  /**
   * Calls back with the name of each entry under the base and the names found in the DN values
   * of its link attribute.
   */
  private void search(String baseConfig, String nameConfig, String linkConfig, Pattern pattern,
                      BiConsumer<String, Set<String>> callback) throws NamingException {
    String nameAttribute = config.getString(nameConfig);
    String linkAttribute = config.getString(linkConfig);
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Only the name and link attributes are fetched; the filter below takes every entry under the
    // base, at any depth, that has the name attribute.
    controls.setReturningAttributes(new String[] {nameAttribute, linkAttribute});
    DirContext context = config.searchContext();
    NamingEnumeration<SearchResult> results = null;
    try {
      results = context.search(config.getString(baseConfig),
          "(" + nameAttribute + "=*)", controls);
      while (results.hasMore()) {
        SearchResult result = results.next();
        Attribute name = result.getAttributes().get(nameAttribute);
        // Entries without the name attribute are skipped rather than reported with a null name.
        if (name == null) {
          continue;
        }
        Set<String> linked = new TreeSet<>();
        Attribute links = result.getAttributes().get(linkAttribute);
        for (int i = 0; links != null && i < links.size(); i++) {
          // A link value for which nameInDn returns null is dropped, so an entry whose values all
          // fail still reaches the callback with an empty set.
          String linkedName = LdapConfig.nameInDn(String.valueOf(links.get(i)), pattern);
          if (linkedName != null) {
            linked.add(linkedName);
          }
        }
        // Only the first value of a multi-valued name attribute is used.
        callback.accept(String.valueOf(name.get()), linked);
      }
    } finally {
      // Both are closed even when the search or a callback throws; the exception then reaches
      // refresh.
      if (results != null) {
        results.close();
      }
      context.close();
    }
  }

  private void updateCache(Map<String, Set<String>> userGroups) {
    if (authCache == null) {
      return;
    }
    Set<KafkaPrincipal> known = new HashSet<>();
    // The puts and removals run as one block under the cache's monitor, so code synchronizing on
    // the same cache cannot interleave with this batch.
    synchronized (authCache) {
      userGroups.forEach((user, groupNames) -> {
        KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user);
        known.add(principal);
        authCache.put(new UserKey(principal), new UserValue(groupNames.stream()
            .map(group -> new KafkaPrincipal(GROUP_TYPE, group))
            .collect(Collectors.toSet())));
      });
      // Example: if the last refresh cached alice and bob and this one found only alice, bob's
      // entry is removed and alice's is overwritten.
      cachedUsers.stream().filter(user -> !known.contains(user))
          .forEach(user -> authCache.remove(new UserKey(user)));
    }
    cachedUsers = known;
  }

  @Override
  public synchronized void close() {
    if (executor != null) {
      // close shares refresh's lock, so it runs only between refreshes; shutdownNow then stops
      // further scheduled runs, and the null check makes a second close do nothing.
      executor.shutdownNow();
      executor = null;
    }
  }
}
