/*
 * Message with no fields, signalling a reload by its type alone.
 */
package tv.velbedex.ve.objects.data.message;

public class BaseReload {

    public BaseReload() {
    }

}
