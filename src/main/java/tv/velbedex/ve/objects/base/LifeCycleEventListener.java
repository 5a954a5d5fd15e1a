/*
 * Callback pair for start and stop lifecycle events, taking no arguments.
 */
package tv.velbedex.ve.objects.base;

public interface LifeCycleEventListener {

    void onStart();

    void onStop();
}
