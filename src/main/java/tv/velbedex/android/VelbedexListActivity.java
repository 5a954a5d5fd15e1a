package tv.velbedex.android;

import android.widget.ListView;

/**
 * Activity whose content holds a list with the id {@code @android:id/list}, as ListActivity's does.
 */
public abstract class VelbedexListActivity extends VelbedexActivity {

    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }
}
