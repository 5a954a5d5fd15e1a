package tv.velbedex.velbedex.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tagmanager.JsonContainerHolder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.activity.DisabledScreen;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.R;

/**
 * A screen switched off in the Tag Manager container: starting it from a screen opens the disabled
 * screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureSwitchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The login screen's "forgot password" button, and what it started. */
    private Intent forgotPassword(PhoneLogin login) {
        login.findViewById(R.id.ForgotButton).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void switchedOffScreenOpensTheDisabledScreen() throws Exception {
        PhoneLogin login = Robolectric.buildActivity(PhoneLogin.class, PhoneLogin.createIntent(app)).setup().get();
        // The shipped container has every screen on.
        assertEquals(PhoneForgotPassword.class.getName(), forgotPassword(login).getComponent().getClassName());

        // The shipped container with the password reset off, handed to the app's loader as the
        // library hands it a loaded container.
        InputStream shipped = app.getResources().openRawResource(R.raw.gtm_kchpw2_v10);
        JSONObject values = new JSONObject(new String(shipped.readAllBytes(), StandardCharsets.UTF_8));
        values.put("screen-password-reset", false);
        FeatureSupportChecker checker = new ActivityStarter(login, login, new Intent(), 0).featureChecker;
        Field loader = FeatureSupportChecker.class.getDeclaredField("tagManager");
        loader.setAccessible(true);
        ((TagManagerLoader) loader.get(checker)).onResult(new JsonContainerHolder(app, "GTM-XXXXXXX", values.toString()));

        Intent disabled = forgotPassword(login);
        assertEquals(DisabledScreen.class.getName(), disabled.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(DisabledScreen.class, disabled).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.disabled_feature_text), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
