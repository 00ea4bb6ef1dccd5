/*
 * Runs AcceleratorModeCheck through ForkedCheck with provider properties that set
 * dsm.accelerator=true, and passes when the output holds its success line.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AcceleratorModeTest {

    @Test
    public void desCiphersGoThroughTheAcceleratorWhenItsPropertiesComeFirst() throws Exception {
        String output = ForkedCheck.run("accelerator", "provider.name=SDKMS", "provider.version=1.0",
                "provider.info=SDKMS JCE provider (accelerator)", "dsm.accelerator=true");
        assertTrue(output, output.contains("accelerator mode checked"));
    }
}
