/*
 * Declares start and stop callbacks for objects that follow a lifecycle.
 */
package tv.velbedex.objects.base;

public interface LifeCycleEventListener {
    void onStart();
    void onStop();
}
