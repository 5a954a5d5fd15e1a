/*
 * Pairs an integer message value with a flag telling whether the error is permanent.
 */
package tv.velbedex.ve.objects.data.message;

public class ErrorState {

    public final int message;
    public final boolean isPermanent;

    public ErrorState(int message, boolean isPermanent) {
        this.message = message;
        this.isPermanent = isPermanent;
    }

}
