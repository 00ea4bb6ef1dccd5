package com.cysavik.sdkms.jce.provider.util;

import com.cysavik.sdkms.v1.model.DigestAlgorithm;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

/**
 * Small helpers shared by the provider's classes.
 */
public final class ProviderUtil {

    private ProviderUtil() {
    }

    /** The SUN provider's name of a digest: SHA1 is "SHA-1", SHA256 is "SHA-256" and so on. */
    public static String getSunAlgoForMessageDigest(DigestAlgorithm algorithm) {
        return "SHA-" + algorithm.getValue().substring("SHA".length());
    }

    /** Names the object for log lines: its kid and name, never its transient key. */
    public static String toStringSobjectDescriptor(SobjectDescriptor descriptor) {
        return "[kid=" + descriptor.getKid() + ", name=" + descriptor.getName() + "]";
    }
}
