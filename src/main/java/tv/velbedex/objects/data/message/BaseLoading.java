/*
 * Immutable message telling listeners whether a load is in progress.
 */
package tv.velbedex.objects.data.message;

public class BaseLoading {
    public final boolean loading;

    public BaseLoading(boolean loading) {
        this.loading = loading;
    }
}
