/*
 * Checks the concurrent-trees InvertedRadixTree behaviour that prefix matching relies on:
 * getKeysPrefixing and getValuesForKeysPrefixing return the stored keys that are prefixes of the
 * query, not keys that extend it. The first test uses plain strings with integer values. The
 * second stores PREFIXED resource pattern names as keys and queries with literal and prefixed
 * names to see which stored patterns match.
 */
package io.confluent.rbacapi;

import com.google.common.collect.ImmutableList;
import com.googlecode.concurrenttrees.radix.node.concrete.DefaultCharArrayNodeFactory;
import com.googlecode.concurrenttrees.radixinverted.ConcurrentInvertedRadixTree;
import com.googlecode.concurrenttrees.radixinverted.InvertedRadixTree;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Iterator;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Test;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

public class RadixTreeSanityTest {

    /**
     * This is a simple sanity test of the InvertedRadixTree
     */
    @Test
    public void sanityTestInvertedRadixTree() {
        final InvertedRadixTree<Integer> tree = new ConcurrentInvertedRadixTree<>(
                new DefaultCharArrayNodeFactory());
        tree.put("team", 1);
        tree.put("test", 2);
        tree.put("toast", 3);
        // "test" is itself a stored key, and a key counts as a prefix of an equal query.
        Iterator<CharSequence> iter = tree.getKeysPrefixing("test")
                .iterator();
        assertThat(iter.hasNext(), is(true));
        // "test" is a prefix of "tests", so a key is found even though "tests" is not stored.
        Iterator<CharSequence> iter1 = tree.getKeysPrefixing("tests")
                .iterator();
        assertThat(iter1.hasNext(), is(true));
        // Every stored key is longer than "te", so none of them prefixes it; an ordinary prefix
        // search would instead have returned team and test.
        Iterator<CharSequence> iter2 = tree.getKeysPrefixing("te")
                .iterator();
        assertThat(iter2.hasNext(), is(false));
        // "tesla" shares "tes" with "test", but no whole stored key is a prefix of it.
        Iterator<CharSequence> iter3 = tree.getKeysPrefixing("tesla")
                .iterator();
        assertThat(iter3.hasNext(), is(false));

        // Of team, test and toast only test prefixes "tests", so exactly one value, 2, comes back.
        Iterator<Integer> iter4 = tree.getValuesForKeysPrefixing("tests")
                .iterator();
        assertThat(iter4.hasNext(), is(true));
        assertThat(iter4.next(), is(2));
        assertThat(iter4.hasNext(), is(false));
    }

    @Test
    public void sanityTestInvertedRadixTreeWithResourcePatterns() {
        // create resources
        ResourcePattern prefixFinance = new ResourcePattern("Topic", "finance",
                PatternType.PREFIXED);
        ResourcePattern prefixFinanceEmea = new ResourcePattern("Topic", "finance-emea",
                PatternType.PREFIXED);
        ResourcePattern literalClicks = new ResourcePattern("Topic", "clickstream",
                PatternType.LITERAL);
        ResourcePattern literalFinance2020 = new ResourcePattern("Topic", "finance-2020",
                PatternType.LITERAL);

        final InvertedRadixTree<ResourcePattern> tree = new ConcurrentInvertedRadixTree<>(
                new DefaultCharArrayNodeFactory());

        // Only the two PREFIXED patterns are stored, keyed by name; the LITERAL ones serve only as
        // queries.
        tree.put(prefixFinance.name(), prefixFinance);
        tree.put(prefixFinanceEmea.name(), prefixFinanceEmea);

        // Neither finance nor finance-emea is a prefix of clickstream.
        Iterator<ResourcePattern> iter = tree.getValuesForKeysPrefixing(literalClicks.name())
                .iterator();
        assertThat(iter.hasNext(), is(false));

        // finance prefixes finance-2020, but finance-emea does not, so only prefixFinance matches.
        Iterator<ResourcePattern> iter1 = tree.getValuesForKeysPrefixing(
                literalFinance2020.name()).iterator();
        assertThat(iter1.hasNext(), is(true));
        assertThat(iter1.next(), is(prefixFinance));
        assertThat(iter1.hasNext(), is(false));

        // A query equal to a stored key returns that key; finance-emea is longer than the query
        // and is not included.
        Iterator<ResourcePattern> iter2 = tree.getValuesForKeysPrefixing(prefixFinance.name())
                .iterator();
        assertThat(iter2.hasNext(), is(true));
        List<ResourcePattern> results = ImmutableList.copyOf(iter2);
        assertThat(results.size(), is(1));
        assertThat(results.contains(prefixFinance), is(true));

        // Both finance and finance-emea prefix finance-emea, so two patterns match; the order is
        // not checked, only membership.
        Iterator<ResourcePattern> iter3 = tree.getValuesForKeysPrefixing(prefixFinanceEmea.name())
                .iterator();
        assertThat(iter3.hasNext(), is(true));
        List<ResourcePattern> results1 = ImmutableList.copyOf(iter3);
        assertThat(results1.size(), is(2));
        assertThat(results1.contains(prefixFinance), is(true));
        assertThat(results1.contains(prefixFinanceEmea), is(true));
    }
}
