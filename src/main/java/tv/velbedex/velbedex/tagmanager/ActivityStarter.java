/*
 * Decides whether an intent may be started. Intents aimed at an activity in this app's own package
 * are checked against remote feature flags, and all others are allowed at once. An allowed start
 * is handed back to the listener with the original intent and request code, while a refused one
 * opens DisabledScreen instead. The checker's answer may arrive immediately or only after the flag
 * container has loaded.
 */
package tv.velbedex.velbedex.tagmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import tv.velbedex.activity.DisabledScreen;
import tv.velbedex.velbedex.DI;

public class ActivityStarter implements FeatureSupportChecker.FeatureSupportListener {
    private final Context context;
    private final ActivityStarterListener activity;
    private final Intent intent;
    private final int requestCode;

    @Inject
    FeatureSupportChecker featureChecker;

    public ActivityStarter(Context context, ActivityStarterListener activity, Intent intent,
            int requestCode) {

        this.context = context;
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
        // This call fills featureChecker, and launch depends on that field being set.
        DI.getComponent().inject(this);
    }

    public void launch() {
        ComponentName component = intent.getComponent();

        // An intent with no explicit component has a null component here, so it skips the check
        // and is allowed.
        if (isVelbedexActivity(component)) {
            try {
                Class<?> requestedActivityClass = Class.forName(component.getClassName());

                featureChecker.check(requestedActivityClass, this);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // A component in this package whose class cannot be loaded is treated as fatal.
                throw new Error(e);
            }

        } else {
            launchRequestedActivity();
        }
    }

    private boolean isVelbedexActivity(ComponentName component) {
        return component != null && context.getPackageName().equals(component.getPackageName());
    }

    @Override
    public void onFeatureSupported(Class<?> featureClass) {
        launchRequestedActivity();
    }

    @Override
    public void onFeatureNotSupported(Class<?> featureClass) {
        Intent disabledFeatureIntent = new Intent(context, DisabledScreen.class);

        context.startActivity(disabledFeatureIntent);
    }

    private void launchRequestedActivity() {
        activity.onActivityStartAllowed(intent, requestCode);
    }

    public interface ActivityStarterListener {
        void onActivityStartAllowed(Intent intent, int requestCode);
    }

}
