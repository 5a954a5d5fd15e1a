/*
 * Holds the observable state and events shared by the details controller and both UI controllers.
 * The views bind to the properties, the menu actions fire the events, and VideoDetailsController
 * subscribes to play, share, delete and edit. setupFromChannel copies a channel's fields into the
 * properties, and toString lists the current property values through reflection.
 */
package tv.velbedex.velbedex.screens.details.logic;

import android.text.Html;

import java.lang.reflect.Field;

import quince.Optional;

import tv.velbedex.binding.Event;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.SimpleEvent;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.channel.Channel;
import tv.velbedex.channel.OwnRecordedChannel;

public class VideoDetailsControllerData {

    /**
     * The defaults, an empty text, false and an absent logo, hold until setupFromChannel or a
     * bound view sets a value.
     */
    public final Property<String> title = SimpleProperty.create("");
    public final Property<String> description = SimpleProperty.create("");
    public final Property<Boolean> isPrivate = SimpleProperty.create(false);
    public final Property<Optional<Integer>> logoResId = SimpleProperty.create(Optional.<Integer>absent());

    public final Property<Boolean> isBusy = SimpleProperty.create(false);

    public final Event event_play = SimpleEvent.create();
    public final Event event_share = SimpleEvent.create();
    public final Event event_delete = SimpleEvent.create();
    public final Event event_edit = SimpleEvent.create();
    public final Event event_edit_finished = SimpleEvent.create();
    public final Event event_refreshChannel = SimpleEvent.create();

    /**
     * A null title or description leaves the previous value unchanged. isPrivate is always
     * overwritten, with false for any channel but an own recorded one.
     */
    public void setupFromChannel(final Channel channel) {
        if (channel.title != null)
            title.set(channel.title);
        if (channel.description != null) {
            // Decode html
            String desc = Html.fromHtml(channel.description).toString();
            description.set(desc);
        }
        isPrivate.set(channel instanceof OwnRecordedChannel && ((OwnRecordedChannel) channel).isPrivate());
    }

    @Override
    public String toString() {

        String result = "";
        // getFields returns only public fields, and the exact-type check below keeps Property
        // fields and skips every Event.
        for (Field f : this.getClass().getFields()) { //TODO: Non-public fields not supported
            try {
                if (f.getType() == Property.class) {
                    // Each property adds one line, such as "ObservableValue: title = Intro \n".
                    result += String.format("ObservableValue: %s = %s \n", f.getName(), ((Property) f.get(this)).get());
                }
            } catch (IllegalArgumentException e) {
                // A field that cannot be read is reported and skipped, and the loop goes on with
                // the rest.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        return "" + result;
    }
}
