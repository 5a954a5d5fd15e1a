package tv.velbedex.velbedex;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it for every test (it takes "Test" + the manifest's Application
 * when the tests hold one): a device without Play services, so the Facebook SDK's advertising id
 * lookup, run when a screen resumes, fails at once instead of binding a service with no binder.
 */
public class TestVelbedexApp extends VelbedexApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
