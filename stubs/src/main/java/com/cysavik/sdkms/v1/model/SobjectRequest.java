/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

import com.cysavik.dsm.standin.DsmStore;

import java.util.List;
import java.util.stream.Collectors;

/** A request to generate or import a security object. */
public class SobjectRequest {
    private final DsmStore.Request request = new DsmStore.Request();
    private Boolean enabled;
    private RsaOptions rsa;

    public void setName(String name) {
        request.name = name;
    }

    public void setObjType(ObjectType objType) {
        request.objType = objType.getValue();
    }

    public SobjectRequest enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void setKeySize(Integer keySize) {
        request.keySize = keySize;
    }

    public void setKeyOps(List<KeyOperations> keyOps) {
        request.keyOps = keyOps.stream().map(KeyOperations::name).collect(Collectors.toList());
    }

    public void setTransient(Boolean isTransient) {
        request.isTransient = isTransient;
    }

    public void setValue(byte[] value) {
        request.value = value;
    }

    public void setGroupId(String groupId) {
        request.groupId = groupId;
    }

    public void setEllipticCurve(EllipticCurve ellipticCurve) {
        request.ellipticCurve = ellipticCurve == null ? null : ellipticCurve.name();
    }

    public void setMldsa(MlDsaOptions mldsa) {
        request.paramSet = mldsa == null || mldsa.getParamSet() == null ? null : mldsa.getParamSet().getValue();
    }

    public void setRsa(RsaOptions rsa) {
        this.rsa = rsa;
    }

    /** What the stand-in DSM is asked. */
    public DsmStore.Request toStoreRequest() {
        return request;
    }
}
