/*
 * Answers an adapter's configuration queries from three sources: per-request AdParameters,
 * AdapterSettings defaults and a fallback AdapterDescriptor. String lookups prefer the parameter
 * value and use the settings field only when the parameter returns null. Flags come only from
 * settings, while the timeout, integer and two boolean parameter lookups come only from
 * adParameters. Each getter dereferences settings, adParameters or both, so calling one while a
 * field it reads is null throws NullPointerException.
 */
package com.misavo.ssp.internal.dto;

import com.misavo.ads.AdParameters;
import com.misavo.ssp.internal.AdapterDescriptor;

import java.io.Serializable;

public class AdapterConfiguration implements Serializable {
    private AdapterSettings settings;
    private AdParameters adParameters;
    private AdapterDescriptor fallbackAdapter;

    //String
    public final String getStringSettingP() {
        // Only null counts as unset. A parameter "a" with default "b" yields "a", including when
        // "a" is empty; a null parameter yields "b", which may itself be null.
        String setting = adParameters.getStringSettingP();
        String defaultSetting = settings.stringSettingP;
        return setting == null ? defaultSetting : setting;
    }

    /**
     * Q through X repeat the same rule, each pairing the parameter getter and the settings field
     * of the same letter.
     */
    public final String getStringSettingQ() {
        String setting = adParameters.getStringSettingQ();
        String defaultSetting = settings.stringSettingQ;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingR() {
        String setting = adParameters.getStringSettingR();
        String defaultSetting = settings.stringSettingR;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingS() {
        String setting = adParameters.getStringSettingS();
        String defaultSetting = settings.stringSettingS;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingT() {
        String setting = adParameters.getStringSettingT();
        String defaultSetting = settings.stringSettingT;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingU() {
        String setting = adParameters.getStringSettingU();
        String defaultSetting = settings.stringSettingU;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingV() {
        String setting = adParameters.getStringSettingV();
        String defaultSetting = settings.stringSettingV;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingW() {
        String setting = adParameters.getStringSettingW();
        String defaultSetting = settings.stringSettingW;
        return setting == null ? defaultSetting : setting;
    }

    public final String getStringSettingX() {
        String setting = adParameters.getStringSettingX();
        String defaultSetting = settings.stringSettingX;
        return setting == null ? defaultSetting : setting;
    }

    //Adapter
    public final AdapterDescriptor getAdapter() {
        // Returns the descriptor from settings as it is, null included; only getAdapterOrFallback
        // substitutes fallbackAdapter.
        return settings.getAdapter();
    }

    public final AdapterDescriptor getAdapterOrFallback() {
        AdapterDescriptor fallbackable = settings.getAdapter();
        // fallbackAdapter is used only when settings yields null, and it may itself be null, so
        // the result can still be null.
        return fallbackable == null ? fallbackAdapter : fallbackable;
    }

    //Boolean
    public final boolean isFlagL() {
        // Flags L through Q read settings fields directly, and adParameters cannot override them
        // the way it overrides the string settings.
        return settings.flagL;
    }

    public final boolean isFlagM() {
        return settings.flagM;
    }

    public final boolean isFlagN() {
        return settings.flagN;
    }

    public final boolean isFlagO() {
        return settings.flagO;
    }

    public final boolean isFlagP() {
        return settings.flagP;
    }

    public final boolean isFlagQ() {
        return settings.flagQ;
    }

    //Long
    public final long getTimeoutMillis() {
        // The timeout and integer settings come only from adParameters, and no settings default is
        // consulted, so whatever adParameters returns, zero included, is passed through.
        return adParameters.getTimeoutMillis();
    }

    //Int
    public final int getIntSetting1() {
        return adParameters.getIntSetting1();
    }

    public final int getIntSetting2() {
        return adParameters.getIntSetting2();
    }

    public final int getIntSetting3() {
        return adParameters.getIntSetting3();
    }

    public final int getIntSetting4() {
        return adParameters.getIntSetting4();
    }

    public final int getIntSetting5() {
        return adParameters.getIntSetting5();
    }

    /**
     * isBoolSettingO and isBoolSettingY also read only adParameters; isBoolSettingO does not
     * consult flagO in settings.
     */
    public final boolean isBoolSettingO() {
        return adParameters.isBoolSettingO();
    }
    //Boolean
    public final boolean isBoolSettingY() {
        return adParameters.isBoolSettingY();
    }
}
