/*
 * Stand-in for the DSM client library (see README): only the members the provider calls.
 */
package com.cysavik.sdkms.v1.model;

import com.cysavik.dsm.standin.DsmStore;

import java.util.List;
import java.util.stream.Collectors;

/** A security object as the server describes it; value is set only when it was asked for. */
public class KeyObject {
    private final String kid;
    private final String transientKey;
    private final String name;
    private final ObjectType objType;
    private final Integer keySize;
    private final List<KeyOperations> keyOps;
    private final byte[] pubKey;
    private final MlDsaOptions mldsa;
    private final byte[] value;

    public KeyObject(DsmStore.Sobject s, byte[] value) {
        this.kid = s.kid;
        this.transientKey = s.transientKey;
        this.name = s.name;
        this.objType = ObjectType.valueOf(s.objType);
        this.keySize = s.keySize;
        this.keyOps = s.keyOps.stream().map(KeyOperations::valueOf).collect(Collectors.toList());
        this.pubKey = s.pubKey;
        this.value = value;
        if (s.paramSet != null) {
            mldsa = new MlDsaOptions();
            mldsa.setParamSet(MlDsaParamSet.valueOf(s.paramSet));
        } else {
            mldsa = null;
        }
    }

    public String getKid() {
        return kid;
    }

    public String getTransientKey() {
        return transientKey;
    }

    public String getName() {
        return name;
    }

    public ObjectType getObjType() {
        return objType;
    }

    public Integer getKeySize() {
        return keySize;
    }

    public List<KeyOperations> getKeyOps() {
        return keyOps;
    }

    public byte[] getPubKey() {
        return pubKey;
    }

    public MlDsaOptions getMldsa() {
        return mldsa;
    }

    public byte[] getValue() {
        return value;
    }
}
