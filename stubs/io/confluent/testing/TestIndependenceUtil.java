// Stand-in for Confluent's test helper io.confluent.testing.TestIndependenceUtil:
// names and numbers that differ between calls and between runs, so tests do not collide.
package io.confluent.testing;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public final class TestIndependenceUtil {

  // a random start with a fixed digit count: unique within the JVM, distinct across runs
  private static final AtomicInteger NEXT =
      new AtomicInteger(100_000_000 + ThreadLocalRandom.current().nextInt(800_000_000));

  private TestIndependenceUtil() {
  }

  public static int getUniqueInteger() {
    return NEXT.incrementAndGet();
  }

  /** The base name with a fresh suffix; results sort as their base names do. */
  public static String uniquify(String base) {
    return base + "-" + getUniqueInteger();
  }
}
