/*
 * Exposes the descriptor that identifies a key on the service.
 */
package com.cysavik.sdkms.jce.provider.keys;

import com.cysavik.sdkms.v1.model.SobjectDescriptor;

public interface SdkmsKey {

	public SobjectDescriptor getKeyDescriptor();
}
