/*
 * Asks a remote service to allocate a resource and then queries it, handing the query's "body"
 * JSON text to a caller-supplied callback. Both request methods send the same JSON payload with
 * the same fixed query parameters and differ only in target URL and in what they do with a good
 * reply. Each step gets its HTTP client from OkHttpRequest for its own URL.
 */
package com.lorbeto.fufuhub.utils;

import android.util.Log;

import com.lorbeto.fufuhub.bean.ApiResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step flow. allocateResource posts the apply request, and only an HTTP 2xx answer whose "ret"
 * code is 0 chains into getResourceIp. That call's "body" JSON is what reaches the callback.
 */
public class GameRequest {

    private static final String TAG = "GameRequest";
    //申请资源
    public static final String APPLY_RESOURCE_ALLOCATE_API =
            "https://hk-esport-uacc.yuntiancloud.com:18112/v1/cdesk/apply_resource";
    //查询资源详情（获取IP）
    public static final String APPLY_RESOURCE_GET_API =
            "https://hk-esport-uacc.yuntiancloud.com:18112/v1/cdesk/query_resource_plain";
    //释放资源
    public static final String APPLY_RESOURCE_RELEASE_API =
            "https://hk-esport-uacc.yuntiancloud.com:18112/v1/cdesk/release_resource";

    /**
     * Asynchronous: both callback methods run on an OkHttp worker thread. The callback may be
     * null. onFail fires on an IOException, a non-2xx status, a reply that does not parse or a
     * non-zero "ret" code.
     */
    public void allocateResource(ResalutCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_user_id", "15500000000"); //手机号
            jsonObject.put("client_ip", "");
            jsonObject.put("session_id", "test1111111");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The client is obtained from OkHttpRequest for this URL, not built here; the query step
        // asks with its own URL.
        OkHttpClient okHttpClient = OkHttpRequest.getOkHttpClient(APPLY_RESOURCE_ALLOCATE_API);

        // The charset in the media type makes OkHttp encode the JSON text as UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        // addQueryParameter percent-encodes each name and value before build assembles the final
        // URL.
        HttpUrl httpUrl = HttpUrl.parse(APPLY_RESOURCE_ALLOCATE_API).
                newBuilder().
                addQueryParameter("BizId", "migu").
                addQueryParameter("Format", "JSON").
                addQueryParameter("Version", "2022-11-04").
                addQueryParameter("AccessKey", "YOUR_ACCESS_KEY").//appKey
                addQueryParameter("Timestamp", "1734500570405").
                addQueryParameter("SignatureMethod", "HMAC-SHA1").
                addQueryParameter("SignatureVersion", "1.2").
                addQueryParameter("SignatureNonce", "56672beb-9fee-424b-9995-03ba7824a708").
                addQueryParameter("Ticket", "ddd").
                addQueryParameter("TicketNonce", "56672beb-9fee-424b-9995-03ba7824a708").
                addQueryParameter("Signature", "YOUR_SIGNATURE").
                build();
        Log.i(TAG, "allocate resource:" + APPLY_RESOURCE_ALLOCATE_API+jsonObject.toString());
        // OkHttp sets Content-Type from the body's media type when it sends the request, so the
        // body's value, charset included, is what goes out.
        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, so allocateResource reports nothing itself; every outcome
        // arrives through the Callback below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellation land here; the exception message is
                // passed on as is and may be null.
                if (callback != null) {
                    callback.onFail(e.getMessage());
                }
                Log.d(TAG, "onFailure: "+e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "onResponse: "+response.toString());
                // isSuccessful means a status from 200 to 299; a 503, for example, skips parsing
                // and reports "HTTP 503".
                if (response.isSuccessful()) {
                    try {
                        if (response.body() != null) {
                            // The query step runs only when the allocation's "ret" code is 0.
                            ApiResponse apiResponse = new Gson().fromJson(response.body().string(), ApiResponse.class);
                            // Gson throws JsonParseException or its subclass JsonSyntaxException
                            // on malformed text, and a non-zero code is turned into an IOException
                            // that carries the server's msg, so both paths reach the same catch
                            // and onFail.
                            if (apiResponse != null && apiResponse.getRet() != null && apiResponse.getRet().getCode() != 0) {
                                throw new IOException(apiResponse.getRet().getMsg());
                            }
                            Log.d(TAG, "allocate response ok");
                            // The second request starts from this worker thread with the same
                            // callback, so the caller's result comes from the query step.
                            getResourceIp(callback);
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail(e.getMessage());
                        }
                    }
                } else if (callback != null) {
                    callback.onFail("HTTP " + response.code());
                }
                // A second close after string() has consumed the body has no further effect; on
                // the non-2xx branch it releases the unread body.
                response.close();  // 推荐手动关闭
            }
        });
    }
    /**
     * Second step, started only from allocateResource's success path; it is the only place
     * onSuccess is called.
     */
    private  void getResourceIp(ResalutCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_user_id", "15500000000"); //手机号
            jsonObject.put("client_ip", "");
            jsonObject.put("session_id", "test1111111");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = OkHttpRequest.getOkHttpClient(APPLY_RESOURCE_GET_API);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        HttpUrl httpUrl = HttpUrl.parse(APPLY_RESOURCE_GET_API).
                newBuilder().
                addQueryParameter("BizId", "migu").
                addQueryParameter("Format", "JSON").
                addQueryParameter("Version", "2022-11-04").
                addQueryParameter("AccessKey", "YOUR_ACCESS_KEY").//appKey
                addQueryParameter("Timestamp", "1734500570405").
                addQueryParameter("SignatureMethod", "HMAC-SHA1").
                addQueryParameter("SignatureVersion", "1.2").
                addQueryParameter("SignatureNonce", "56672beb-9fee-424b-9995-03ba7824a708").
                addQueryParameter("Ticket", "ddd").
                addQueryParameter("TicketNonce", "56672beb-9fee-424b-9995-03ba7824a708").
                addQueryParameter("Signature", "YOUR_SIGNATURE").
                build();
        Log.i(TAG, "get resource:" + APPLY_RESOURCE_GET_API+jsonObject.toString());
        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(e.getMessage());
                }
                Log.d(TAG, "onFailure: "+e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse: "+response.toString());
                if (response.isSuccessful()) {
                    try {
                        if (response.body() != null) {
                            // The text is kept in a local because string() can be read only once,
                            // and it is needed for both logging and parsing.
                            String responseData = response.body().string();
                            Log.d(TAG, "getResource response:"+responseData);
                            Gson gson = new Gson();
                            ApiResponse apiResponse = gson.fromJson(responseData, ApiResponse.class);
                            // Precedence reads this as apiResponse == null || (ret present && code
                            // != 0): a reply without "ret" counts as success, while an empty
                            // reply, which Gson parses to null, fails with "empty response".
                            if (apiResponse == null || apiResponse.getRet() != null && apiResponse.getRet().getCode() != 0) {
                                throw new IOException(apiResponse == null ? "empty response" : apiResponse.getRet().getMsg());
                            }
                            // A missing "body" gives null here, and onSuccess then receives null
                            // instead of an error.
                            String bodyJsonString = apiResponse.getBodyJsonString();
                            Log.d(TAG, "getResource response:"+bodyJsonString);
                            if (callback != null) {
                                callback.onSuccess(bodyJsonString);
                            }
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail(e.getMessage());
                        }
                    }
                } else if (callback != null) {
                    callback.onFail("HTTP " + response.code());
                }
                response.close();  // 推荐手动关闭
            }
        });
    }

    /**
     * Results of the whole two-step flow; onFail gets an exception message or "HTTP <code>", and
     * onSuccess gets the query step's body as JSON text.
     */
    public interface ResalutCallback{
        void onFail(String error);
        void onSuccess(String result);
    }

}
