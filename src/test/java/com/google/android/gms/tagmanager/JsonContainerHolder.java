package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;

/**
 * Test helper: a loaded Tag Manager container with the given values, made by the library's own
 * parser of JSON default containers (the format of res/raw/gtm_kchpw2_v10). It sits in the
 * library's package because Container has no public constructor.
 */
public final class JsonContainerHolder implements ContainerHolder {

    private final Container container;

    public JsonContainerHolder(Context context, String containerId, String json) throws JSONException {
        container = new Container(context, TagManager.getInstance(context).getDataLayer(), containerId, 0L,
                zzaz.zzgi(json));
    }

    @Override
    public Container getContainer() {
        return container;
    }

    @Override
    public Status getStatus() {
        return new Status(CommonStatusCodes.SUCCESS);
    }

    @Override
    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void release() {
    }
}
