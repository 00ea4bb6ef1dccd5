/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

/** Names a security object by kid, transient key or name. */
public class SobjectDescriptor {
    private String kid;
    private String name;
    private String transientKey;

    public SobjectDescriptor kid(String kid) {
        this.kid = kid;
        return this;
    }

    public SobjectDescriptor name(String name) {
        this.name = name;
        return this;
    }

    public SobjectDescriptor transientKey(String transientKey) {
        this.transientKey = transientKey;
        return this;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransientKey() {
        return transientKey;
    }

    public void setTransientKey(String transientKey) {
        this.transientKey = transientKey;
    }
}
