// Stand-in for the Sylavex client SDK (outside code): how the client picks among the servers.
package com.sylavex.common.client.model;

public enum LoadBalancingAlgorithm {
    FIRST_ALIVE,
    ROUND_ROBIN
}
