package com.lorbeto.fufuhub.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stands in for the cloud-desktop resource service that GameRequest calls (its host, port 18112),
 * which is not rebuilt. It listens on loopback over HTTPS with a self-signed certificate for that
 * host, made at run time and trusted through javax.net.ssl.trustStore, and points the host here
 * through OkHttpRequest.LOOPBACK_HOSTS. apply_resource gives the session_id one of its desktops
 * (503 when none is free), query_resource_plain tells that session's desktop address (404 when it
 * has none); both answer with the ret/body envelope that ApiResponse reads.
 */
public class ResourceServiceStandIn extends Dispatcher implements Closeable {

    private static final HttpUrl URL = HttpUrl.get(GameRequest.APPLY_RESOURCE_ALLOCATE_API);
    private static KeyStore trusted;
    private static final HeldCertificate CERTIFICATE = trustedCertificate(URL.host());

    public final MockWebServer server = new MockWebServer();
    private final int desktops;
    private final Map<String, String> held = new ConcurrentHashMap<>(); // session_id -> 桌面地址

    public ResourceServiceStandIn(int desktops) throws IOException {
        this.desktops = desktops;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), URL.port());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JsonObject in = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String session = in.get("session_id").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("session_id", session);
        switch (request.getRequestUrl().encodedPath()) {
            case "/v1/cdesk/apply_resource":
                synchronized (held) {
                    if (!held.containsKey(session) && held.size() == desktops) {
                        return answer(request, 503, "no free desktop", null);
                    }
                    held.putIfAbsent(session, "127.0.1." + (held.size() + 1));
                }
                return answer(request, 200, "ok", body);
            case "/v1/cdesk/query_resource_plain":
                if (!held.containsKey(session)) {
                    return answer(request, 404, "no desktop for session", null);
                }
                body.addProperty("ip", held.get(session));
                return answer(request, 200, "ok", body);
            default:
                return answer(request, 404, "no such api", null);
        }
    }

    private static MockResponse answer(RecordedRequest request, int code, String msg, JsonObject body) {
        JsonObject ret = new JsonObject();
        ret.addProperty("code", code == 200 ? 0 : code);
        ret.addProperty("msg", msg);
        ret.addProperty("request_id", request.getRequestUrl().queryParameter("SignatureNonce"));
        JsonObject envelope = new JsonObject();
        envelope.add("ret", ret);
        envelope.add("body", body);
        return new MockResponse().setResponseCode(code).setBody(envelope.toString());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** Makes the host's certificate, has this JVM trust it (and those made before) and resolve the host to loopback. */
    public static synchronized HeldCertificate trustedCertificate(String host) {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(host).build();
        try {
            if (trusted == null) {
                trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
            }
            trusted.setCertificateEntry(host, certificate.certificate());
            File file = File.createTempFile("resource-service", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trusted.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(OkHttpRequest.LOOPBACK_HOSTS, System.getProperty(OkHttpRequest.LOOPBACK_HOSTS, "") + "," + host);
        return certificate;
    }
}
