/*
 * Fetches advert settings for one piece of content and publishes the outcome as an Either value.
 * Success carries the parsed response, and a failure carries an empty Error. Construction starts
 * the work at once. A background thread reads the device advertising ID and tracking opt-out from
 * Google Play services, then posts to the main looper, which enqueues the Retrofit call with this
 * object as its callback. onResponse or onFailure then sets the property.
 */
package velbedex.ad.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import quince.Either;
import quince.Success;
import quince.property.impl.SettableProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.content.ContentDescriptor;

import velbedex.ad.rgw.AdvertsResponse;
import velbedex.ad.rgw.RgwClient;

class AdvertInfoProperty extends SettableProperty<Either<AdvertisementInfo.Error, AdvertisementInfo>>
        implements Callback<AdvertsResponse> {
    private final Context context;
    private final ContentDescriptor content;
    private final RgwClient rgwClient;

    AdvertInfoProperty(Context context, ContentDescriptor content, RgwClient rgwClient) {
        this.context = context;
        this.content = content;
        this.rgwClient = rgwClient;

        // The request starts inside the constructor, so the property may be set soon after the
        // object exists; there is no separate start call.
        callGetAdvertsWithAdvertisingInfo();
    }

    private void callGetAdvertsWithAdvertisingInfo() {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup runs on
        // its own thread.
        new Thread() {
            @Override public void run() {
                AdvertisingIdClient.Info advertisingInfo = getAdvertisingInfo();
                // When the lookup failed, the ID is null and opt-out is false, so the adverts
                // request still goes out, just without an advertising ID.
                final String advertisingId = advertisingInfo != null ? advertisingInfo.getId() : null;
                final boolean limitAdTracking = advertisingInfo != null ? advertisingInfo.isLimitAdTrackingEnabled() : false;
                // Hopping back to the main looper enqueues the call from the main thread. Retrofit
                // on Android also delivers its callbacks there, so set() runs on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        rgwClient.getAdverts(content, advertisingId, limitAdTracking).enqueue(AdvertInfoProperty.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns null instead of throwing when Play services are missing or need repair, or when the
     * lookup hits an I/O error; the stack trace is only printed.
     */
    private AdvertisingIdClient.Info getAdvertisingInfo() {
        AdvertisingIdClient.Info advertisingInfo;
        try {
            advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            advertisingInfo = null;
        }
        return advertisingInfo;
    }

    /**
     * Only a 2xx response with a body counts as success. Every other response, like any transport failure in
     * onFailure, becomes the same data-less Error.
     */
    @Override public void onResponse(Call<AdvertsResponse> call, Response<AdvertsResponse> response) {
        if (response.isSuccessful() && response.body() != null) {
            setSuccess(new AdvertisementInfo(content, response.body()));
        } else {
            setError();
        }
    }

    @Override public void onFailure(Call<AdvertsResponse> call, Throwable t) {
        setError();
    }

    /**
     * Wraps the info as the success side of the Either before publishing it.
     */
    private void setSuccess(AdvertisementInfo advertisementInfo) {
        set(Success.<AdvertisementInfo.Error, AdvertisementInfo>create(advertisementInfo));
    }

    /**
     * The Error carries no detail, so observers cannot tell an HTTP error from a network failure.
     */
    private void setError() {
        set(quince.Error.<AdvertisementInfo.Error, AdvertisementInfo>create(new AdvertisementInfo.Error()));
    }
}
