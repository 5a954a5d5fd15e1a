/*
 * Base for paged list loaders that turns server responses into a deduplicated list of
 * DisplayedContent and pushes it to ListConsumer listeners. It drives a RetrofitLoader and acts as
 * its client. request raises the wanted item count, the loader asks createNextCall for the next
 * page, and onResponse parses the page, drops null items, converts and appends it, then tells the
 * loader whether to fetch more. Subclasses supply the call, the parsing and a reset of their
 * paging state, and a stored error lasts until the next reload clears it.
 */
package tv.velbedex.list.internal.loader.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Response;

import tv.velbedex.list.api.ListConsumer;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.converter.Converter;
import tv.velbedex.list.internal.converter.ListConverter;
import tv.velbedex.list.internal.loader.ListLoader;

public abstract class ListLoaderImpl<D, R> implements ListLoader, RetrofitLoader.Client<R>
{
    private final ListConverter<D, DisplayedContent> converter;
    private final RetrofitLoader<R> loader;
    private final List<DisplayedContent> data;
    private final List<ListConsumer> listeners;
    /**
     * Largest size asked for since the last reload; onResponse keeps loading pages while the list
     * holds fewer items than this.
     */
    private int requestedItems;

    @Nullable
    private ListQueryError error;

    protected ListLoaderImpl(final Converter<D, DisplayedContent> converter)
    {
        loader = new RetrofitLoader<>(this);
        data = new ArrayList<>();
        listeners = new ArrayList<>();

        this.converter = new ListConverter<>(Preconditions.checkNotNull(converter));
    }

    /**
     * A new listener is brought up to date at once with the current items, loading state and
     * error, before it hears of later changes.
     */
    public void addListener(final ListConsumer listener)
    {
        listeners.add(Preconditions.checkNotNull(listener));
        // The unmodifiable view tracks later changes to the same list rather than being a
        // snapshot.
        listener.onData(Collections.unmodifiableList(data));

        if(loader.isLoading())
        {
            listener.onLoadingStarted();
        }
        else
        {
            listener.onLoadingStopped();
        }

        if(error != null)
        {
            listener.onError(error);
        }
        else
        {
            listener.onErrorCleared();
        }
    }

    public void removeListener(final ListConsumer listener)
    {
        listeners.remove(Preconditions.checkNotNull(listener));
    }

    @Override
    public void request(int size)
    {
        // Sizes at or below an earlier request are ignored, and no call is made when enough items
        // are already held. For example, with 20 items loaded, request(15) does nothing and
        // request(40) starts loading.
        if (size > requestedItems)
        {
            requestedItems = size;
            if (requestedItems > data.size()) loader.request();
        }
    }

    @Override
    public void reload()
    {
        // Order matters: the old items and error are cleared and listeners told, the subclass
        // resets its paging before the loader's reset drops any pending call, and only then is the
        // first page asked for.
        clearData();
        requestedItems = 1;
        reset();
        loader.reset();
        loader.request();
    }

    @Override
    public void destroy()
    {
        // Clears items without notifying listeners; the listeners and the requested size are kept.
        data.clear();
        loader.reset();
    }

    // -----------------------
    // region RetrofitLoader Callback
    // -----------------------

    @Override
    public Call<R> onCreateNextCall()
    {
        return createNextCall();
    }

    @Override
    public void onLoadingState(boolean loading)
    {
        if (loading)
        {
            for(ListConsumer listener : listeners)
            {
                listener.onLoadingStarted();
            }
        }
        else
        {
            for(ListConsumer listener : listeners)
            {
                listener.onLoadingStopped();
            }
        }
    }

    @Override
    public boolean onResponse(R response)
    {
        List<D> parsedItems = parseResponse(response);

        filterInvalidItems(parsedItems);

        List<DisplayedContent> convertedList = converter.convert(parsedItems);

        addData(convertedList);
        // Keep fetching while fewer items are held than requested and this page was not empty
        // after nulls were removed. For example, 30 requested and 20 held after a 20-item page
        // returns true, while an empty page stops loading. A page made up only of duplicates adds
        // nothing but still continues.
        return (requestedItems > data.size()) && (parsedItems.size() != 0);
    }

    /**
     * Removes items where the value of a list item is null.
     * @param parsedItems
     */
    private void filterInvalidItems(List<D> parsedItems)
    {
        // Removes through the iterator, so parseResponse must return a mutable list.
        Iterator<D> entriesIterator = parsedItems.iterator();
        while (entriesIterator.hasNext())
        {
            D item = entriesIterator.next();
            if (item == null) entriesIterator.remove();
        }
    }

    @Override
    public void onError(Response<R> response)
    {
        handleError(new ListQueryError(response));
    }

    @Override
    public void onError(Throwable throwable)
    {
        handleError(new ListQueryError(throwable));
    }
    // -----------------------
    // endregion RetrofitLoader Callback
    // -----------------------

    // -----------------------
    // <editor-fold desc="Data management">
    // -----------------------

    private void addData(List<DisplayedContent> newData)
    {
        int currentIndex = data.size();
        for (DisplayedContent cc : newData)
        {
            // contains uses equals, so an item already held is skipped; listeners are called only
            // when at least one item was added.
            if (!data.contains(cc)) data.add(cc);
        }
        int newIndex = data.size();
        if (newIndex != currentIndex) dataCallback();
    }

    private void clearData()
    {
        if (data.size() != 0)
        {
            data.clear();
            dataCallback();
        }
        if(error != null)
        {
            handleClearError();
        }
    }

    private void dataCallback()
    {
        final List<DisplayedContent> unmodifiableList = Collections.unmodifiableList(data);
        for(ListConsumer listener : listeners)
        {
            listener.onData(unmodifiableList);
        }
    }

    private void handleClearError()
    {
        error = null;
        for(ListConsumer listener : listeners)
        {
            listener.onErrorCleared();
        }
    }

    private void handleError(ListQueryError listError)
    {
        error = listError;
        errorCallback(listError);
    }

    private void errorCallback(ListQueryError listError)
    {
        // error callback
        for(ListConsumer listener : listeners)
        {
            listener.onError(listError);
        }
    }
    // -----------------------
    // </editor-fold>
    // -----------------------

    // -----------------------
    // <editor-fold desc="Subclass interface">
    // -----------------------

    protected abstract Call<R> createNextCall();
    protected abstract List<D> parseResponse(R response);
    protected abstract void reset();

    // -----------------------
    // </editor-fold>
    // -----------------------
}
