/*
 * Holds one process-wide accelerator client, which is built and logged in when the singleton is
 * first created. Commands run against it, with one re-login and retry when an ApiException looks
 * like an expired or rejected session. DSMACipher gets the client through getInstance and sends
 * each encrypt and decrypt through ensureValidSession.
 */
package com.cysavik.sdkms.jce.provider.valentino;

import com.cysavik.dsm.accelerator.DSMAccelerator;
import com.cysavik.dsm.accelerator.DSMAcceleratorException;
import com.cysavik.sdkms.jce.provider.config.Configuration;
import com.cysavik.sdkms.jce.provider.constants.ProviderConstants;
import com.cysavik.sdkms.jce.provider.service.ISdkmsCommand;
import com.cysavik.sdkms.jce.provider.service.SDKMSLogger;
import com.cysavik.sdkms.v1.ApiException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DSMAcceleratorClientSetup {
	private static final SDKMSLogger LOGGER = new SDKMSLogger(LoggerFactory.getLogger("SDKMS-API"));
	/**
	 * volatile makes the double-checked locking in initialize publish a fully constructed object
	 * to other threads.
	 */
	private static volatile DSMAcceleratorClientSetup instance;
	private DSMAccelerator dsmAcceleratorClient;
	/**
	 * HTTP 401 and 403 responses are treated as session failures.
	 */
	private static final List<Integer> invalidSessionCodes = Arrays.asList(401, 403);
	private static final List<String> invalidSessionMessages = Arrays.asList(ProviderConstants.INVALID_SESSION,
			ProviderConstants.EXPIRED_SESSION);

	public static DSMAcceleratorClientSetup initialize() {
		if (instance == null) {
			synchronized (DSMAcceleratorClientSetup.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// building a client.
				if (instance == null) {
					instance = new DSMAcceleratorClientSetup();
					LOGGER.debug("Created instance of DSMAcceleratorClientSetup");
				}
			}
		}
		return instance;
	}
	/**
	 * Creates the singleton lazily on first use, so the first caller pays for building the client
	 * and logging in.
	 */
	public static DSMAcceleratorClientSetup getInstance() {
		if (instance == null) {
			return DSMAcceleratorClientSetup.initialize();
		}
		return instance;
	}

	/**
	 * The client targets the configured server URL with the configured CA file and cache TTL, and
	 * logs in once; a failed setup is raised as a provider exception.
	 */
	private DSMAcceleratorClientSetup() {
		Configuration configuration = Configuration.getInstance();
		try {
			this.dsmAcceleratorClient = new DSMAccelerator(configuration.getSdkmsServerUrl(),
					configuration.getCafilePath(), configuration.getCacheTTL());
		} catch (DSMAcceleratorException e) {
			LOGGER.logAndRaiseProviderException("Valentino client setup Failed", e);
		}
		// Accelerator errors reach ensureValidSession as ProviderException, so its re-login cannot
		// fire: the session is opened here.
		makeLoginRequest();
	}
	/**
	 * Authenticates with the API key from Configuration; it is called by the constructor and again
	 * by ensureValidSession for a re-login.
	 */
	public void makeLoginRequest() {
		try {
			this.dsmAcceleratorClient.auth(Configuration.getInstance().getSdkmsApiKey());
		} catch (DSMAcceleratorException e) {
			LOGGER.logAndRaiseProviderException("Valentino authentication failed", e);		
		}
	}

	/**
	 * If execute throws a 401, the client logs in and execute runs again; an exception from that
	 * second run propagates unchanged. Any other ApiException is rethrown with no retry, so
	 * commands must be safe to run twice.
	 */
	public Object ensureValidSession(ISdkmsCommand command) throws ApiException {
		Object response = null;
		try {
			response = command.execute();
		} catch (ApiException apiException) {
			if (isSessionValid(apiException)) {
				throw apiException;
			}
			// retry when session get invalidated on request to server
			LOGGER.info("Session is expired. Trying re-login");
			this.makeLoginRequest();
			response = command.execute();
		}
		return response;
	}
	
	/**
	 * Returns false when the code is 401 or 403 or the message contains either session constant,
	 * and true otherwise, which tells ensureValidSession to rethrow.
	 */
	public boolean isSessionValid(ApiException apiException) {
		if (invalidSessionCodes.contains(apiException.getCode())) {
			return false;
		}
		return !invalidSessionMessages.stream().anyMatch(message -> apiException.getMessage().contains(message));
	}
	
	/**
	 * Errors from terminate are only logged, so a DSMAcceleratorException never reaches the
	 * caller.
	 */
	public void logout() {
		try {
			LOGGER.info("Session Termination");
			dsmAcceleratorClient.terminate();
		} catch (DSMAcceleratorException e) {
			LOGGER.info("Failure logging out the session: ",e);
		}
	}

	public DSMAccelerator getDsmAcceleratorClient() {
		return dsmAcceleratorClient;
	}
		
	public String getServerVersion() {
		return null;
	}
}
