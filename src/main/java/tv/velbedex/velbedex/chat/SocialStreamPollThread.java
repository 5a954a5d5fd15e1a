package tv.velbedex.velbedex.chat;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.utils.NetworkChecker;

/**
 * Poll thread that should try to fetch social stream data in a specified interval.
 *
 */
public class SocialStreamPollThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(SocialStreamPollThread.class);

    private static final String URL_SOCIALSTREAM_DEFAULT = BuildConfig.server("https://socialstream.example") + "/socialstream/get.json/#CHANNEL_ID#/default";
    private static final String URL_SOCIALSTREAM_TIMESLICE = BuildConfig.server("https://socialstream.example") + "/socialstream/get.json/#CHANNEL_ID#/timeslice/#RANGE_FROM#/#REFRESH_INTERVAL#";
    private static final String URL_TOKENCHANNELID = "#CHANNEL_ID#";
    private static final String URL_TOKENRANGEFROM = "#RANGE_FROM#";
    private static final String URL_TOKENREFRESHINTERVAL = "#REFRESH_INTERVAL#";
    public static final int INIT_RANGEFROM = 0;
    /**
     * Bounds in seconds for refreshInterval.
     */
    private static final long MIN_REFRESH_INTERVAL = 1;
    private static final long MAX_REFRESH_INTERVAL = 999;

    private static final String JSON_SUCCESS = "success";
    private static final String JSON_ERRORCODE = "error_code";
    private static final String JSON_RANGE = "range";
    private static final String JSON_REFRESHINTERVAL = "refreshInterval";
    private static final String JSON_PAYLOAD = "payload";
    private static final String JSON_NETWORK = "network";
    private static final String JSON_PROVIDER = "provider";
    private static final String JSON_UID = "uid";
    private static final String JSON_DISPLAYNAME = "displayName";
    private static final String JSON_ISOWNER = "isOwner";
    private static final String JSON_CREATEDAT = "createdAt";
    private static final String JSON_PROFILEPICURL = "profilePictureUrl";
    private static final String JSON_TYPE = "type";
    private static final String JSON_TEXT = "text";

    public static final String IMPORT_INFO = "importInfo";
    public static final String NETWORK = "network";
    public static final String NETWORK_TWITTER = "twitter";

    private static final String JSON_TYPE_MSG = "msg";
    private static final String JSON_TYPE_IGNOREDMSG = "ignMsg";
    private static final String JSON_TYPE_UNIGNOREDMSG = "unIgnMsg";
    private static final String JSON_TYPE_IGNOREDUSER = "ignUser";
    private static final String JSON_TYPE_UNIGNOREDUSER = "unIgnUser";


    // object fields

    private volatile boolean shouldRun = false;

    /**
     * This is in epoch seconds. It is replaced by each successful response's range end.
     */
    public long rangeTo = 0;
    private long channelId = 0;
    private long refreshInterval = 1;

    private HashMap<String, Long> ignMsgs = null;    // hashmap of UIDs of the messaged which should be filtered, value is the timestamp of the msg
    private HashMap<String, Long> ignUsers = null;   // hashmap of display names of users who's messages should be filtered, value is the timestamp of the msg
    private HashMap<String, Long> unIgnMsgs = null; // hashmap of UIDs of the unignored messaged which should be processed, value is the timestamp of the msg
    private HashMap<String, Long> unIgnUsers = null; // hashmap of display names of users who's unignored messages should be processed, value is the timestamp of the msg

    private Context context = null;

    private OnChatMessageListener msgListener = null;

    /**
     * Constructor of SocialStreamPollThread. It pulls recent messages and then keeps pulling according incoming values of refreshInterval
     * Requires an OnChatMessageListener it should inform with the pulled data.
     *
     * @param listener the message listener whom callback should receive information if new chat messages are available
     * @param channelId the numeric id of the channel
     * @param rangeTo default 0, timestamp when to ask for messages in the first request (0 falls back into normal behaviour)
     */
    public SocialStreamPollThread(Context context, OnChatMessageListener listener, long channelId, long rangeTo) {
        // populate object data
        shouldRun = true;
        this.context = context;
        this.msgListener = listener;
        this.channelId = channelId;

        this.rangeTo = rangeTo; // a non-zero value makes the first request a timeslice request starting at this timestamp

        this.ignMsgs = new HashMap<String, Long>();
        this.ignUsers = new HashMap<String, Long>();

        this.unIgnMsgs = new HashMap<String, Long>();
        this.unIgnUsers = new HashMap<String, Long>();

        // misc settings
        this.setName(SocialStreamPollThread.class.getSimpleName());
    }

    /**
     * Returns if the given social stream message should be skipped or not.
     * Logic: imported twitter messages are skipped
     * */
    public static boolean skipImportedMessage(JSONObject jsonMsg) {

        // This stays false on any parse error, so unreadable importInfo never hides a message.
        boolean isImportedTwitter = false;

        try {
            // get the importInfo object
            JSONObject msgObj = null;

            // if there isnt the field or it's null then we skip
            if (!jsonMsg.has(IMPORT_INFO) || jsonMsg.get(IMPORT_INFO) == null || jsonMsg.get(IMPORT_INFO).equals(JSONObject.NULL)) {
                msgObj = null;
            } else {
                msgObj = jsonMsg.getJSONObject(IMPORT_INFO);
            }

            if (msgObj != null) {
                // see if it s a twitter message
                if (NETWORK_TWITTER.equals(msgObj.getString(NETWORK))) {
                    isImportedTwitter = true;
                }
            }

        } catch (JSONException e) {
            logger.warn("Error when parsing a social stream message.", e);
        }

        return isImportedTwitter;
    }

    @Override
    public void run() {

        NetworkChecker networkChecker = DI.getComponent().networkChecker();
 
        // check if we can and should do anything at all
        if (channelId == -1) {
            // nothing to do, a wrong chat room is kept as active one
            synchronized (this) {
                context = null;
            }
            return;
        }

        // do an initial fetch
        boolean canFetch = false;
        synchronized (this) {
            // Context is null after stopRun, so no request starts once stopping has begun.
            if (context != null) {
                canFetch = networkChecker.hasNetwork();
            }
        }

        if (canFetch) {
            // do an initial fetch
            if (rangeTo == 0) {
                // this is the initial state and there are no messages yet - we do the default query

                List<ChatMessageListItemData> messageList = fetchSocialStreamDefault();

                // JSON handling
                if (messageList != null && messageList.size() > 0) {

                    // call back
                    synchronized (this) {
                        if (msgListener != null) {
                            msgListener.onChatMessages(messageList);
                        }
                    }

                    // add refresh timeout before making the next request
                    try {
                        synchronized (this) {
                            // The pause happens only when the default fetch returned messages.
                            // Otherwise the loop starts polling immediately.
                            this.wait(refreshInterval * 1000);
                        }
                    } catch (InterruptedException e) {
                        logger.error("", e);
                    }
                }

                // deliver, then clear cached un/ignored data
                synchronized (this) {
                    if (msgListener != null) {
                        if (ignMsgs.size() > 0) {
                            msgListener.onChatMessagesToDelete(ignMsgs);
                        }
                        if (ignUsers.size() > 0) {
                            msgListener.onChatIgnoredUsers(ignUsers);
                        }
                    }
                }
                ignMsgs.clear();
                ignUsers.clear();
            } else {
                // otherwise we already have messages - we should request the messages happened after the last

                // rangeTo is in seconds, so convert the current time in milliseconds properly!
                setRefreshInterval((System.currentTimeMillis() / 1000l) - rangeTo);
            }
        }

        // do the regular polling while the thread can run
        while (shouldRun) {

            boolean performFetch;
            synchronized (this) {
                // The network state is read only while the thread has not been stopped.
                if (context != null) {
                    performFetch = networkChecker.hasNetwork();
                } else {
                    performFetch = false;
                }
            }

            if (performFetch) {

                List<ChatMessageListItemData> messageList;
                if (rangeTo == 0) {
                    // no range known yet, so the default query is made instead
                    messageList = fetchSocialStreamDefault();
                } else {
                    // rangeTo is in seconds, so convert the current time in milliseconds properly!
                    setRefreshInterval((System.currentTimeMillis() / 1000l) - rangeTo);

                    // timeslice query
                    messageList = fetchSocialStreamTimeslice(rangeTo, refreshInterval);
                }

                // JSON handling
                if (messageList!=null && messageList.size()>0) {

                    // call back
                    synchronized (this) {
                        if (msgListener!=null) {
                            msgListener.onChatMessages(messageList);
                        }
                    }
                }

                // 2. also, we should delete all the messages we needed to
                if (ignMsgs.size() > 0) {
                    // there are messages to ignore
                    synchronized (this) {
                        if (msgListener != null) {
                            // The listener receives the live map, which is cleared as soon as the
                            // call returns. A listener that needs the entries later has to copy
                            // them.
                            msgListener.onChatMessagesToDelete(ignMsgs);
                            // Clearing happens only after delivery. When the listener has been
                            // removed, the entries stay in the map.
                            ignMsgs.clear();
                        }
                    }
                }

                // 3. also, we should ignore the user if needed
                if (ignUsers.size() > 0) {
                    // there are users to ignore
                    synchronized (this) {
                        if (msgListener != null) {
                            // The same rule applies here: the map passed in is emptied right after
                            // the call.
                            msgListener.onChatIgnoredUsers(ignUsers);
                            ignUsers.clear();
                        }
                    }
                }
            } else {
                // we cant fetch anything, do nothing
                logger.error("No network.");
            }

        // stop request requested, so stop into networking nor busy looping
            if (shouldRun) {

                // add refresh timeout before making the next request
                try {
                    synchronized (this) {
                        this.wait(refreshInterval * 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // run loop exists, cleanup
        synchronized (this) {
            // Clearing context under the lock matches stopRun, so later checks see the thread as
            // stopped.
            context = null;
        }
    }

    public synchronized void stopRun() {
        // Callbacks run under this same lock and check msgListener for null. After this method
        // returns, no further callback is made.
        context = null;
        msgListener = null;
        shouldRun = false;
        // be sure to release waiting thread
        this.notifyAll();
    }

    /**
     * Fetches the default social stream data.
     */
    private List<ChatMessageListItemData> fetchSocialStreamDefault() {

        JSONObject jsonObject = null;
        List<ChatMessageListItemData> resultFetch = null;

        try {
            String url = URL_SOCIALSTREAM_DEFAULT.replace(URL_TOKENCHANNELID, String.valueOf(channelId));
            final String fetch = fetchUrl(url);
            jsonObject = new JSONObject(fetch);

            // A missing error_code reads as null and a missing success flag as false. Both
            // conditions are needed for the response to count.
            final String error_code = jsonObject.optString(JSON_ERRORCODE, null);
            final boolean bSuccess = jsonObject.optBoolean(JSON_SUCCESS);
            if (error_code == null && bSuccess) {
                // ok fetch succedeed

                // first fill time range info
                fetchTimedataFromJSONResponse(jsonObject);

                // extract items
                resultFetch = getItemsFromJSONResponse(jsonObject);

            } else {
                logger.error("Error while fetching default data: {}", error_code);
            }

        } catch (IOException | JSONException e) {
            logger.error("Error while fetching default data!", e);
        }

        return resultFetch;
    }

    /**
     * Fetches the social stream data of a time slice.
     *
     * @param rangeFrom the epoch timestamp defining when to start looking to events
     * @param timeslice the length of the timespan to look for events starting at rangeFrom
     */
    private List<ChatMessageListItemData> fetchSocialStreamTimeslice(long rangeFrom, long timeslice) {

        JSONObject jsonObject = null;
        List<ChatMessageListItemData> resultFetch = null;
        try {
            // Each placeholder occurs once in the template and is replaced with its decimal value.
            String url = URL_SOCIALSTREAM_TIMESLICE.replace(URL_TOKENCHANNELID, String.valueOf(channelId));
            url = url.replace(URL_TOKENRANGEFROM, String.valueOf(rangeFrom));
            url = url.replace(URL_TOKENREFRESHINTERVAL, String.valueOf(timeslice));

            final String fetch = fetchUrl(url);
            jsonObject = new JSONObject(fetch);

            final String error_code = jsonObject.optString(JSON_ERRORCODE, null);
            final boolean bSuccess = jsonObject.optBoolean(JSON_SUCCESS);
            if (error_code == null && bSuccess) {
                // ok fetch succedeed

                // adjust internal datas to read in different time slice range
                fetchTimedataFromJSONResponse(jsonObject);

                // extract items
                resultFetch = getItemsFromJSONResponse(jsonObject);

            } else {
                logger.error("Error while fetching time slice data: {}", error_code);
            }

        } catch (IOException | JSONException e) {
            logger.error("Error while fetching time slice data!", e);
        }

        return resultFetch;
    }

    private String fetchUrl(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();

        // Any status other than 200 becomes an IOException. The fetch methods catch it, log it and
        // return null.
        if (response.code() != 200) {
            response.body().close();
            throw new IOException(response.message());
        }

        // The whole body is read into one string before parsing.
        return response.body().string();
    }

    /**
     * Populates the response information that we should need to quer for the next set of social streama data
     *
     * @param jsonObj the parsed json object
     * @throws JSONException
     */
    private void fetchTimedataFromJSONResponse(JSONObject jsonObj) throws JSONException {
        if (jsonObj != null) {
            final JSONArray jsonRangeArr = jsonObj.optJSONArray(JSON_RANGE);
            if (jsonRangeArr != null) {
                // The second element of "range" becomes the start of the next timeslice. With
                // fewer than two elements getLong throws, the caller returns null, and neither
                // rangeTo nor refreshInterval changes.
                rangeTo = jsonRangeArr.getLong(1);
            }
            // A missing key gives 0, which the clamp turns into 1 second. A successful response
            // therefore always overrides the interval computed before the fetch, and the following
            // wait uses it.
            final long refreshInterval = jsonObj.optLong(JSON_REFRESHINTERVAL);
            setRefreshInterval(refreshInterval);
        }
    }

    /**
     * Parses out the chat list item data from the json response.
     *
     * @param jsonObject the parsed json response
     */
    private List<ChatMessageListItemData> getItemsFromJSONResponse(JSONObject jsonObject) {

        List<ChatMessageListItemData> itemsRet = null;
        if (jsonObject == null) {
            return itemsRet;
        }

        JSONArray jsonContentsArr = jsonObject.optJSONArray(JSON_PAYLOAD);

        if (jsonContentsArr != null) {

            // iterate over the content array
            for (int i = 0; i < jsonContentsArr.length(); i++) {

                // get the content item
                JSONObject jsonContentObj = jsonContentsArr.optJSONObject(i);

                // see if we should skip this message
                if (skipImportedMessage(jsonContentObj)) {
                    continue;
                }

                //get the type of the message
                final String msgType = jsonContentObj.optString(JSON_TYPE);

                final JSONArray jsonNetworkArr = jsonContentObj.optJSONArray(JSON_NETWORK);
                String displayName = "";
                String displayProvider = "";
                if (jsonNetworkArr != null) {
                    // With several network entries, only the last one's provider and display name
                    // are kept.
                    for (int j = 0; j < jsonNetworkArr.length(); j++) {
                        final JSONObject jsonNetworkObj = jsonNetworkArr.optJSONObject(j);
                        // A missing provider gives null, and a missing display name gives an empty
                        // string.
                        displayProvider = jsonNetworkObj.optString(JSON_PROVIDER, null);
                        displayName = jsonNetworkObj.optString(JSON_DISPLAYNAME, "");
                    }
                }


                // createdAt is in seconds and the item takes milliseconds. For example, 120
                // becomes 120000.
                long epochMs = jsonContentObj.optLong(JSON_CREATEDAT) * 1000; // converted to MILLIS

                // create the item data
                String chatMessageUId = jsonContentObj.optString(JSON_UID);
                boolean bIsBroadcaster = jsonContentObj.optBoolean(JSON_ISOWNER);
                String profilePictureUrl = jsonContentObj.optString(JSON_PROFILEPICURL, null);

                String message = jsonContentObj.optString(JSON_TEXT, "");
                message = HTMLDecoder.decode(message);




                // if the  type of the message is "msg", then this is a chat message!
                if(Strings.isNullOrEmpty(msgType) || msgType.equals(JSON_TYPE_MSG)) {

                    // check if the user/message is actually in the hashmap of filtered items
                    long msgTime = 0;

                    // These maps hold entries from earlier polls and from earlier entries of this
                    // payload only. An ignMsg that comes after its message in the same array does
                    // not filter it here. That message is returned and then reaches
                    // onChatMessagesToDelete from the run loop.
                    if (this.ignMsgs.containsKey(chatMessageUId)) {
                        msgTime = this.ignMsgs.get(chatMessageUId);
                    }

                    long unignMsgTime = 0;

                    if (this.unIgnMsgs.containsKey(chatMessageUId)) {
                        unignMsgTime = this.unIgnMsgs.get(chatMessageUId);
                    }

                    long userTime = 0;

                    if (this.ignUsers.containsKey(displayName)) {
                        userTime = this.ignUsers.get(displayName);
                    }

                    long unignUserTime = 0;

                    if (this.unIgnUsers.containsKey(displayName)) {
                        unignUserTime = this.unIgnUsers.get(displayName);
                    }

                    // If the message has been deleted, but this deletion time is older than the receive time of the msg or the user got ignored but this
                    // ignore time is fresher than the actual messags then skip the message. This is needed cause the social stream returns a bunch of
                    // messages in each poll request, so we need to check if any of them is subject to delete/ignore -> in that case skip
                    if ((msgTime == 0 || unignMsgTime > msgTime) && (userTime == 0 || unignUserTime > userTime)) {

                        // populate the item and fill up the payload field in case there is anything to
                        ChatMessageListItemData messageItemData =
                                new ChatMessageListItemData(
                                                            displayName,
                                                            displayProvider,
                                                            chatMessageUId,
                                                            bIsBroadcaster,
                                                            profilePictureUrl,
                                                            epochMs,
                                                            message,
                                                            channelId,
                                                            true); // we view it as chat message

                        // populate the list if needed
                        if (itemsRet == null) {
                            itemsRet = new ArrayList<ChatMessageListItemData>();
                        }
                        itemsRet.add(messageItemData);
                    }

                } else if (!Strings.isNullOrEmpty(msgType)){
                    // message is not a "msg", so we should see if we need to delete/ignore it
                    if (msgType.equals(SocialStreamPollThread.JSON_TYPE_IGNOREDMSG)) {
                        // we need to ignore this message later (or stop it in case we already had)
                        // otherwise store this message in the has map and we check and flush the hashmap at later times

                        // add it to the ignored messages if the value is older that the one we already have
                        if (!Strings.isNullOrEmpty(chatMessageUId)) {

                            // by default we store the message time, try to retrieve actual value if available
                            long msgTime = 0;
                            if (this.ignMsgs.containsKey(chatMessageUId)) {
                                msgTime = this.ignMsgs.get(chatMessageUId);
                            }

                            // we just ignore it, then store the old values for later
                            if (msgTime == 0 || msgTime < epochMs) {
                                // we store the ignored message's epoch in case there are more with the same epoch
                                this.ignMsgs.put(chatMessageUId, epochMs);
                            }
                        }

                    } else if (msgType.equals(SocialStreamPollThread.JSON_TYPE_UNIGNOREDMSG)) {
                        // store the unignored message in the hashmap, it is checked against the ignored messages later

                        // add it to the unignored messages if the value is older that the one we already have
                        if (!Strings.isNullOrEmpty(chatMessageUId)) {

                            // by default we store the message time, try to retrieve actual value if available
                            long msgTime = 0;
                            if (this.unIgnMsgs.containsKey(chatMessageUId)) {
                                msgTime = this.unIgnMsgs.get(chatMessageUId);
                            }

                            // store the newest unignore time
                            if (msgTime == 0 || msgTime < epochMs) {
                                // we store the unignored message's epoch in case there are more with the same epoch
                                this.unIgnMsgs.put(chatMessageUId, epochMs);
                            }
                        }

                    } else if (msgType.equals(SocialStreamPollThread.JSON_TYPE_IGNOREDUSER)) {
                        // we need to ignore this user later (or stop it in case we already had)
                        // otherwise store this user in the has map and we check and flush the hashmap at later times
                        // note the hashmap use the display name as key

                        // add it to the ignored users if the value is older that the one we already have
                        if (!Strings.isNullOrEmpty(displayName)) {

                            // by default we store the message time, try to retrieve actual value if available
                            long msgTime = 0;
                            if (this.ignUsers.containsKey(displayName)) {
                                msgTime = this.ignUsers.get(displayName);
                            }

                            // we just ignore it, then store the old values for later
                            if (msgTime == 0 || msgTime < epochMs) {
                                // we store the last msg timestamp in case there are more message from the same user
                                this.ignUsers.put(displayName, epochMs);
                            }
                        }
                    } else if (msgType.equals(SocialStreamPollThread.JSON_TYPE_UNIGNOREDUSER)) {
                        // store the unignored user in the hashmap, it is checked against the ignored users later
                        // note the hashmap use the display name as key

                        // add it to the unignored users if the value is older that the one we already have
                        if (!Strings.isNullOrEmpty(displayName)) {

                            // by default we store the message time, try to retrieve actual value if available
                            long msgTime = 0;
                            if (this.unIgnUsers.containsKey(displayName)) {
                                msgTime = this.unIgnUsers.get(displayName);
                            }

                            // store the newest unignore time
                            if (msgTime == 0 || msgTime < epochMs) {
                                // we store the last msg timestamp in case there are more message from the same user
                                this.unIgnUsers.put(displayName, epochMs);
                            }
                        }
                    }
                }
            }
        }

        return itemsRet;
    }

    private void setRefreshInterval(long newInterval) {
        // A negative value, such as when rangeTo is ahead of the local clock, keeps the previous
        // interval.
        if (newInterval < 0) {
            // negative intervals are ignored
        } else {
            // The value is in seconds and the waits multiply it by 1000. For example, 0 becomes 1,
            // 30 stays 30 and 5000 becomes 999, so a wait never exceeds 999 s.
            refreshInterval = Math.max(MIN_REFRESH_INTERVAL, Math.min(newInterval, MAX_REFRESH_INTERVAL));
        }
    }

}
