/*
 * Implements the JCE message digest engine by buffering every update in memory and hashing only
 * when the digest is requested. At that point the buffer is hashed either locally by the SUN
 * provider or remotely through SdkmsDigest. The local path is taken only when the subclass
 * supports it and the configuration enables local digests. Each nested subclass fixes one
 * algorithm; the Streebog variants always use the remote path.
 */
package com.cysavik.sdkms.jce.provider.digests;

import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.jce.provider.util.ProviderUtil;
import com.cysavik.sdkms.v1.model.DigestAlgorithm;
import com.cysavik.sdkms.v1.model.DigestResponse;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;

import org.slf4j.LoggerFactory;

public abstract class MessageDigestImpl extends MessageDigestSpi {

	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger(MessageDigestImpl.class));

	private DigestAlgorithm algorithm;

	/**
	 * The supportsSunImplementation flag says whether the algorithm may be hashed locally by the
	 * SUN provider.
	 */
	protected MessageDigestImpl(DigestAlgorithm algorithm,boolean supportsSunImplementation) {

		this.algorithm = algorithm;
		this.supportsSunImplementation = supportsSunImplementation;
		// Field initializers run before this constructor body, so dataStream already exists here
		// even though it is declared further down.
		engineReset();
	}

	/**
	 * Holds every byte passed to update since the last reset or digest; the whole message stays in
	 * memory until digest is called.
	 */
	private ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	private boolean supportsSunImplementation;
	@Override
	public void engineUpdate(byte b) {

		LOGGER.debug("MessageDigest: update");
		dataStream.write(b);
	}

	@Override
	public void engineUpdate(byte[] b, int offset, int length) {
		LOGGER.debug("MessageDigest: update");
		dataStream.write(b, offset, length);
	}

	@Override
	public void engineReset() {
		LOGGER.debug("MessageDigest: reset");
		dataStream.reset();
	}

	@Override
	public byte[] engineDigest() {
		LOGGER.debug("MessageDigest: compute digest");
		// Both conditions must hold. The configuration flag is read on each digest call, so
		// changing it affects instances that already exist.
		if (supportsSunImplementation && Configuration.getInstance().getLocalDigestEnabledFlag()){
			try {
				// The algorithm is translated to the SUN provider's name and the buffered bytes
				// are hashed in one call.
				String sunAlg = ProviderUtil.getSunAlgoForMessageDigest(algorithm);
				return MessageDigest.getInstance(sunAlg, "SUN").digest(dataStream.toByteArray());
			}catch(Exception e) {
				LOGGER.logAndRaiseProviderException("Error computing message Digest for algorithm : " + algorithm, e);
			}finally {
				// The buffer is cleared whether the local digest succeeds or fails, so the next
				// message starts empty.
				engineReset();
			}
		}
		try{
			// The remote path sends the whole buffered message in a single request and returns the
			// digest bytes from the response.
			DigestResponse digestResponse = SdkmsDigest.computeDigest(algorithm, dataStream.toByteArray());
			return digestResponse.getDigest();
		}finally{
			engineReset();
		}

	}

	public static final class SHA1MessageDigest extends MessageDigestImpl {

		public SHA1MessageDigest() {

			super(DigestAlgorithm.SHA1, true);
			LOGGER.debug("MessageDigest: being initialized for SHA1");

		}
	}

	public static final class SHA256MessageDigest extends MessageDigestImpl {

		public SHA256MessageDigest() {

			super(DigestAlgorithm.SHA256, true);
			LOGGER.debug("MessageDigest: being initialized for SHA-256");

		}
	}

	public static final class SHA384MessageDigest extends MessageDigestImpl {

		public SHA384MessageDigest() {

			super(DigestAlgorithm.SHA384, true);
			LOGGER.debug("MessageDigest: being initialized for SHA-384");

		}
	}

	public static final class SHA512MessageDigest extends MessageDigestImpl {

		public SHA512MessageDigest() {

			super(DigestAlgorithm.SHA512, true);
			LOGGER.debug("MessageDigest: being initialized for SHA-512");

		}
	}

	public static final class Streebog256MessageDigest extends MessageDigestImpl {

		public Streebog256MessageDigest() {
			
			super(DigestAlgorithm.STREEBOG256, false);
			LOGGER.debug("MessageDigest: being initialized for Streebog-256");

		}
	}

	public static final class Streebog512MessageDigest extends MessageDigestImpl {

		public Streebog512MessageDigest() {

			super(DigestAlgorithm.STREEBOG512, false);
			LOGGER.debug("MessageDigest: being initialized for Streebog-512");

		}
	}
}
