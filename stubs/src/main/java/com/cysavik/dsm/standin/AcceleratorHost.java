/*
 * Stand-in for the native accelerator library (see README): libdsmaccelerator.so forwards each
 * native of DSMAccelerator to the static method of the same name here. Requests are the CBOR maps
 * {api: args} that DSMAccelerator writes; answers are {api: result}, or a bare CBOR text string
 * with the error. Keys come from the in-memory DSM (DsmStore).
 */
package com.cysavik.dsm.standin;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AcceleratorHost {

    /** One native client: its session and the key entries it has looked up. */
    private static final class Client {
        String token;
        final java.util.Map<String, DsmStore.Sobject> cache = new HashMap<>();
    }

    private static final java.util.Map<Long, Client> clients = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    private AcceleratorHost() {
    }

    /** Endpoint, CA file and cache TTL are accepted; in-process they change nothing. */
    public static long newClient(String apiEndpoint, String caFile, String cacheTTL) {
        long handle = handles.incrementAndGet();
        clients.put(handle, new Client());
        return handle;
    }

    public static void freeClient(long handle) {
        clients.remove(handle);
    }

    public static void clearCache(long handle) {
        Client client = clients.get(handle);
        if (client != null) {
            synchronized (client) {
                client.cache.clear();
            }
        }
    }

    public static byte[] rpc(long handle, byte[] request) {
        DataItem answer;
        try {
            Map call = (Map) CborDecoder.decode(request).get(0);
            UnicodeString api = (UnicodeString) call.getKeys().iterator().next();
            Client client = clients.get(handle);
            if (client == null) {
                throw new DsmException(400, "Invalid client");
            }
            synchronized (client) {
                answer = new Map().put(api, serve(client, api.getString(), call.get(api)));
            }
        } catch (DsmException e) {
            answer = new UnicodeString(e.getMessage());
        } catch (Exception e) {
            answer = new UnicodeString("Bad request: " + e);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CborEncoder(out).encode(answer);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataItem serve(Client client, String api, DataItem args) throws DsmException {
        if (api.equals("auth")) {
            client.token = DsmStore.login(text(args, "Basic"));
            return new Map();
        }
        DsmStore.checkSession(client.token);
        switch (api) {
            case "terminate":
                DsmStore.logout(client.token);
                client.token = null;
                return new Array();
            case "list_keys":
                Array keys = new Array();
                for (DsmStore.Sobject s : DsmStore.list(text(args, "name"))) {
                    keys.add(new CborBuilder().addMap().put("kid", s.kid).put("name", s.name)
                            .put("obj_type", s.objType).end().build().get(0));
                }
                return keys;
            case "encrypt_data":
                DataItem tagLen = ((Map) args).get(new UnicodeString("tag_len"));
                byte[][] result = DsmStore.encrypt(key(client, args), text(args, "alg"), text(args, "mode"),
                        bytes(args, "plain"), bytes(args, "iv"),
                        tagLen instanceof UnsignedInteger ? ((UnsignedInteger) tagLen).getValue().intValue() : null,
                        bytes(args, "ad"));
                MapBuilder<CborBuilder> encrypted = new CborBuilder().addMap().put("cipher", result[0]);
                if (result[1] != null) {
                    encrypted.put("iv", result[1]);
                }
                if (result[2] != null) {
                    encrypted.put("tag", result[2]);
                }
                return encrypted.end().build().get(0);
            case "decrypt_data":
                byte[] plain = DsmStore.decrypt(key(client, args), text(args, "alg"), text(args, "mode"),
                        bytes(args, "cipher"), bytes(args, "iv"), bytes(args, "tag"));
                return new CborBuilder().addMap().put("plain", plain).end().build().get(0);
            case "sign_data":
                DsmStore.Sobject signKey = key(client, args);
                byte[] signature = DsmStore.sign(signKey, text(args, "hash_alg"), bytes(args, "hash"),
                        bytes(args, "data"), pssHash(args),
                        ((Map) args).get(new UnicodeString("deterministic_signature")) == SimpleValue.TRUE);
                return new CborBuilder().addMap().put("signature", signature).put("kid", signKey.kid).end().build().get(0);
            case "verify":
                boolean ok = DsmStore.verify(key(client, args), text(args, "hash_alg"), bytes(args, "hash"),
                        bytes(args, "data"), pssHash(args), bytes(args, "signature"));
                return new Map().put(new UnicodeString("result"), ok ? SimpleValue.TRUE : SimpleValue.FALSE);
            default:
                throw new DsmException(400, "Unknown api " + api);
        }
    }

    /** The key the request names by kid, from the client's cache or else from the store. */
    private static DsmStore.Sobject key(Client client, DataItem args) throws DsmException {
        String kid = text(((Map) args).get(new UnicodeString("key")), "kid");
        DsmStore.Sobject s = client.cache.get(kid);
        if (s == null) {
            s = DsmStore.find(kid, null, null);
            client.cache.put(kid, s);
        }
        return s;
    }

    /** The MGF1 hash of a PSS mode, null for PKCS1_V15 or no mode. */
    private static String pssHash(DataItem args) throws DsmException {
        DataItem mode = ((Map) args).get(new UnicodeString("mode"));
        DataItem pss = mode instanceof Map ? ((Map) mode).get(new UnicodeString("PSS")) : null;
        if (pss == null) {
            return null;
        }
        DataItem mgf = ((Map) pss).get(new UnicodeString("mgf"));
        DataItem mgf1 = mgf instanceof Map ? ((Map) mgf).get(new UnicodeString("mgf1")) : null;
        String hash = text(mgf1, "hash");
        if (hash == null) {
            throw new DsmException(400, "PSS needs an MGF1 hash");
        }
        return hash;
    }

    private static String text(DataItem map, String key) {
        DataItem item = map instanceof Map ? ((Map) map).get(new UnicodeString(key)) : null;
        return item instanceof UnicodeString ? ((UnicodeString) item).getString() : null;
    }

    private static byte[] bytes(DataItem map, String key) {
        DataItem item = ((Map) map).get(new UnicodeString(key));
        return item instanceof ByteString ? ((ByteString) item).getBytes() : null;
    }
}
