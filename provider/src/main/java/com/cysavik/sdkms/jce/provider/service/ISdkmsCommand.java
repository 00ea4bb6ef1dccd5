/*
 * Server work that ensureValidSession can run a second time after re-login.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.ApiException;

public interface ISdkmsCommand {

    public Object execute() throws ApiException;

    public String getDescription();
}
