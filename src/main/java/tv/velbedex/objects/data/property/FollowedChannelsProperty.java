/*
 * Collects the IDs of all followed channels by paging through the remote client, and publishes
 * them as an Either: a set of IDs on success, or an error. update starts a chain in which each
 * response callback adds that page's IDs to one shared set. The callback then enqueues the next
 * page, until the collected count reaches the reported total or a page comes back empty. A failed
 * page ends the chain with an error, and the IDs gathered so far are dropped.
 */
package tv.velbedex.objects.data.property;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;
import quince.property.impl.SettableProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.objects.data.message.FollowedChannelsInfo;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.FollowedChannels;
import tv.velbedex.ve.remoteservice.data.RemoteChannel;

public class FollowedChannelsProperty extends SettableProperty<Either<FollowedChannelsInfo.Error, FollowedChannelsInfo>> {

    static final Logger logger = LoggerFactory.getLogger(FollowedChannelsProperty.class);
    /**
     * Page size sent with every request. With a total of 170, the chain fetches pages 1, 2 and 3,
     * holding 80, 80 and then 10 IDs.
     */
    private static final long LIMIT = 80;

    private final VelbedexRemoteClient client;

    public FollowedChannelsProperty(VelbedexRemoteClient client) {
        this.client = client;
    }

    public void update() {
        // Pages are numbered from 1. Each call starts a new, independent chain with its own empty
        // set.
        enqueueApiCall(new HashSet<Long>(), 1);
    }

    private void enqueueApiCall(final Set<Long> followedChannels, long page) {
        client.listFollowedChannels(page, LIMIT).enqueue(new Callback<FollowedChannels>() {
            @Override
            public void onResponse(Call<FollowedChannels> call, Response<FollowedChannels> response) {
                if (response.isSuccessful()) {

                    if (parseChannels(followedChannels, response)) {
                        // The next request is made from inside the callback, so pages arrive
                        // strictly one after another into the same set.
                        enqueueApiCall(followedChannels, page + 1);
                    } else {
                        setSuccess(followedChannels);
                    }

                } else {
                    setError(new FollowedChannelsInfo.Error(response));
                }
            }

            @Override
            public void onFailure(Call<FollowedChannels> call, Throwable t) {
                logger.error("List followed channels error: {}", t);

                setError(new FollowedChannelsInfo.Error(t));
            }
        });
    }

    private boolean parseChannels(Set<Long> followedChannels, Response<FollowedChannels> response) {
        List<RemoteChannel> channels = response.body().channels;
        if (channels != null && channels.size() != 0) {
            for (RemoteChannel remoteChannel : channels) {
                followedChannels.add(remoteChannel.channelId);
            }
            // Continues while fewer unique IDs than the reported total are held. Duplicate IDs
            // across pages do not raise the count, so extra pages may be requested until the count
            // catches up or a page is empty.
            return followedChannels.size() < response.body().total;
        }
        return false;
    }

    private void setSuccess(Set<Long> followedChannels) {
        set(Success.<FollowedChannelsInfo.Error, FollowedChannelsInfo>create(
                    new FollowedChannelsInfo(Collections.unmodifiableSet(followedChannels))
                ));
    }

    private void setError(FollowedChannelsInfo.Error error) {
        set(quince.Error.<FollowedChannelsInfo.Error, FollowedChannelsInfo>create(error));
    }

}
