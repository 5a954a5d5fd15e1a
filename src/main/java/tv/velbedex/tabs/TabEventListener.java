/*
 * Callback that TabbedView.setActiveTab runs on each real tab switch; from is null on the first
 * activation.
 */
package tv.velbedex.tabs;

public interface TabEventListener
{
    void onTabChanged(TabbedView.TabItem from, TabbedView.TabItem to);
}
