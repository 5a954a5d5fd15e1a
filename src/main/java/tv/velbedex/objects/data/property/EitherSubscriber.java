/*
 * Splits each Either update into an onSuccess or an onError call, so a subscriber overrides only
 * the branch it needs; both default to doing nothing, and the Either lists the error type first.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.property.Subscriber;

public abstract class EitherSubscriber<T, U> implements Subscriber<Either<U, T>> {

    protected void onSuccess(T success) {}
    protected void onError(U error) {}

    @Override
    public final void onPropertyChanged(Either<U, T> uTEither) {
        if (uTEither.isSuccess()) {
            onSuccess(uTEither.getSuccess());
        } else {
            onError(uTEither.getError());
        }
    }

}
