/*
 * Ad providers, each tied to a fixed string name in apiName.
 */
package velbedex.ad.api;

public enum AdProvider {
    GoogleIma("google-ima"),
    AdapTv("adaptv"),
    MisaVo("misavo");

    public final String apiName;

    AdProvider(String apiName) {
        this.apiName = apiName;
    }
}
