/*
 * Splits each Either value into a call to onSuccess or onError, and both hooks do nothing unless
 * overridden. In the type parameters, T is the success type and U the error type.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Either;
import quince.property.Subscriber;

public abstract class EitherSubscriber<T, U> implements Subscriber<Either<U,T>> {

    @Override
    public final void onPropertyChanged(Either<U, T> value) {
        if (value.isSuccess()) {
            onSuccess(value.getSuccess());

        } else {
            onError(value.getError());
        }
    }

    protected void onSuccess(T sucess) {

    }

    protected void onError(U error) {

    }

}
