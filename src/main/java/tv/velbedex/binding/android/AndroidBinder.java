/*
 * Connects binding properties and events to Android views in both directions. Property-to-view
 * methods subscribe a listener that writes each value into the view, give that subscription a
 * shared executor tied to the main looper, and return the ListenerHandle from subscribe.
 * View-to-model methods install Android listeners that call set or fire. The two bidirectional
 * binders do both, and the editable-text one compares text before writing so the two sides do not
 * keep updating each other.
 */
package tv.velbedex.binding.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Executor;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.Event;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;

public class AndroidBinder {
    /**
     * Created once when the class loads, from the main looper. Every binding therefore shares one
     * executor that runs commands inline when already on the UI thread and posts them otherwise.
     */
    private static final Executor uiExecutor = HandlerExecutor.forMainLooper();

    public static Executor getUIExecutor() {
        return uiExecutor;
    }

    /**
     * A View holds only one click listener, so this replaces any earlier one. No handle is
     * returned, so the binding lasts until another listener is set on the view.
     */
    public static void bindOnClick(final Event update, final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update.fire();
            }
        });
    }

    public static ListenerHandle bindEnabled(ReadonlyProperty<Boolean> update, final View view) {
        return update.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean enabled) {
                view.setEnabled(enabled);
            }
        }, uiExecutor);
    }

    public static ListenerHandle bindVisible(ReadonlyProperty<Boolean> update, final View view) {
        return update.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean visible) {
                // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }, uiExecutor);
    }

    public static ListenerHandle bindInVisible(Property<Boolean> update, final View view) {
        return update.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean visible) {
                // The inverse of bindVisible: true removes the view with GONE, and false makes it
                // visible.
                view.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }, uiExecutor);
    }

    public static ListenerHandle bindText(Property<String> subject, final TextView view) {
        return subject.subscribe(new ChangeListener<String>() {
            @Override
            public void onChange(String text) {
                view.setText(text);
            }
        }, uiExecutor);
    }

    public static ListenerHandle bindCheckedBidirectional(final Property<Boolean> observable, final CompoundButton checkable) {

        ListenerHandle listenerHandle = observable.subscribe(new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean isChecked) {
                checkable.setChecked(isChecked);
            }
        }, uiExecutor);

        // This replaces any earlier checked-change listener on the button. CompoundButton only
        // calls this when setChecked actually changes the state, so a value coming from the
        // property comes back to set at most once, with the same value.
        checkable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkable, boolean isChecked) {
                observable.set(isChecked);
            }
        });

        // The returned handle covers only the property subscription; the checked-change listener
        // stays on the button.
        return listenerHandle;
    }

    public static ListenerHandle bindEditableText (final Property<String> observable, final EditText editText) {

        ListenerHandle listenerHandle = observable.subscribe(new ChangeListener<String>() {
            @Override
            public void onChange(String changedText) {
                // eliminate loop between text view and observable ...
                if (!changedText.equals(editText.getText().toString())) {
                    // Example: the property becomes "abc" while the field already shows "abc", so
                    // setText is skipped. Without this check, setText would trigger
                    // afterTextChanged, which calls set again.
                    editText.setText(changedText);
                }
            }
        }, uiExecutor);

        // addTextChangedListener adds a watcher rather than replacing one, so binding the same
        // EditText twice keeps both watchers. Only afterTextChanged does work, and it pushes the
        // whole current text after every edit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void afterTextChanged(Editable editable) {
                observable.set(editable.toString());
            }
        });

        return listenerHandle;
    }

}
