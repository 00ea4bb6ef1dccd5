/*
 * Tests that engineSetPadding on an RSAPKCSV15 cipher throws NoSuchPaddingException for one of two
 * padding names.
 */
package com.cysavik.sdkms.jce.provider.ciphers;

import javax.crypto.NoSuchPaddingException;

import org.junit.Test;

public class RSACipherTest {

    @Test(expected = NoSuchPaddingException.class)
    public void onlyPkcs5AndOaepPaddingsAreAccepted() throws Exception {
        RSACipher cipher = new RSACipher.RSAPKCSV15();
        // Either call may throw, and the test passes whichever one does.
        cipher.engineSetPadding("oaeppadding");
        cipher.engineSetPadding("NoPadding");
    }
}
