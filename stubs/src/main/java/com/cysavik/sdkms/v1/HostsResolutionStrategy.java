/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1;

/** How the client resolves the endpoint's hosts for failover; in-process it changes nothing. */
public interface HostsResolutionStrategy {

    class CommaSeparatedDomains implements HostsResolutionStrategy {
    }

    class DynamicHostResolution implements HostsResolutionStrategy {
    }
}
