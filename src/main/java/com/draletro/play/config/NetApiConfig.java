/*
 * Central singleton that builds the service URLs and request signing parameters the SDK uses,
 * drawing on its own setters, the cloud config address, the current session and the link state.
 * Every host-based URL goes through getHost, where a debug union URL set by setHost overrides the
 * plain union URL. The link state's protocol version picks v3 or v1 union paths, and for v32 it
 * also selects ticket-based signing with the ticket as secret. setToken resets the current session
 * when the token value changes. resetInstance drops the singleton so that the next getInstance
 * builds a fresh object with default fields.
 */
package com.draletro.play.config;

import android.text.TextUtils;

import com.draletro.core.cloudconfigcenter.CloudConfigCenter;
import com.draletro.core.cloudconfigcenter.entity.CloudJsonEntity;
import com.draletro.core.common.log.VIULogger;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datacenter.LinkState;
import com.draletro.core.datacenter.Session;
import com.draletro.core.datacenter.entity.AreaAccessInfo;
import com.draletro.core.utils.ViewportUtils;
import com.draletro.play.api.LPEnv;
import com.draletro.play.compatible.CompatibleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetApiConfig {

    public String reportPath = "/v1/client/report";
    public String authUrl2 = "http://auth-api.vendor.example/auth";
    private String unionUrl;
    private String hostKey;
    private String apiHost;
    private String debugUnionUrl;
    private String token;//当前域名

    /**
     * Last log URL seen in the cloud config, reused by getLogUrl when the config later has none.
     */
    private String cachedLogUrl;
    /**
     * Used by getEndpointUrl when the session reports no union port (zero or negative).
     */
    private int fallbackPort;
    /**
     * Stored and returned as given; no other member of this class reads it.
     */
    private List<AreaAccessInfo.BodyBean.AccessInfoBean.SpareAddressBean> spareAddresses;
    private String defaultUnionHost = "union-cv6-zj.media-partner.example";
    private String defaultEndpoint = "10.86.0.109:28084";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile NetApiConfig instance;

    public static NetApiConfig getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (NetApiConfig.class) {
                if (instance == null) {
                    instance = new NetApiConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Substring match on appId, so any appId containing the marker counts; the other is...App
     * checks below use the same pattern.
     */
    public boolean isGamePublisherApp() {
        return DataCenter.getInstance().getLinkState().appId.contains("netease");
    }

    public boolean isVendorApp() {
        return DataCenter.getInstance().getLinkState().appId.contains("vrviu");
    }
    /**
     * Only clears the static field. Callers still holding the old object keep using it and its
     * state, while the next getInstance creates a new object with default fields.
     */
    public void resetInstance(){
        synchronized (NetApiConfig.class){
            instance = null;
        }
    }

    public void setFallbackPort(int unionPort) {
        fallbackPort =unionPort;
    }

    public void setToken(String token) {
        // The session reset runs only for a non-empty token that differs from the stored one. For
        // example, setting "a" and then "a" again resets once, and setting null or "" never resets
        // but still overwrites the stored token.
        if (!TextUtils.isEmpty(token)&&!token.equals(this.token)){
            // 值变化时重置当前会话
            Session session = DataCenter.getInstance().getSession();
            if (session!=null)
                session.reset();
        }
        this.token = token;
    }

    /**
     * The debug URL set here takes precedence over setUnionUrl in getHost; the key is only stored.
     */
    public void setHost(String key, String debugUnionUrl) {
        VIULogger.water(9,"NetApi","API-> setHost,key:"+key+",ip:"+debugUnionUrl);
        setDebugUnionUrl(debugUnionUrl);
        setHostKey(key);
    }

    public void setSpareAddresses(List<AreaAccessInfo.BodyBean.AccessInfoBean.SpareAddressBean> spareAddresses) {
        this.spareAddresses = spareAddresses;
    }

    public String getToken() {
        return token;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getUnionApplyUrl() {
        return ( DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v31||DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v32)
                ? ((getHost().startsWith("http") ? "" : "http://") + getHost()) + getUnionApplyPath()
                : (getHost().startsWith("http") ? getHost() + "/v1/union/apply" : "http://" + getHost() + "/v1/union/apply");
    }

    public void setHostKey(String hostKey) {
        this.hostKey = hostKey;
    }

    public String getUnionApplyPath() {
        return "/v3/union/apply";
    }

    public void setDebugUnionUrl(String debugUnionUrl) {
        VIULogger.water(9,"NetApi","API-> setDebugUnionUrl"+ debugUnionUrl);
        this.debugUnionUrl = debugUnionUrl;
    }

    public String getEndpointUrl() {
        String key = "";
        // Three outcomes: no cloud address gives "", a non-union address gives a ws URL on its
        // union_url, and a union address gives a ws URL on the session's union IP and port. Each
        // non-empty URL ends with "token=", leaving the token value for the caller to append.
        CloudJsonEntity.BodyBean.AddressBean bean = CloudConfigCenter.getInstance().getAddress();
        if (bean==null) return key;
        if (!bean.isIsUnion()) return "ws://" + bean.getUnion_url() + "/v1/endpoint?token=";


        Session session = DataCenter.getInstance().getSession();
        if (session == null) {
            return "";
        }
        int unionPort = session.getUnionPort();
        if (unionPort<=0){ // 未下发端口时使用备用端口
            unionPort = fallbackPort;
        }

        return "ws://"+session.getUnionIp()+ ":" + unionPort + "/v1/endpoint?token=";
    }

    public void setUnionUrl(String unionUrl) {
        VIULogger.water(9,"NetApi","API-> setUnionUrl"+ unionUrl);
        this.unionUrl = unionUrl;
    }

    public String getSpeedDialUrl() {
        String host =getHost();
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        String[] split = host.split(":");
        if (split.length != 2) {
            return "";
        }
        String url = split[0] + ":18088";
        return "http://" + url + "/v1/speed/dialpoints";
    }

    public String getProjectAccessInfoUrl() {
        // The DEBUG environment selects the test config endpoint, and every other env uses the
        // HTTPS one.
        return DataCenter.getInstance().getLinkState().env == LPEnv.DEBUG ?
                "http://beta-06-api-bnd.platform.example:18147/v2/config/GetProjectAccessInfo" :
                "https://api-cfg.platform.example:18116/v2/config/GetProjectAccessInfo";
    }

    public String getLogUrl() {
        // Precedence: the dedicated log endpoint when the session enables it, then the cloud
        // config's log_url (which is also cached), then the cached value, then a fixed default.
        if (DataCenter.getInstance().getSession() != null && DataCenter.getInstance().getSession().isDedicatedLogEnabled()) {
            return "http://logger.log-partner.example:20803/v1/logger?name=partner_client";
        }
        try {
            CloudJsonEntity.BodyBean.AddressBean bean = CloudConfigCenter.getInstance().getAddress();
            if (bean != null && !TextUtils.isEmpty(bean.getLog_url())) {
                cachedLogUrl = bean.getLog_url();
                return cachedLogUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedLogUrl != null ? cachedLogUrl : "https://report.platform.example:38100/v1/logger";
    }

    public String getDefaultUnionHost() {
        // Non-empty only for appIds that match isDefaultUnionHostApp.
        return isDefaultUnionHostApp() ? defaultUnionHost : "";
    }

    /**
     * 兼容模式下从云端配置的union地址中截取主机部分
     */
    public String getUnionHost() {
        // In compatible mode with a cloud address, returns the text before the first ':' of
        // union_url, so "h:8080" gives "h"; otherwise it returns the stored token.
        if (CompatibleConfig.getInstance().isEnabled()) {
            CloudJsonEntity.BodyBean.AddressBean bean = CloudConfigCenter.getInstance().getAddress();
            if (bean != null) {
                return bean.getUnion_url().split(":")[0];
            }
        }

        return token;
    }

    public int getFallbackPort() {
        return fallbackPort;
    }

    public String getUnionReleaseUrl() {
        // Same prefixing rule as getUnionApplyUrl, with the v3 release path for v31/v32 and the v1
        // path otherwise.
        return (( DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v31|| DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v32)
                ? (getHost().startsWith("http") ? "" : "http://") + getHost() + getUnionReleasePath()
                : (getHost().startsWith("http") ? "" : "http://") + getHost() + "/v1/union/release");
    }

    public String getUnionReleasePath() {
        return "/v3/union/release";
    }

    public String getWaterUrl() {
        // Falls back to a fixed report URL when the cloud config has no address or an empty
        // water_url.
        if (CloudConfigCenter.getInstance().getAddress() == null || TextUtils.isEmpty(CloudConfigCenter.getInstance().getAddress().getWater_url())) {
            return "https://pl-report.platform.example:18114/v1/client/report";
        }
        return CloudConfigCenter.getInstance().getAddress().getWater_url();
    }

    public Map<String, String> buildSignParams() {
        Map<String, String>
                params = new HashMap<>();
        params.put("AccessKey", DataCenter.getInstance().getLinkState().accessKey);
        String version;
        if (isV32()) {
            params.put("Ticket", DataCenter.getInstance().getLinkState().ticket);
            params.put("TicketNonce", DataCenter.getInstance().getLinkState().ticketNonce);
            params.put("Timestamp", DataCenter.getInstance().getLinkState().ticketTimestamp +"");
            version ="2022-11-04";
        } else {
            params.put("AppId", DataCenter.getInstance().getLinkState().appId);
            params.put("BizId", DataCenter.getInstance().getLinkState().bizId);
            params.put("Timestamp", System.currentTimeMillis() + "");
            version = "2020-11-01";
        }
        params.put("Version", version);
        // SignatureVersion follows the same v32 switch as Version above: 1.2 with the ticket
        // fields, 1.1 with AppId/BizId.
        params.put("SignatureVersion", isV32() ? "1.2" : "1.1");
        params.put("Format", "JSON");
        params.put("SignatureNonce", ViewportUtils.generateNonce());
        params.put("SignatureMethod", "HMAC-SHA1");
        return params;
    }

    /**
     * Same condition that getUnionApplyUrl and getUnionReleaseUrl check inline.
     */
    public boolean isNewProtocol(){
        return DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v31||DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v32;
    }
    public String getAccessSecret2() {
        // v32 uses the ticket, matching the Ticket field that buildSignParams sends; other
        // versions use the cloud config's access secret, or "" when there is no address.
        return isV32()
                ? DataCenter.getInstance().getLinkState().ticket :
                (CloudConfigCenter.getInstance().getAddress() == null ? "" : CloudConfigCenter.getInstance().getAddress().getAccessSecret());
    }

    public boolean isDevicePartnerApp() {
        return DataCenter.getInstance().getLinkState().appId.contains("phytent");
    }

    public boolean isLiveStreamApp() {
        return DataCenter.getInstance().getLinkState().appId.contains("douyu");
    }

    public boolean isShortVideoApp(){
        return DataCenter.getInstance().getLinkState().appId.contains("kwai");
    }
    public boolean isDefaultUnionHostApp() {
        return DataCenter.getInstance().getLinkState().appId.contains("migu");
    }

    public boolean isV32() {
        return  DataCenter.getInstance().getLinkState().protocolVersion == LinkState.ProtocolVersion.v32;
    }

    public List<AreaAccessInfo.BodyBean.AccessInfoBean.SpareAddressBean> getSpareAddresses() {
        return spareAddresses;
    }

    public int getUnionPort() {
        // Parses the port after the first ':' of the cloud union_url, and any failure (no address,
        // no colon, non-numeric port) leaves 0. For example, "h:8443" gives 8443 and "h" gives 0.
        int defaultPort=0;
        try{
            String spVersion = CloudConfigCenter.getInstance().getAddress().getUnion_url();
            String[] split = spVersion.split(":");
             defaultPort = Integer.parseInt(split[1]);
        }catch (Exception e){}
        return defaultPort;
    }

    public String getHost() {
        // Returns an empty string when neither URL is set, so callers build URLs on "" rather than
        // null.
        return debugUnionUrl == null ? (unionUrl == null ? "" : unionUrl) : debugUnionUrl;
    }
}
