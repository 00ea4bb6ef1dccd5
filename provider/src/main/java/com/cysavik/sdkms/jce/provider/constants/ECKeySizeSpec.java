/*
 * Maps elliptic curves to their key sizes in bits and looks up an entry by curve name. The lookup
 * returns null when nothing matches.
 */
package com.cysavik.sdkms.jce.provider.constants;

import com.cysavik.sdkms.v1.model.EllipticCurve;

public enum ECKeySizeSpec {
	SecP192K1(EllipticCurve.SECP192K1, 192), 
	SecP224K1(EllipticCurve.SECP224K1, 224),
	SecP256K1(EllipticCurve.SECP256K1, 256),
	NistP192(EllipticCurve.NISTP192, 192), 
	NistP224(EllipticCurve.NISTP224, 224),
	NistP256(EllipticCurve.NISTP256, 256), 
	NistP384(EllipticCurve.NISTP384, 384), 
	NistP521(EllipticCurve.NISTP521, 521),
	Secp192r1(EllipticCurve.SECP192K1, 192),
	Secp224r1(EllipticCurve.SECP224K1, 224),
	Secp256r1(EllipticCurve.SECP256K1, 256);

	private final int value;
	
	private final EllipticCurve key;
	
	private ECKeySizeSpec(EllipticCurve key, int value){
		this.value = value;
		this.key = key;
	}
	
	public int getValue() {
		return value;
	}

	public EllipticCurve getKey() {
		return key;
	}
	
	/**
	 * Returns EcKeySizeSpec for a given input string. Input string must be ECCurve name.
	 */
	public static ECKeySizeSpec getByKey(String key){
		// Constants are checked in declaration order and the first match wins, so when two
		// constants share a curve the earlier one is returned.
		for(ECKeySizeSpec current: ECKeySizeSpec.values()){
			// The name is matched against the curve's toString text, ignoring case.
			if(current.key.toString().equalsIgnoreCase(key)){
				return current;
			}
		}
		return null;
	}
}
