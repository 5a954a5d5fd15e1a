/*
 * Backs an Android list with items that a background loader thread pulls one at a time from a
 * GatewayProvider into a DataSet, fetching ahead of the furthest row drawn. getView records that
 * row and raises the loader's targets; the loader adds items and hands a commit to the UI thread
 * every ten items, on reaching the priority target and on failure, waiting until it has run.
 * Redraws are held back while the UI is busy or the loader is paused, and replayed by resume or
 * setUIBusy(false). Image loading is paused while either the loader or the UI is busy.
 * setParameters must run before the first resume, since the loop dereferences provider and
 * dataset.
 */
package tv.velbedex.list.adapter;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.provider.GatewayListError;
import tv.velbedex.list.provider.GatewayProvider;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.image.ImageRequester;

public abstract class VelbedexBaseAdapter<T, V extends View> extends BaseAdapter
        implements NetworkStateReceiver.NetworkStateListener {

    private static final Logger logger = LoggerFactory
            .getLogger(VelbedexBaseAdapter.class);

    protected final ImageRequester imageLoader = new ImageRequester(this);

    protected final LayoutInflater inflater;

    private final Thread uiThread;

    /** Used to communicate commits from other threads than UI */
    private Handler uiHandler;

    /**
     * Lets the thread that posted a commit wait until the UI thread has run it; it is closed
     * before each post and opened at the end of notification.
     */
    final ConditionVariable notifyAdapterChangedGate = new ConditionVariable();
    /**
     * Commits the dataset's pending items and tells observers in one step on the UI thread, so the
     * count the list reads changes together with the change notice.
     */
    private Runnable notification = new Runnable() {

        @Override
        public void run() {
            dataset.commit();
            notifyDataSetChanged();
            notifyAdapterChangedGate.open();
        }
    };

    private final ListStateCallback listStateCallback;

    VelbedexApp application;

    GatewayProvider<T> provider;
    DataSet<T> dataset;
    /**
     * Written by the loader thread and read on the UI thread in request, hence volatile; it counts
     * only items the dataset accepted.
     */
    volatile int downloadedItems = 0;
    /**
     * Targets set by request: position plus 50 for the full preload and plus 10 for the priority
     * part that keeps the loader marked busy.
     */
    volatile int requestedItems;
    volatile int requestedPriorityItems;

    /**
     * Furthest position drawn so far; getView only calls request when this grows, and reset puts
     * it back to 0.
     */
    int highestRequested = 0;

    /**
     * Whether the UI is busy, so
     * {@link #notifyDataSetChanged()} shouldn't be called for each new item
     */
    boolean uiBusy = false;
    private boolean loaderBusy = false;
    /**
     * Records a notification skipped because redraws were held back, so resume or setUIBusy(false)
     * can replay it.
     */
    private boolean changes = false;

    VelbedexBaseAdapter<T, V>.LoaderThread loaderThread;

    public VelbedexBaseAdapter(Context context, ListStateCallback listErrorCallback) {
        application = (VelbedexApp) context.getApplicationContext();
        uiHandler = new Handler(Looper.getMainLooper());

        listStateCallback = listErrorCallback;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uiThread = Looper.getMainLooper().getThread();
        loaderThread = new LoaderThread();
        loaderThread.start();

        NetworkStateReceiver.register(this);
    }

    public void setParameters(GatewayProvider<T> provider, DataSet<T> dataSet) {
        this.provider = provider;
        if (dataSet != null) {
            dataset = dataSet;
            downloadedItems = dataSet.getSize();
        } else {
            dataset = new DataSet<T>();
        }
    }

    public final GatewayProvider<T> getProvider() {
        return provider;
    }

    public final DataSet<T> getDataSet() {
        return dataset;
    }

    /**
     * Reuses the recycled view when there is one, otherwise inflates the layout for the item
     * without attaching it to parent; the result is cast to V unchecked.
     */
    protected V convertView(View convertView, ViewGroup parent, T item) {
        return (V) (convertView == null ? inflater.inflate(getLayoutResId(item),
                parent, false) : convertView);
    }

    protected abstract int getLayoutResId(T item);

    protected abstract V createView(int position, T item, View convertView,
            ViewGroup parent);

    public View getView(int position, View convertView, ViewGroup comp) {
        // Example: the first draw of position 30 raises the targets to 80 items with the first 40
        // as priority; scrolling back to 12 asks for nothing.
        if (position > highestRequested) {
            highestRequested = position;
            loaderThread.request(highestRequested);
        }
        T item = dataset.getItem(position);
        convertView = createView(position, item, convertView, comp);

        return convertView;
    }

    public int getItemViewType(int position) {
        return provider.getItemType(position);
    }

    public int getViewTypeCount() {
        return provider.getItemTypeCount();
    }

    public void resume() {
        loaderThread.setPaused(false);

        // setPaused(false) may already have marked the loader busy, in which case images stay
        // paused below.
        if (changes) {
            notifyAdapterChanged();
        }

        if (!loaderBusy && !uiBusy)
            imageLoader.resume();
    }

    public void pause() {
        loaderThread.setPaused(true);

        if (loaderBusy || uiBusy)
            imageLoader.pause();
    }

    public void setUIBusy(boolean busy) {
        uiBusy = busy;
        if (loaderBusy || uiBusy)
            imageLoader.pause();
        else
            imageLoader.resume();

        if (!uiBusy && changes) {
            notifyAdapterChanged();
        }
    }

    void setLoaderBusy(boolean busy) {
        loaderBusy = busy;
        if (loaderBusy || uiBusy)
            imageLoader.pause();
        else
            imageLoader.resume();

    }

    /**
     * We may notify {@link DataSetObservable} only if
     * {@link #uiBusy} == {@code false}.
     */
    protected void notifyAdapterChanged() {
        // Held back while the UI is busy, or while the loader is paused in a state other than
        // EMPTY or ENDOFLIST, so a paused list in NETWORK_ERROR or IDLE keeps its old rows; the
        // EMPTY and ENDOFLIST cases let the last commit after those failures through.
        if (uiBusy
                || (loaderThread.isPaused() && (loaderThread.getListState() != ListState.EMPTY) && (loaderThread
                        .getListState() != ListState.ENDOFLIST))) {
            changes = true;
            return;
        }
        changes = false;
        // Closed before posting so block waits for this notification; on the UI thread
        // runOnUiThread runs it inline and opens the gate first, so block returns at once, while
        // from the loader thread it waits until the UI thread has committed.
        notifyAdapterChangedGate.close();
        runOnUiThread(notification);
        notifyAdapterChangedGate.block();
    }

    protected void runOnUiThread(Runnable r) {
        if (Thread.currentThread() == uiThread)
            r.run();
        else {
            uiHandler.post(r);
        }
    }

    public void reset() {
        // highestRequested goes to 0 so the next draws raise requests again after the reload.
        loaderThread.reset();
        highestRequested = 0;
        uiBusy = false;
    }

    public void destroy() {
        NetworkStateReceiver.unregister(this);
        loaderThread.shutdown();
    }

    @Override
    public int getCount() {
        // Only committed items count, so items the loader added but has not yet committed stay
        // hidden from the list.
        return dataset.getCommittedSize();
    }

    @Override
    public T getItem(int position) {
        return dataset.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return dataset.getItemId(position);
    }

    public void updateItem(T newItem) {
        dataset.updateItem(newItem);
        notifyAdapterChanged();
    }

    public void removeItem(T item) {
        dataset.removeItem(item);
        notifyAdapterChanged();
    }

    /**
     * Single worker that fetches while unpaused and below requestedItems and otherwise sleeps on
     * its own monitor; request, setPaused, reset and shutdown change its flags under that monitor
     * and notify it.
     */
    class LoaderThread extends Thread {

        private static final int PRELOAD_COUNT_PRIORITY = 10;
        private static final int PRELOAD_COUNT = 50;

        private static final int BATCH_COMMIT_SIZE = 10;

        /**
         * Starts paused, so nothing is fetched until the adapter's first resume.
         */
        private volatile boolean paused = true;
        private volatile boolean reset = false;
        private volatile boolean stopped = false;

        private ListState listState = ListState.EMPTY;

        LoaderThread() {
            super(String.format("%s", LoaderThread.class.getSimpleName()));
            // Seeds the targets to 50 and 10 before the thread starts; paused is still true, so
            // loaderBusy is not set and the notify has no waiter.
            request(0);
        }

        synchronized void request(int position) {
            requestedItems = position + PRELOAD_COUNT;
            requestedPriorityItems = position + PRELOAD_COUNT_PRIORITY;
            if (requestedItems > downloadedItems) {
                // Example: with 35 items downloaded, position 30 gives targets 80 and 40, both
                // missing, so the loader is marked busy if not paused.
                if (requestedPriorityItems > downloadedItems && !paused) {
                    setLoaderBusy(true);
                }
                this.notify();
            }
        }

        @Override
        public void run() {
            // item count at which the adapter is notified next
            int nextCommitAt = BATCH_COMMIT_SIZE;
            while (!stopped) {
                // Rechecked after each item, so reset, pause or a met target stop the batch
                // between fetches.
                while (!reset && !paused && requestedItems > downloadedItems) {
                    setListState(ListState.LOADING);
                    Result<GatewayListError, T> res = provider.getNext();
                    if (res.isFailure()) {
                        switch (res.getError()) {
                            case NO_ITEMS_AT_ALL:
                                setListState(ListState.EMPTY);
                                break;
                            case NO_MORE_ITEMS:
                                setListState(ListState.ENDOFLIST);
                                break;
                            case GATEWAY_ERROR:
                            case NETWORK_ERROR:
                                setListState(ListState.NETWORK_ERROR);
                                break;
                            default:
                                break;
                        }
                        // On any failure the loader pauses itself, and nextCommitAt is set to the
                        // current count so the check below commits whatever arrived since the last
                        // batch.
                        setLoaderBusy(false);
                        paused = true;
                        nextCommitAt = downloadedItems;
                    } else {
                        T data = res.getSuccess();
                        Assert.assertTrue(data != null);
                        boolean added = dataset.addItem(data);

                        if (added) {
                            downloadedItems++;
                            // Once the priority part is in, busy is dropped and a commit is
                            // forced; e.g. reaching 40 with priority 40 commits at 40 and moves
                            // nextCommitAt to 50.
                            if (downloadedItems >= requestedPriorityItems) {
                                setLoaderBusy(false);
                                nextCommitAt = downloadedItems;
                                setListState(ListState.IDLE);
                            }
                        }
                    }

                    if (downloadedItems == nextCommitAt) {
                        notifyAdapterChanged();
                        nextCommitAt = downloadedItems + BATCH_COMMIT_SIZE;
                    }
                }

                // Clears provider and data on this thread, unpauses and re-requests from position
                // 0 (targets 50 and 10), then notifies so the emptied list is shown before loading
                // starts over.
                if (reset) {
                    provider.reset();
                    dataset.clear();
                    downloadedItems = 0;

                    paused = false;
                    reset = false;

                    request(0);

                    notifyAdapterChanged();
                    continue;
                }

                try {
                    synchronized (this) {
                        // Conditions are rechecked under the same monitor that request, setPaused,
                        // reset and shutdown hold when they notify, so a wake-up sent after the
                        // inner loop ended is not lost.
                        if (!stopped && !reset
                                && (requestedItems <= downloadedItems || paused)) {
                            // A batch that ended on a met target turns LOADING into
                            // READY_TO_LOAD_MORE; error states set during the batch are kept.
                            if (listState == ListState.LOADING) {
                                setListState(ListState.READY_TO_LOAD_MORE);
                            }
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the outer loop then rechecks its flags.
                    logger.error("", e);
                }
            }
        }

        final ListState getListState() {
            return listState;
        }

        /**
         * Called only from run, so the callback fires on the loader thread, and only on an actual
         * change of state.
         */
        void setListState(ListState newState) {
            if (listState != newState) {
                listState = newState;
                if (listStateCallback != null) {
                    listStateCallback.onListStateChanged(listState);
                }
            }
        }

        synchronized void setPaused(boolean p) {
            if (p) {
                paused = true;
                setLoaderBusy(false);
            } else {
                // Unpausing acts only when paused, so repeated resume calls do not mark busy or
                // wake the thread again.
                if (paused) {
                    paused = false;
                    if (requestedPriorityItems > downloadedItems)
                        setLoaderBusy(true);
                    notify();
                }
            }
        }

        final boolean isPaused() {
            return paused;
        }

        synchronized void reset() {
            reset = true;
            notify();
        }

        synchronized void shutdown() {
            stopped = true;
            notify();
        }
    }

    public enum ListState {
        EMPTY, LOADING, READY_TO_LOAD_MORE, IDLE, ENDOFLIST, NETWORK_ERROR,
    }

    @Override
    public void onNetworkStateChanged(boolean disconnected,
            NetworkInfo networkInfo) {
        // Reloads from scratch when called with disconnected true while the list shows
        // NETWORK_ERROR.
        if (disconnected
                && loaderThread.getListState() == ListState.NETWORK_ERROR) {
            reset();
        }
    }

    public interface ListStateCallback {

        void onListStateChanged(ListState state);
    }
}
