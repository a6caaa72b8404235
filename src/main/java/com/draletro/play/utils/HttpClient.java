package com.draletro.play.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SDK 的 HTTP 客户端（OkHttp）：异步 POST JSON，连接失败时重试 retryCount 次，结果交给 HttpCallback。
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final int retryCount;

    private HttpClient(Builder builder) {
        client = new OkHttpClient.Builder().dns(builder.dns).build();
        retryCount = builder.retryCount;
    }

    /** @throws IOException 地址不是 http(s) URL */
    public void post(String url, String json, HttpCallback callback) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) throw new IOException("bad url: " + url);
        long startTime = System.currentTimeMillis();
        Request request = new Request.Builder().url(httpUrl).post(RequestBody.create(json, JSON)).build();
        client.newCall(request).enqueue(new Callback() {
            private int retries;

            @Override
            public void onFailure(Call call, IOException e) {
                if (retries++ < retryCount) {
                    call.clone().enqueue(this);
                } else {
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        callback.onSuccess(r.body().string(), startTime);
                    } else {
                        callback.onFailure(r.code(), r.message());
                    }
                }
            }
        });
    }

    public static class Builder {
        private int retryCount;
        private Dns dns = Dns.SYSTEM;

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
