/*
 * Turns an incoming Intent's data URI into a player launch Intent on a background thread, while
 * the fragment shows only a progress layout. onCreate builds the task from the URI in the argument
 * Intent, onResume starts it once, and onDestroy cancels it. The task parses a stream id and
 * password from the URI, asks the gateway for the media id and type, builds a velbedex URI from
 * them and attaches the invitation type. Back on the UI thread it either starts that Intent or
 * shows a toast, and in both cases finishes the host activity.
 */
package tv.velbedex.velbedex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.ImmutablePair;
import quince.Optional;

import tv.velbedex.android.Utils;
import tv.velbedex.gateway.GetMediaByStreamIdCall;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.media.StreamUrl;

public class ContentUrlResolverFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(ContentUrlResolverFragment.class);

    /**
     * Extra key under which the resolved Intent carries the InvitationType parsed from the
     * incoming URL.
     */
    public static final String INTENT_BUNDLE_INV_METHOD_KEY = "ResultIntentInvitationMethodFromUrl";

    /**
     * Argument key for the Intent handed to newInstance; onCreate reads it back.
     */
    private static final String INTENT_DATA_KEY = "ContentUriResolverFragmentIntentDataKey";

    /**
     * Built once in onCreate and kept with the retained fragment, so a configuration change does
     * not start resolution again.
     */
    private ContentUrlResolverTask uriResolverTask;

    private enum ContentType {
        LIVE,
        VIDEO,
    }

    /**
     * The Intent travels in the fragment arguments, so the framework can restore it if it
     * recreates the fragment.
     */
    public static ContentUrlResolverFragment newInstance(Intent data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_DATA_KEY, data);
        final ContentUrlResolverFragment fragment = new ContentUrlResolverFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained fragment survives activity recreation, so onCreate and the task construction
        // run only once for this instance.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        Intent intent = getArguments().getParcelable(INTENT_DATA_KEY);
        // The argument Intent must be present, because its data URI is read directly and is the
        // only part of it that is used.
        uriResolverTask = new ContentUrlResolverTask(intent.getData());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_progress_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask can be executed only once, and onResume repeats after every pause. The task
        // status leaves PENDING as soon as execute is called.
        if (uriResolverTask.getStatus() == AsyncTask.Status.PENDING) {
            uriResolverTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a destroyed
        // fragment never starts the player or finishes its host.
        uriResolverTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Non-static inner class, so onPostExecute can call the fragment's startActivity and
     * getActivity.
     */
    private class ContentUrlResolverTask extends AsyncTask<Void, Void, Optional<Intent>> {

        private static final String VELBEDEX_SCHEME = "velbedex";

        private final Uri data;

        public ContentUrlResolverTask(Uri dataUri) {
            this.data = dataUri;
        }

        @Override
        protected Optional<Intent> doInBackground(Void... events) {
            logger.debug("Resolve task started execute.");

            // Holds (streamId, password) when the URL matches a known pattern, and is absent
            // otherwise.
            Optional<ImmutablePair<String, String>> streamInfo = StreamUrl.parse(data);

            if (streamInfo.isPresent()) {
                String streamId = streamInfo.get().left;
                String password = streamInfo.get().right;
                try {
                    Intent res = new Intent();

                    // Blocking gateway call, which is why resolution runs in doInBackground and
                    // not on the UI thread.
                    GetMediaByStreamIdCall.MediaInfo result =
                            new GetMediaByStreamIdCall().getMedia(streamId);

                    logger.debug("Resolved streamId:{} to mediaId:{} and mediaType:{}",
                            streamId, result.mediaId, result.mediaType);

                    // A media type other than live or video throws IllegalArgumentException from
                    // contentIdAndTypeToUri, and the second catch below handles it.
                    res.setData(contentIdAndTypeToUri(result.mediaId, result.mediaType, password));

                    InvitationType invitationType = StreamUrl.parseInvitationType(data);
                    res.putExtra(INTENT_BUNDLE_INV_METHOD_KEY, invitationType);

                    return Optional.of(res);
                } catch (GetMediaByStreamIdCall.GetMediaByStreamIdCallException e) {
                    logger.warn("Could not resolve media id and type. streamId:{}", streamId, e);
                } catch (IllegalArgumentException e) {
                    logger.warn("Unknown media type. streamId:{}", streamId, e);
                }
            } else {
                logger.warn("Could not match the url to any known pattern! url:{}", data);
            }

            // Every failure path (no pattern match, gateway error, unknown type) ends here with an
            // absent result, which onPostExecute turns into a toast.
            return Optional.absent();
        }

        /**
         * For example, id "123", type "live" and password "pw" give velbedex:///c/123/pw (the empty
         * host that URLMatcher expects). Without a password the path is c/123.
         */
        private Uri contentIdAndTypeToUri(String contentId, String contentTypeString, String password) {
            // Locale.ENGLISH keeps "live" mapping to LIVE in locales with different casing rules
            // for i. A null or unknown type throws IllegalArgumentException here.
            final ContentType contentType = ContentType.valueOf(Strings.nullToEmpty(contentTypeString).toUpperCase(Locale.ENGLISH));
            final String contentTypePart;
            switch (contentType) {
                case LIVE:
                    contentTypePart = "c";
                    break;
                case VIDEO:
                    contentTypePart = "r";
                    break;
                default: throw new IllegalArgumentException("Content Type must be: LIVE or VIDEO!");
            }
            Uri.Builder uriBuilder = new Uri.Builder().scheme(VELBEDEX_SCHEME).authority("")
                    .appendPath(contentTypePart).appendPath(contentId);

            // The password segment is added only when the password is neither null nor empty.
            if (!Strings.isNullOrEmpty(password)) {
                uriBuilder = uriBuilder.appendPath(password);
            }

            return uriBuilder.build();
        }

        @Override
        protected void onPostExecute(Optional<Intent> result) {
            if(result.isPresent()) {
                logger.debug("Got result, starting player");
                startActivity(result.get());
            } else {
                logger.debug("Could not get result, notifying user");
                Utils.displayToast(getActivity(), R.string.url_resolve_video_missing);
            }
            // Runs after both success and failure, so the resolver activity does not stay on
            // screen once the attempt is over.
            getActivity().finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            logger.warn("Content Uri Resolve task cancelled!");
        }
    }
}
