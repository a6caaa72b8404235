/*
 * Gson maps a reply envelope onto this shape: a "ret" status block with code, message and request
 * id, and a "body" kept as a raw JsonObject so callers can read or re-serialise it without a typed
 * model.
 */
package com.lorbeto.fufuhub.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    @SerializedName("ret") private RetInfo ret;
    @SerializedName("body") private JsonObject body;

    public RetInfo getRet() {
        return ret;
    }

    public void setRet(RetInfo ret) {
        this.ret = ret;
    }

    public JsonObject getBody() {
        return body;
    }

    public void setBody(JsonObject body) {
        this.body = body;
    }

    public String getBodyJsonString() {
        // Serialises the body back to compact JSON text; a missing body yields null.
        return body != null ? body.toString() : null;
    }

    public String getBodyFieldAsString(String fieldName) {
        // Returns null when there is no body or the key is absent; a present value goes through
        // Gson's getAsString, so a number such as 42 comes back as "42".
        if (body != null && body.has(fieldName)) {
            return body.get(fieldName).getAsString();
        }
        return null;
    }

    public static class RetInfo {
        @SerializedName("code") private int code;
        @SerializedName("msg") private String msg;
        @SerializedName("request_id") private String requestId;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

    }
}
