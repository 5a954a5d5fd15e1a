/*
 * Runs the editor screen under Robolectric against a store seeded from DevConfig. It finds each
 * item's editor row by name, edits all three items and saves. It then reads the store again
 * through a fresh init to check that the edits outlived the activity.
 */
package altarel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The config editor lists the items of the store's config, and Save and close puts the edited
 * booleans, numbers and strings into the store, where a later start finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigEditorActivityTest {

    /**
     * Its three fields, a boolean, an int and a String, give the three editor rows the test
     * expects.
     */
    static class DevConfig implements Serializable {
        boolean verboseLogging;
        int retries = 3;
        String host = "rgw.example";
    }

    private static ViewGroup editorOf(ConfigEditorActivity activity, String name) {
        ViewGroup editors = activity.findViewById(R.id.editors);
        for (int i = 0; i < editors.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) editors.getChildAt(i);
            // Matches by substring, so the first row whose name contains the text is returned, and
            // no match fails the test.
            if (((TextView) row.findViewById(R.id.item_name)).getText().toString().contains(name)) {
                return row.findViewById(R.id.item_editor_container);
            }
        }
        throw new AssertionError("no editor for " + name);
    }

    @Test
    public void editsAreSavedIntoTheStore() {
        ConfigStore.init(RuntimeEnvironment.getApplication(), new DevConfig(), null);
        ConfigEditorActivity activity = Robolectric.buildActivity(ConfigEditorActivity.class).setup().get();
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.editors)).getChildCount());

        ((CheckBox) editorOf(activity, "verboseLogging").getChildAt(0)).performClick();
        ((EditText) editorOf(activity, "retries").getChildAt(0)).setText("7");
        ((EditText) editorOf(activity, "host").getChildAt(0)).setText("127.0.0.1");
        // Save and close both stores the edits and finishes the activity, as the next assertion
        // checks.
        activity.findViewById(R.id.button_save_and_close).performClick();

        assertTrue(activity.isFinishing());
        // The fresh DevConfig carries the old field values, so the edited values asserted below
        // show what the store kept.
        DevConfig saved = ConfigStore.init(RuntimeEnvironment.getApplication(), new DevConfig(), null).getCurrentConfig();
        assertTrue(saved.verboseLogging);
        assertEquals(7, saved.retries);
        assertEquals("127.0.0.1", saved.host);
    }
}
