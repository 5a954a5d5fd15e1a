/*
 * Returns fixed gateway settings: app identity numbers, a build identifier, a flag enabling the
 * CGW gateway, and its URLs.
 */
package tv.velbedex.config;

public class GatewayConfig {

    public int appId() {
        return 302;
    }

    public int appFlavor() {
        return 1;
    }

    public int appVersion() {
        return 1;
    }

    public int appBrandId() {
        return 1;
    }

    public String buildNumber() {
        return "19c3be9";
    }

    public boolean cgwEnabled() {
        return true;
    }

    public String cgwUrl() {
        return "http://cgw.gateway.example";
    }

    /**
     * HTTP and HTTPS variants of the same RGW endpoint; callers choose the scheme.
     */
    public String rgwUrlHttp() {
        return "http://rgw.gateway.example/gateway.php";
    }
    public String rgwUrlHttps() {
        return "https://rgw.gateway.example/gateway.php";
    }

}
