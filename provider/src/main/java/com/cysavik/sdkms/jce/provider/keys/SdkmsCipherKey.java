/*
 * Adds a key size query to a key held by the service.
 */
package com.cysavik.sdkms.jce.provider.keys;

public interface SdkmsCipherKey extends SdkmsKey {

	public Integer getKeySize();
}
