/*
 * Picks a StrictMode helper for the running SDK level once, at class load, and routes every call
 * through it. setStrictMode installs the thread and VM policies built by createThreadPolicy and
 * createVmPolicy; the Honeycomb subclass adds more VM checks. disable and restore lift both
 * policies to LAX for a while. The policies in force at the first disable are saved and put back
 * by the restore call that leaves no identifier counted. Identifiers that were garbage collected
 * stop counting. disable and restore are synchronized on the class, so the counter and saved
 * policies change under one lock.
 */
package tv.velbedex.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

import java.util.WeakHashMap;

/**
 * This class is used to provide strict mode settings depending on the
 * current SDK version. It also provides the functionality of temporary
 * disabling StrictMode.
 * 
 */
public final class StrictModeHelper {

    private static final int SDK_VERSION_HONEYCOMB = 11;

    /**
     * Set once by the static initializer before any public method can run, and never reassigned.
     */
    private static StrictModeHelperImpl impl;

    /**
     * Policies pass through as Object; the subclasses cast them to StrictMode.VmPolicy or
     * StrictMode.ThreadPolicy.
     */
    abstract static class StrictModeHelperImpl {

        private final WeakCounter counter = new WeakCounter();

        /**
         * Policies captured by the first disable of a disable/restore period; null means nothing
         * is saved.
         */
        private Object disabledVmPolicy;
        private Object disabledThreadPolicy;

        abstract void setStrictMode();

        abstract Object getVmPolicy();

        abstract Object getThreadPolicy();

        abstract void setVmPolicy(Object obj);

        abstract void setVmPolicyLAX();

        abstract void setThreadPolicy(Object obj);

        abstract void setThreadPolicyLAX();

        void disable(Object identifier) {
            counter.add(identifier);

            // Only the first disable of a period saves; a nested disable would otherwise save LAX,
            // and restore would then put LAX back.
            if (disabledVmPolicy == null) {
                disabledVmPolicy = getVmPolicy();
            }

            if (disabledThreadPolicy == null) {
                disabledThreadPolicy = getThreadPolicy();
            }

            setVmPolicyLAX();
            setThreadPolicyLAX();
        }

        void restore(Object identifier) {
            // Policies return only when no identifier is left, e.g. disable(a), disable(b),
            // restore(a) keeps LAX, and the following restore(b) reinstates the saved policies.
            counter.remove(identifier);

            if (!counter.isEmpty()) {
                return;
            }

            // Saved policies are cleared after restoring, so a later disable reads the current
            // policies instead of reusing this snapshot.
            if (disabledVmPolicy != null) {
                setVmPolicy(disabledVmPolicy);
                disabledVmPolicy = null;
            }

            if (disabledThreadPolicy != null) {
                setThreadPolicy(disabledThreadPolicy);
                disabledThreadPolicy = null;
            }
        }

    }

    static class StrictModeHelperGingerbread extends StrictModeHelperImpl {

        @Override
        void setStrictMode() {
            setThreadPolicy(createThreadPolicy().build());
            setVmPolicy(createVmPolicy().build());
        }

        Object getVmPolicy() {
            return StrictMode.getVmPolicy();
        }

        Object getThreadPolicy() {
            return StrictMode.getThreadPolicy();
        }

        void setVmPolicy(Object obj) {
            StrictMode.setVmPolicy((StrictMode.VmPolicy) obj);
        }

        void setVmPolicyLAX() {
            setVmPolicy(StrictMode.VmPolicy.LAX);
        }

        void setThreadPolicy(Object obj) {
            StrictMode.setThreadPolicy((StrictMode.ThreadPolicy) obj);
        }

        void setThreadPolicyLAX() {
            setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        }

        StrictMode.ThreadPolicy.Builder createThreadPolicy() {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();

            // Only network use on the thread is detected; each case is logged and shown in a
            // dialog.
            threadPolicyBuilder.detectNetwork();
            threadPolicyBuilder.penaltyLog();
            threadPolicyBuilder.penaltyDialog();

            return threadPolicyBuilder;
        }

        StrictMode.VmPolicy.Builder createVmPolicy() {
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();

            vmPolicyBuilder.detectLeakedSqlLiteObjects();
            vmPolicyBuilder.detectAll();
            vmPolicyBuilder.penaltyLog();
            // penaltyDeath ends the process on any VM violation, after penaltyLog has logged it.
            vmPolicyBuilder.penaltyDeath();

            return vmPolicyBuilder;
        }
    }

    /**
     * Used when SDK_INT is at least 11; it adds leaked Closeable and Activity leak detection to
     * the inherited VM policy and leaves the thread policy as it is.
     */
    @TargetApi(SDK_VERSION_HONEYCOMB)
    static class StrictModeHelperHoneycomb extends StrictModeHelperGingerbread {

        @Override
        StrictMode.ThreadPolicy.Builder createThreadPolicy() {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder = super.createThreadPolicy();

            return threadPolicyBuilder;
        }

        @Override
        StrictMode.VmPolicy.Builder createVmPolicy() {
            StrictMode.VmPolicy.Builder vmPolicyBuilder = super.createVmPolicy();

            vmPolicyBuilder.detectLeakedClosableObjects();
            vmPolicyBuilder.detectActivityLeaks();

            return vmPolicyBuilder;
        }
    }

    /**
     * Counts the outstanding disables for each identifier; keys are held weakly, so a
     * garbage-collected identifier drops out without a restore.
     */
    static class WeakCounter {

        private final WeakHashMap<Object, Integer> objects = new WeakHashMap<Object, Integer>();

        public void add(Object obj) {
            objects.put(obj, count(obj) + 1);
        }

        public void remove(Object obj) {
            // An identifier that was never added gives count -1, which removes nothing, so a
            // restore without a matching disable leaves the counts unchanged.
            final int count = count(obj) - 1;

            if (count <= 0) {
                objects.remove(obj);
            } else {
                objects.put(obj, count);
            }
        }

        public boolean isEmpty() {
            return objects.isEmpty();
        }

        private int count(Object obj) {
            final Integer count = objects.get(obj);

            return (count == null) ? 0 : count;
        }

    }

    static {
        // e.g. SDK_INT 10 gets the Gingerbread helper, and 11 or above gets the Honeycomb one.
        if (Build.VERSION.SDK_INT >= SDK_VERSION_HONEYCOMB) {
            impl = new StrictModeHelperHoneycomb();
        } else {
            impl = new StrictModeHelperGingerbread();
        }
    }

    private StrictModeHelper() {

    }

    /**
     * Sets up StrictMode policies depending on the current SDK version.
     */
    public static void setStrictMode() {
        impl.setStrictMode();
    }

    /**
     * Disables StrictMode until the given object is restored or garbage
     * collected.
     *
     * Every disable(key) should have a corresponding restore(key) call,
     * otherwise StrictMode may stay disabled.
     */
    public static synchronized void disable(Object identifier) {
        impl.disable(identifier);
    }

    /**
     * Restores StrictMode when no other objects keep it disabled.
     *
     * Calling this method only has an effect when the counterpart
     * disable(identifier) method was called earlier.
     */
    public static synchronized void restore(Object identifier) {
        impl.restore(identifier);
    }
}
