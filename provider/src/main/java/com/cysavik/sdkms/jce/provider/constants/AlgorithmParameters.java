/*
 * Named ML-DSA parameter sets 44, 65 and 87, shared as NamedParameterSpec constants; the private
 * constructor keeps the class from being instantiated.
 */
package com.cysavik.sdkms.jce.provider.constants;

import java.security.spec.NamedParameterSpec;

/**
 * Parameter sets that the JDK does not name itself.
 */
public final class AlgorithmParameters {

    public static final NamedParameterSpec ML_DSA_44 = new NamedParameterSpec("ML-DSA-44");
    public static final NamedParameterSpec ML_DSA_65 = new NamedParameterSpec("ML-DSA-65");
    public static final NamedParameterSpec ML_DSA_87 = new NamedParameterSpec("ML-DSA-87");

    private AlgorithmParameters() {
    }
}
