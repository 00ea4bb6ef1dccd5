/*
 * Represents an EC public key that refers to a service key through a descriptor and holds the
 * key's X.509 encoding along with optional curve parameters. The KeyObject constructor takes the
 * descriptor and a copy of the public key bytes from the service object. getW parses the point out
 * of that encoding on every call, and getEncoded returns a copy of it. getParams stays null unless
 * params is called first.
 */
package com.cysavik.sdkms.jce.provider.keys.asym.elliptic;

import com.cysavik.sdkms.jce.provider.keys.SdkmsKey;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class ECPublicKeyImpl implements ECPublicKey, SdkmsKey {

	private static final long serialVersionUID = 8589404489186396796L;
	private SobjectDescriptor descriptor;
	private ECParameterSpec params;
	private byte[] encoded;
	
	/**
	 * The encoding is left null here, so encodedMaterial must be called before getW or getEncoded,
	 * which both read that field.
	 */
	public ECPublicKeyImpl(SobjectDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public ECPublicKeyImpl(KeyObject keyObject) {
		this.descriptor = SdkmsKeyService.getKeyDescriptor(keyObject);
		this.encodedMaterial(keyObject.getPubKey().clone());
	}
	
	@Deprecated
	public ECPublicKeyImpl(String keyId, byte[] encoded, String transientKey) {
		this(new SobjectDescriptor().kid(keyId).transientKey(transientKey));
		this.encodedMaterial(encoded);
	}
	
	/**
	 * Returns this, so it can be chained after a constructor together with encodedMaterial.
	 */
	public ECPublicKeyImpl params(ECParameterSpec params) {
		this.params = params;
		return this;
	}
	
	public ECPublicKeyImpl encodedMaterial(byte[] encoded) {
		this.encoded = encoded;
		return this;
	}
	
	@Override
	public String getAlgorithm() {
		return "EC";
	}
	
	@Override
    public ECPoint getW() {
		try {
			// The encoding is a DER SEQUENCE whose second element is the BIT STRING. Its first
			// byte is the unused-bit count and the next is the point format. For P-256 the string
			// is 66 bytes, so fieldSize = (66 - 2) / 2 = 32.
			DerInputStream der = new DerInputStream(encoded);
			DerValue[] data = der.getSequence(0);
			byte[] bits = data[1].getData().toByteArray();
			// Returns null for anything other than a zero unused-bit count followed by the
			// uncompressed-point tag 4, so compressed points are not decoded.
			if ((bits[0] != 0) || (bits[1] != 4)) return null;
			int fieldSize = (bits.length - 2) / 2;
			byte[] xb = Arrays.copyOfRange(bits, 2, 2 + fieldSize);
			byte[] yb = Arrays.copyOfRange(bits, 2 + fieldSize, 2 + 2*fieldSize);
			return new ECPoint(new BigInteger(1,xb),new BigInteger(1,yb));
		} catch(IOException e) {
			return null;
		}
	}
	
	@Override
	public ECParameterSpec getParams() {
		return params;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}
	
	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public SobjectDescriptor getKeyDescriptor() {
		return this.descriptor;
	}
}
