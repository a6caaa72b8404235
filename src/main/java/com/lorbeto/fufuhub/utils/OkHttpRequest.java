package com.lorbeto.fufuhub.utils;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * One OkHttpClient per host, so the calls to one service share its connections and threads.
 */
public class OkHttpRequest {

    /** System property: comma-separated host names that resolve to this machine (loopback). */
    public static final String LOOPBACK_HOSTS = "fufuhub.loopbackHosts";

    private static final Map<String, OkHttpClient> CLIENTS = new ConcurrentHashMap<>();

    public static OkHttpClient getOkHttpClient(String url) {
        return CLIENTS.computeIfAbsent(HttpUrl.get(url).host(), host -> new OkHttpClient.Builder()
                .dns(name -> Arrays.asList(System.getProperty(LOOPBACK_HOSTS, "").split(",")).contains(name)
                        ? Collections.singletonList(InetAddress.getLoopbackAddress())
                        : Dns.SYSTEM.lookup(name))
                .build());
    }
}
