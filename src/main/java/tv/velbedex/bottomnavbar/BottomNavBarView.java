/*
 * A tab bar whose tab icons are tinted with the same selected and unselected colors the tab text
 * uses, read from TabLayout's styleable attributes at construction. A custom attribute can name a
 * tab to preselect. The class annotation makes a CoordinatorLayout parent attach
 * BottomNavigationBehavior to it by default. Both overridden addTab overloads tint a tab's icon
 * before the superclass adds the tab.
 */
package tv.velbedex.bottomnavbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import tv.velbedex.common.ColorTool;
import tv.velbedex.velbedex.R;

@CoordinatorLayout.DefaultBehavior(BottomNavigationBehavior.class)
public class BottomNavBarView extends TabLayout {

    /**
     * Order matters: a ColorStateList uses the first state set that matches, so selected is
     * checked first and the empty set matches everything else. Row i pairs with stateColors[i].
     */
    private static final int[][] STATES = {
            new int[]{android.R.attr.state_selected},
            new int[]{}
    };

    private final int[] stateColors;
    private final int highlightedItem;

    public BottomNavBarView(Context context) {
        this(context, null);
    }

    public BottomNavBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ve_BottomBarView, defStyle, 0);

        // -1 when the attribute is absent, which means no tab is preselected.
        highlightedItem = typedArray.getInt(R.styleable.ve_BottomBarView_ve_highlightedItem, -1);

        // selected and unselected tab colors, TabLayout's own attributes
        final TypedArray tabColors = context.obtainStyledAttributes(attrs,
                R.styleable.TabLayout, defStyle, 0);
        stateColors = new int[2];
        // Falls back to opaque white when the layout sets no color.
        stateColors[0] = tabColors.getColor(R.styleable.TabLayout_tabSelectedTextColor, 0xffffffff);
        stateColors[1] = tabColors.getColor(R.styleable.TabLayout_tabTextColor, 0xffffffff);
        tabColors.recycle();

        typedArray.recycle();

        if (highlightedItem >= 0) {
            // Posted rather than done now, because the constructor itself adds no tabs. The
            // selection runs in a later message on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    getTabAt(highlightedItem).select();
                }
            });
        }
    }

    @Override
    public void addTab(TabLayout.Tab tab, boolean setSelected) {
        tab.setIcon(applyIconTint(tab.getIcon()));
        super.addTab(tab, setSelected);
    }

    @Override
    public void addTab(TabLayout.Tab tab, int position, boolean setSelected) {
        tab.setIcon(applyIconTint(tab.getIcon()));
        super.addTab(tab, position, setSelected);
    }

    private Drawable applyIconTint(Drawable drawable) {
        // A new ColorStateList is built for each icon, from the colors captured in the
        // constructor.
        return ColorTool.tintDrawable(drawable, new ColorStateList(STATES, stateColors));
    }
}
