/*
 * Keeps one date-sorted, in-memory list of social stream messages and sends change notices to
 * registered listeners. A property-store subscription supplies the channel. Once the channel is
 * known and a listener is present, a SocialStreamClient is connected and feeds new messages and
 * removals back through the Listener callbacks. Each listener gets the live list itself when it
 * registers, and afterwards only "arrived" or "removed" signals posted to the handler, so it reads
 * every change from that same list. disconnect detaches and drops the client and empties the list.
 */
package tv.velbedex.socialstream;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tv.velbedex.android.socialstream.SocialStreamClient;
import tv.velbedex.android.socialstream.data.Message;
import tv.velbedex.android.socialstream.data.User;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.velbedex.DI;

public class SocialStream implements SocialStreamClient.Listener {

    /**
     * Re-sorted ascending by date after each batch. The same instance is handed to every listener,
     * so it is only mutated and never replaced.
     */
    private final List<SocialStreamMessage> socialStreamMessages = new ArrayList<>();
    private final List<SocialStreamListener> listeners = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the object; the channel subscription and
     * all listener notices run there.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private SocialStreamClient client;
    private Channel channel;


    public interface SocialStreamListener {
        void onSocialStreamMessageList(List<SocialStreamMessage> list);

        void onSocialStreamMessageArrived();

        void onSocialStreamMessageRemoved();
    }

    public SocialStream(final String sessionUuid) {
        subscribeToChannelInfo(sessionUuid);
    }

    private void subscribeToChannelInfo(final String sessionUuid) {
        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        // process on a looper thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                propertyStore.channelInfo(sessionUuid).subscribe(new ChannelInfoSubscriber());
            }
        });
    }

    /**
     * Only success is handled. An error leaves channel as it was, and no client starts until a
     * channel has arrived.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {
        }

        @Override
        protected void onSuccess(ChannelInfo value) {
            channel = value.channel;
            ensureClient();
        }
    }

    /**
     * Adding the same listener twice registers it twice, and removeListener drops one entry per
     * call.
     */
    public void addListener(SocialStreamListener listener) {
        listeners.add(listener);

        // initial update
        listener.onSocialStreamMessageList(socialStreamMessages);

        // Needed here as well as in onSuccess because either the channel or the first listener may
        // come last; whichever comes last starts the client.
        ensureClient();
    }

    public void removeListener(SocialStreamListener listener) {
        listeners.remove(listener);
    }

    /**
     * All three conditions are required: at most one client at a time, a channel id to connect to,
     * and at least one listener to notify.
     */
    private void ensureClient() {
        if (client == null && channel != null && !listeners.isEmpty()) {
            client = new SocialStreamClient(channel.id, this);
            client.connect();
        }
    }

    public void disconnect() {
        if (client != null) {
            // Detaching first leaves the closing client no listener to call back into while the
            // list is being cleared.
            client.setListener(null);
            client.disconnect();
            socialStreamMessages.clear();
            // Nulling the client lets ensureClient open a fresh connection on the next channel or
            // listener event.
            client = null;
        }
    }

    /**
     * Orders by date ascending. For dates 2000 and 1000 compare returns a positive value, so the
     * 1000 message sorts first. Equal dates compare as 0, and because Collections.sort is stable
     * they keep their arrival order.
     */
    static final class SocialStreamMessageComparator implements Comparator<SocialStreamMessage> {
        @Override
        public final int compare(SocialStreamMessage messageA, SocialStreamMessage messageB) {
            return Long.valueOf(messageA.date).compareTo(messageB.date);
        }
    }

    @Override
    public void onMessages(Map<String, Message> messages) {
        // Each map value becomes one entry. The keys are not used and no uid is checked against
        // the list, so a message delivered twice appears twice.
        for (Message message : messages.values()) {
            SocialStreamMessage socialStreamMessage = new SocialStreamMessage(
                    message.uid,
                    message.displayName,
                    message.text,
                    message.createdAt.getTime(),
                    message.profilePictureUrl);
            socialStreamMessages.add(socialStreamMessage);
        }
        // Sorting the whole list after appending keeps the newest message last, which is the
        // position the fragment scrolls to.
        Collections.sort(socialStreamMessages, new SocialStreamMessageComparator());
        messageArrivedCallback();
    }

    @Override
    public void onIgnoreMessage(String uid) {
        // Only the first message with that uid is removed. Returning right after remove ends the
        // for-each before its iterator is used again.
        for (SocialStreamMessage message : socialStreamMessages) {
            if (message.uid.equals(uid)) {
                socialStreamMessages.remove(message);
                messageRemovedCallback();
                return;
            }
        }
    }

    @Override
    public void onUnIgnoreUser(User user) {
    }

    @Override
    public void onIgnoreUser(User user) {
    }

    /**
     * Posting defers the notice to the handler's looper, so it runs after the current batch has
     * been appended and sorted.
     */
    private void messageArrivedCallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SocialStreamListener l : listeners) {
                    l.onSocialStreamMessageArrived();
                }
            }
        });
    }

    private void messageRemovedCallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SocialStreamListener l : listeners) {
                    l.onSocialStreamMessageRemoved();
                }
            }
        });
    }
}
