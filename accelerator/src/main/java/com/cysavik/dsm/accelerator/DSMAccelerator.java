/*
 * Wraps a native client library behind a CBOR request and reply protocol. A static initializer
 * loads the shared library once when the class is initialized. Each constructor creates a native
 * client handle kept in clientPtr, and every public operation goes through the private rpc method.
 * That method wraps the arguments in a one-entry map keyed by the operation name, passes the
 * encoded bytes to the native rpc, then decodes the reply. A text-string reply is raised as
 * DSMAcceleratorException; otherwise the value stored under the same operation name is returned
 * and wrapped by the caller in a response type.
 */
package com.cysavik.dsm.accelerator;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DSMAccelerator {
    /**
     * Resource path handed to NativeUtils.loadLibraryFromJar when no environment override is
     * given.
     */
    static String DSMAJNIPATH = "/libdsmaccelerator.so";

    /**
     * Opaque handle returned by newClient and passed to every native call; it is 0 before
     * construction and after finalize.
     */
    private long clientPtr = 0;

    static {
        // Override the jar path by setting the CYSAVIK_DSMA_PATH environment variable.
        String dsmaPath =
                Optional.ofNullable(System.getenv("CYSAVIK_DSMA_PATH")).orElse(DSMAJNIPATH);
        try {
            NativeUtils.loadLibraryFromJar(dsmaPath);
        } catch (IOException e) {
            // Wrapping in an unchecked exception makes class initialization fail, so the class
            // cannot be used at all after a load failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the native client; the cache TTL travels as a string, and the two-argument
     * constructor passes null for it.
     */
    static native long newClient(String apiEndpoint, String caFile, String cacheTTL);

    static native void freeClient(long clientPtr);

    static native void clearCache(long clientPtr);

    /**
     * Takes CBOR-encoded request bytes and returns CBOR-encoded reply bytes; the private rpc
     * overload below builds and parses them.
     */
    static native byte[] rpc(long clientPtr, byte[] request);

    public DSMAccelerator() throws DSMAcceleratorException {
        // System.getenv returns null for unset variables, so any of the three values may reach the
        // native side as null.
        this.clientPtr =
                newClient(
                        System.getenv("CYSAVIK_API_ENDPOINT"),
                        System.getenv("CA_FILE"),
                        System.getenv("CACHE_TTL"));
    }

    public DSMAccelerator(String apiEndpoint, String caFile) throws DSMAcceleratorException {
        this.clientPtr = newClient(apiEndpoint, caFile, null);
    }

    public DSMAccelerator(String apiEndpoint, String caFile, String cacheTTL) throws DSMAcceleratorException {
        this.clientPtr = newClient(apiEndpoint, caFile, cacheTTL);
    }

    /** Clear key info cache */
    public void clearCache() {
        clearCache(clientPtr);
    }

    @Override
    public void finalize() {
        // Releases the native client when the object is collected; zeroing the field afterwards
        // leaves 0 instead of a freed pointer.
        freeClient(clientPtr);
        clientPtr = 0;
    }

    /** Authenticate session using basic authentication */
    public void auth(String apiKey) throws DSMAcceleratorException {
        // Sends {"auth": {"Basic": apiKey}}; the reply value is discarded, so success means only
        // that no exception was thrown.
        rpc("auth", new CborBuilder().addMap().put("Basic", apiKey).end().build().get(0));
    }

    /** Terminate session */
    public void terminate() throws DSMAcceleratorException {
        rpc("terminate", new CborBuilder().addArray().end().build().get(0));
    }

    /** Fetch Kids associated with the authenticated session. */
    public List<Sobject> listKeys() throws DSMAcceleratorException {
        // Parameters with no name set; the reply is cast to an array whose entries are each
        // expected to be a map readable by Sobject.
        Array response = (Array) rpc("list_keys", new ListSobjectsParams().toDataItem());
        ArrayList<Sobject> sobjs = new ArrayList<Sobject>();
        for (DataItem item : response.getDataItems()) {
            sobjs.add(new Sobject(item));
        }
        return sobjs;
    }

    /** Lookup Kid of the SObject with a given name */
    public Kid lookup(String name) throws DSMAcceleratorException {
        ListSobjectsParams params = ListSobjectsParams.builder().setName(name).build();
        Array response = (Array) rpc("list_keys", params.toDataItem());
        // Only the first match is used; an empty result array makes get(0) throw
        // IndexOutOfBoundsException.
        Map key = (Map) response.getDataItems().get(0);
        return new Kid(((UnicodeString) key.get(new UnicodeString("kid"))).getString());
    }

    public EncryptResponse encrypt(EncryptRequest request) throws DSMAcceleratorException {
        DataItem response = rpc("encrypt_data", request.toDataItem());
        return new EncryptResponse(response);
    }

    public DecryptResponse decrypt(DecryptRequest request) throws DSMAcceleratorException {
        DataItem response = rpc("decrypt_data", request.toDataItem());
        return new DecryptResponse(response);
    }

    public SignResponse sign(SignRequest request) throws DSMAcceleratorException {
        DataItem response = rpc("sign_data", request.toDataItem());
        return new SignResponse(response);
    }

    public VerifyResponse verify(VerifyRequest request) throws DSMAcceleratorException {
        DataItem response = rpc("verify", request.toDataItem());
        return new VerifyResponse(response);
    }

    /**
     * Example: encrypt sends {"encrypt_data": <request map>} and returns whatever the reply map
     * holds under "encrypt_data".
     */
    private DataItem rpc(String api, DataItem args) throws DSMAcceleratorException {
        UnicodeString apiName = new UnicodeString(api);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        try {
            new CborEncoder(request).encode(new Map().put(apiName, args));
        } catch (CborException e) {
            // The CborException itself is dropped; only this fixed message reaches the caller.
            throw new DSMAcceleratorException("unexpected cbor error");
        }

        ByteArrayInputStream response = new ByteArrayInputStream(rpc(clientPtr, request.toByteArray()));
        DataItem responseItem;
        try {
            responseItem = new CborDecoder(response).decodeNext();
        } catch (CborException e) {
            throw new DSMAcceleratorException("unexpected cbor error");
        }
        // The native side reports errors as a bare text string, which becomes the exception
        // message.
        if (responseItem instanceof UnicodeString) {
            throw new DSMAcceleratorException(((UnicodeString) responseItem).getString());
        } else {
            // A reply that is neither text nor a map fails this cast with ClassCastException.
            return ((Map) responseItem).get(apiName);
        }
    }
}
