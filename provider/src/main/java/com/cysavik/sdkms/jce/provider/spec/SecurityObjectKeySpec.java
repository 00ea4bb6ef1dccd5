package com.cysavik.sdkms.jce.provider.spec;

import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.RsaEncryptionPolicy;
import com.cysavik.sdkms.v1.model.RsaSignaturePolicy;

import java.security.spec.KeySpec;
import java.util.List;

/**
 * Wraps the key spec a key factory imports with what the security object is to get in the DSM:
 * its key operations, name (alias), group and, for RSA, its policies. A null leaves the
 * service's default.
 */
public class SecurityObjectKeySpec implements KeySpec {

    private final KeySpec keySpec;
    private final List<KeyOperations> allowedKeyOperations;
    private final String alias;
    private final String groupId;
    private final RsaEncryptionPolicy encryptionPolicy;
    private final RsaSignaturePolicy signaturePolicy;

    public SecurityObjectKeySpec(KeySpec keySpec, List<KeyOperations> allowedKeyOperations, String alias) {
        this(keySpec, allowedKeyOperations, alias, null, null, null);
    }

    public SecurityObjectKeySpec(KeySpec keySpec, List<KeyOperations> allowedKeyOperations, String alias,
            String groupId, RsaEncryptionPolicy encryptionPolicy, RsaSignaturePolicy signaturePolicy) {
        this.keySpec = keySpec;
        this.allowedKeyOperations = allowedKeyOperations;
        this.alias = alias;
        this.groupId = groupId;
        this.encryptionPolicy = encryptionPolicy;
        this.signaturePolicy = signaturePolicy;
    }

    public KeySpec getKeySpec() {
        return keySpec;
    }

    public List<KeyOperations> getAllowedKeyOperations() {
        return allowedKeyOperations;
    }

    public String getAlias() {
        return alias;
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
