package tv.velbedex.bottomnavbar;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.velbedex.R;

/**
 * The bottom bar's tab icons take the tab colors given to the bar in its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomNavBarViewTest {

    /** An icon that keeps the first tint it is given: the bar's, before TabLayout sets its own. */
    private static final class Icon extends ColorDrawable {
        ColorStateList tint;

        @Override
        public void setTintList(ColorStateList tint) {
            if (this.tint == null) {
                this.tint = tint;
            }
            super.setTintList(tint);
        }
    }

    @Test
    public void tabIconsTakeTheBarsSelectedAndDefaultTabColors() {
        BottomNavBarView bar = new BottomNavBarView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.tabSelectedTextColor, "#FF00FF00")
                        .addAttribute(R.attr.tabTextColor, "#FF0000FF")
                        .build());
        Icon icon = new Icon();
        bar.addTab(bar.newTab().setIcon(icon));

        assertEquals(0xFF00FF00, icon.tint.getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(0xFF0000FF, icon.tint.getDefaultColor());
    }
}
