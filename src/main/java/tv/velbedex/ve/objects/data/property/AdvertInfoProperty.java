/*
 * Fetches adverts for one piece of content as soon as it is constructed, and publishes the outcome
 * as an Either of error or AdvertisementInfo. Construction starts a background thread that reads
 * the device advertising id and its limit-ad-tracking flag. That thread then posts to the main
 * looper, where the remote client's request is enqueued with this object as its callback.
 * onResponse and onFailure turn the result into a success or error value and set it, so observers
 * see no value until the request completes. The request is issued only from the constructor, so
 * each instance makes one request.
 */
package tv.velbedex.ve.objects.data.property;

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

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.objects.data.message.AdvertisementInfo;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

public class AdvertInfoProperty
        extends SettableProperty<Either<AdvertisementInfo.Error, AdvertisementInfo>>
        implements Callback<AdvertsResponse> {

    /**
     * Used only for the advertising id lookup.
     */
    private final Context context;
    private final ContentDescriptor content;
    private final VelbedexRemoteClient rgwClient;

    public AdvertInfoProperty(Context context,
                              ContentDescriptor content,
                              VelbedexRemoteClient rgwClient) {
        this.context = context;
        this.content = content;
        this.rgwClient = rgwClient;

        // Called last so all fields are assigned before the background thread reads them.
        callGetAdvertsWithAdvertisingInfo();
    }

    private void callGetAdvertsWithAdvertisingInfo() {
        // The advertising id lookup blocks, so it runs off the main thread; the request is posted back to it.
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info advertisingInfo = getAdvertisingInfo();
                // When the lookup failed, the request goes out with a null id and with tracking
                // limitation reported as false.
                final String advertisingId = advertisingInfo != null ? advertisingInfo.getId() : null;
                final boolean isLimitAdTrackingEnabled = advertisingInfo != null && advertisingInfo.isLimitAdTrackingEnabled();

                // A fresh Handler bound to the main looper moves the enqueue onto the main thread,
                // whichever thread ran the lookup.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rgwClient.getAdverts(content, advertisingId, isLimitAdTrackingEnabled).enqueue(AdvertInfoProperty.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns null instead of throwing when the Play services lookup fails with an I/O error, or
     * when the services are missing or need repair. The stack trace is printed and the caller
     * carries on without an id.
     */
    private AdvertisingIdClient.Info getAdvertisingInfo() {
        AdvertisingIdClient.Info advertisingInfo = null;
        try {
            advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return  advertisingInfo;
    }

    @Override
    public void onResponse(Call<AdvertsResponse> call, Response<AdvertsResponse> response) {
        // A successful response must have a body, because AdvertisementInfo rejects null. Non-2xx
        // responses and empty bodies become HTTP errors.
        if (response.isSuccessful() && response.body() != null) {
            setSuccess(new AdvertisementInfo(content, response.body()));
        } else {
            setError(new AdvertisementInfo.Error(content, response));
        }
    }

    /**
     * Transport or conversion failures become a GENERAL error that still carries the content
     * descriptor.
     */
    @Override
    public void onFailure(Call<AdvertsResponse> call, Throwable t) {
        setError(new AdvertisementInfo.Error(content, t));
    }

    /**
     * Both helpers publish through set, wrapping the value in the library's Success or Error form
     * of the Either.
     */
    private void setSuccess(AdvertisementInfo advertisementInfo) {
        set(Success.<AdvertisementInfo.Error, AdvertisementInfo>create(advertisementInfo));
    }

    private void setError(AdvertisementInfo.Error error) {
        set(quince.Error.<AdvertisementInfo.Error, AdvertisementInfo>create(error));
    }
}
