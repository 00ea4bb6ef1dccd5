/*
 * Carries what a key or key pair generator passes on for the object it creates: the wrapped
 * parameter spec plus the object's key operations, transient flag, group and RSA policies. All
 * fields are final and set once by the constructors, and the getters return them as given.
 */
package com.cysavik.sdkms.jce.provider.spec;

import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.RsaEncryptionPolicy;
import com.cysavik.sdkms.v1.model.RsaSignaturePolicy;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Wraps the parameters a key (pair) generator takes with what the security object is to get in
 * the DSM: its key operations, whether it is transient, its group and, for RSA, its policies. A
 * null leaves the service's default.
 */
public class SecurityObjectParameterSpec implements AlgorithmParameterSpec {

    /**
     * May be null, as in the DES tests, when the generator needs nothing beyond these settings.
     */
    private final AlgorithmParameterSpec paramSpec;
    private final List<KeyOperations> allowedKeyOperations;
    /**
     * Unlike the other settings this is a primitive, so it has no null default and is always
     * chosen. In DesTest, false yields a key that has a kid.
     */
    private final boolean isTransientKey;
    private final String groupId;
    private final RsaEncryptionPolicy encryptionPolicy;
    private final RsaSignaturePolicy signaturePolicy;

    public SecurityObjectParameterSpec(AlgorithmParameterSpec paramSpec, List<KeyOperations> allowedKeyOperations,
            boolean isTransientKey) {
        // Leaves the group and both RSA policies null.
        this(paramSpec, allowedKeyOperations, isTransientKey, null, null, null);
    }

    public SecurityObjectParameterSpec(AlgorithmParameterSpec paramSpec, List<KeyOperations> allowedKeyOperations,
            boolean isTransientKey, String groupId, RsaEncryptionPolicy encryptionPolicy,
            RsaSignaturePolicy signaturePolicy) {
        this.paramSpec = paramSpec;
        this.allowedKeyOperations = allowedKeyOperations;
        this.isTransientKey = isTransientKey;
        this.groupId = groupId;
        this.encryptionPolicy = encryptionPolicy;
        this.signaturePolicy = signaturePolicy;
    }

    public AlgorithmParameterSpec getParamSpec() {
        return paramSpec;
    }

    public List<KeyOperations> getAllowedKeyOperations() {
        return allowedKeyOperations;
    }

    public boolean getIsTransientKey() {
        return isTransientKey;
    }

    public String getGroupId() {
        return groupId;
    }

    public RsaEncryptionPolicy getEncryptionPolicy() {
        return encryptionPolicy;
    }

    public RsaSignaturePolicy getSignaturePolicy() {
        return signaturePolicy;
    }
}
