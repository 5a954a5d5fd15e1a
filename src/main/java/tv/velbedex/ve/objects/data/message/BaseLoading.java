/*
 * Message carrying a single flag that tells whether loading is in progress.
 */
package tv.velbedex.ve.objects.data.message;

public class BaseLoading {

    public final boolean loading;

    public BaseLoading(boolean loading) {
        this.loading = loading;
    }

}
