/*
 * Pairs an int message value with a flag saying whether the error is permanent.
 */
package tv.velbedex.objects.data.message;

public class ErrorState {
    public final int message;
    public final boolean isPermanent;

    public ErrorState(int message, boolean isPermanent) {
        this.message = message;
        this.isPermanent = isPermanent;
    }
}
