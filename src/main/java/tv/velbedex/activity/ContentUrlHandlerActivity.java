package tv.velbedex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.fragments.ContentUrlResolverFragment;

/**Hosts the Content URL resolver fragment, which resolves the content URL of the launching Intent.
 * 
 * The fragment is kept across orientation changes, so it is only created when it is not there yet.
 *
 */public class ContentUrlHandlerActivity extends VelbedexActivity {

    private static final Logger logger = LoggerFactory.getLogger(ContentUrlHandlerActivity.class);
    private static final String CONTENT_URL_RESOLVE_FRAGMENT_TAG = "ContentUrlResolverFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_frame_layout);

        FragmentManager fragemntManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the resolver under this tag. Adding
        // another would start resolution a second time.
        Fragment fragment = fragemntManager.findFragmentByTag(CONTENT_URL_RESOLVE_FRAGMENT_TAG);

        if(null == fragment){
            //Launch the resolver when called first time
            ContentUrlResolverFragment fragmentC = ContentUrlResolverFragment.newInstance(getIntent());

            fragemntManager.beginTransaction().replace(R.id.empty_frame_layout_id, fragmentC, CONTENT_URL_RESOLVE_FRAGMENT_TAG)
            .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // Back always finishes this activity and skips the default handling, including any
        // fragment back stack.
        finish();
    }

    @Override
    public InstanceState getActivityState() {
        // No state is saved here; the kept fragment carries the work across recreation.
        return null;
    }

    @Override
    public void setActivityState(InstanceState savedInstance) {
    }
}
