/*
 * Read-only view of the shared dataset on the details screen. The title and description are bound
 * to text views, and the privacy label and logo image change on the UI executor whenever their
 * properties change. onViewStateRestored sets the root view before binding, and the dataset must
 * already be assigned. Menu items fire the dataset events that VideoDetailsController handles, and
 * the lifecycle hooks are empty.
 */
package tv.velbedex.velbedex.screens.details.logic;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.android.Assert;
import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.android.AndroidBinder;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.binding.UIController;

public class VideoDetailsUIController extends UIController<VideoDetailsControllerData> {

    private static final Logger logger = LoggerFactory.getLogger(VideoDetailsUIController.class);

    public void onViewStateRestored(View view) {
        setRootView(view);
        super.bind();
    }

    @Override
    protected List<ListenerHandle> getBindedData() {
        List<ListenerHandle> listenerHandles = new ArrayList<>();

        Assert.assertNotNull(dataset);

        listenerHandles.add(AndroidBinder.bindText(dataset.title, (TextView) rootView.findViewById(R.id.title_content)));
        listenerHandles.add(AndroidBinder.bindText(dataset.description, (TextView) rootView.findViewById(R.id.description_content)));

        final TextView privacyState = (TextView) rootView.findViewById(R.id.privacy_state);

        listenerHandles.add(dataset.isPrivate.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean newValue) {
                // true shows the "unpublished" string and false shows "published".
                privacyState.setText(rootView.getResources().getString(newValue ? R.string.video_details_edit_unpublished : R.string.video_details_edit_published));
            }
        }, AndroidBinder.getUIExecutor()));

        listenerHandles.add(dataset.logoResId.subscribe(new ChangeListener<Optional<Integer>>() {
            @Override
            public void onChange(Optional<Integer> newValue) {
                // The logo view is looked up again on each change, and the current property value
                // is read instead of newValue.
                ImageView logo = (ImageView) rootView.findViewById(R.id.details_logo);
                Optional<Integer> logoResId = dataset.logoResId.get();
                if (logoResId.isPresent()){
                    logo.setImageResource(logoResId.get());
                    logo.setVisibility(View.VISIBLE);
                } else {
                    // GONE removes the logo from the layout, so it takes no space when there is no
                    // resource.
                    logo.setVisibility(View.GONE);
                }
            }
        }, AndroidBinder.getUIExecutor()));

        return listenerHandles;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true when the item fires play, share, delete or edit, and false for
        // any other item so the caller can handle it.
        boolean handled = true;

        if (item.getItemId() == R.id.details_play) {
            dataset.event_play.fire();
        } else if (item.getItemId() == R.id.details_share) {
            dataset.event_share.fire();
        } else if (item.getItemId() == R.id.details_delete) {
            dataset.event_delete.fire();
        } else if (item.getItemId() == R.id.details_edit) {
            dataset.event_edit.fire();
        } else {
            handled = false;
        }

        return handled;
    }
}
