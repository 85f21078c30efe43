// Stand-in for Confluent's test helper io.confluent.testing.ldap.DefaultPortMutex:
// hands out listener ports so that tests in one JVM do not collide.
package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

public class DefaultPortMutex {

  // shared by every instance: ports handed out in this JVM and not yet released
  private static final Set<Integer> ASSIGNED = new HashSet<>();

  private final int basePort;

  public DefaultPortMutex(int basePort) {
    this.basePort = basePort;
  }

  /**
   * Grants the requested port when it is free and not already handed out, else the next
   * such port from the base port upward; a request for 0 gets any free port.
   */
  public int assignPort(int requestedPort) {
    synchronized (ASSIGNED) {
      if (requestedPort == 0) {
        while (true) {
          int port = bindAndClose(0);
          if (ASSIGNED.add(port)) {
            return port;
          }
        }
      }
      if (grant(requestedPort)) {
        return requestedPort;
      }
      for (int port = basePort; port <= 65535; port++) {
        if (grant(port)) {
          return port;
        }
      }
      throw new IllegalStateException("No free port from " + basePort);
    }
  }

  public void releasePort(int port) {
    synchronized (ASSIGNED) {
      ASSIGNED.remove(port);
    }
  }

  private static boolean grant(int port) {
    return port > 0 && !ASSIGNED.contains(port) && bindAndClose(port) == port
        && ASSIGNED.add(port);
  }

  /** The port bound on all addresses, or -1 when it is in use. */
  private static int bindAndClose(int port) {
    try (ServerSocket socket = new ServerSocket()) {
      socket.bind(new InetSocketAddress(port));
      return socket.getLocalPort();
    } catch (IOException e) {
      return -1;
    }
  }
}
