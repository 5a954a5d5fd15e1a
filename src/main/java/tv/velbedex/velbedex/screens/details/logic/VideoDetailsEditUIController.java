/*
 * Binds the edit form to the shared dataset. The title and description edit texts are bound to
 * their properties, tapping the privacy field opens a two-item choice dialog, and the field's
 * label follows isPrivate. onViewStateRestored sets the root view and then binds, so the dataset
 * has to be assigned first, as the assertion demands. Menu items are mapped onto the dataset's
 * events, and the pause, resume and destroy hooks do nothing.
 */
package tv.velbedex.velbedex.screens.details.logic;

import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.android.client.SingleChoiceDialogFragment;
import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.android.AndroidBinder;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.binding.UIController;

public class VideoDetailsEditUIController extends UIController<VideoDetailsControllerData> {

    private final static Logger logger = LoggerFactory.getLogger(VideoDetailsEditUIController.class);
    private final Fragment editFragment;

    public VideoDetailsEditUIController(final Fragment editFragment) {
        super();
        this.editFragment = editFragment;
    }

    public void onViewStateRestored(View view) {
        setRootView(view);
        bind();
    }


    @Override
    protected List<ListenerHandle> getBindedData() {
        List<ListenerHandle> listenerHandles = new ArrayList<>();

        // getBindedData needs the dataset, so it must be assigned before bind is called.
        Assert.assertNotNull(dataset);

        listenerHandles.add(AndroidBinder.bindEditableText(dataset.title, (EditText) rootView.findViewById(R.id.title_content)));
        listenerHandles.add(AndroidBinder.bindEditableText(dataset.description, (EditText) rootView.findViewById(R.id.description_content)));
        // This single view is used both by the click handler and by the change listener below.
        final EditText privateState = (EditText) rootView.findViewById(R.id.privacy_state);
        privateState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] items = new String[]{rootView.getResources().getString(R.string.video_details_edit_unpublished),
                        rootView.getResources().getString(R.string.video_details_edit_published)};
                // Item 0 is "unpublished" and item 1 is "published", so the preselected index
                // follows isPrivate: true selects 0 and false selects 1. editFragment is given to
                // the dialog.
                SingleChoiceDialogFragment.show(editFragment, items, dataset.isPrivate.get() ? 0 : 1);
            }
        });

        // Unlike the read-only controller, this listener is given no executor, and it reads the
        // property again instead of using the value it is passed.
        listenerHandles.add(dataset.isPrivate.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean value) {
                privateState.setText(rootView.getResources().getString(dataset.isPrivate.get() ? R.string.video_details_edit_unpublished : R.string.video_details_edit_published));
            }
        }));

        return listenerHandles;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for the four mapped items and false otherwise, so the caller can
        // handle any other item.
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
