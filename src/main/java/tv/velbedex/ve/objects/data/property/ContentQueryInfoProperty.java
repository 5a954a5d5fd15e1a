/*
 * Turns each content info result into a ContentQueryInfo state for the same descriptor. Success
 * maps to Ok, and a GENERAL error, such as a network failure, maps to TransientError. HTTP errors
 * are classified by status code. A 401 response is parsed for locks, so that a lone password lock
 * becomes PasswordLock carrying that lock. Every branch publishes exactly one value, so observers
 * get a state for each content info update.
 */
package tv.velbedex.ve.objects.data.property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Preconditions;
import quince.Verify;
import quince.property.impl.DependentProperty;

import retrofit2.Response;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.data.lock.LockHolder;
import tv.velbedex.api.data.lock.LockName;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.objects.data.message.BaseError;
import tv.velbedex.ve.objects.data.message.ContentInfo;
import tv.velbedex.ve.objects.data.message.ContentQueryInfo;

public class ContentQueryInfoProperty
        extends DependentProperty<ContentQueryInfo, Either<ContentInfo.Error, ContentInfo>> {

    private static final Logger logger = LoggerFactory.getLogger(ContentQueryInfoProperty.class);

    private final ContentDescriptor content;
    private final LockParser lockParser;

    public ContentQueryInfoProperty(ContentDescriptor content, ContentInfoProperty contentInfo, LockParser lockParser) {
        super(contentInfo);
        this.content = content;
        this.lockParser = Verify.verifyNotNull(lockParser);
    }

    @Override
    protected void onDependencySet(Either<ContentInfo.Error, ContentInfo> contentInfo) {
        if(contentInfo.isSuccess()) {
            set(new ContentQueryInfo(ContentQueryInfo.State.Ok, content, null));
        } else {
            ContentInfo.Error error = contentInfo.getError();
            handleError(error);
        }
    }

    private void handleError(BaseError error) {
        ContentQueryInfo contentQueryInfo;

        // Error types not listed here throw, so adding an ErrorType requires a matching case.
        switch (error.type) {
            case GENERAL:
                contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.TransientError, content, null);
                break;
            case HTTP_ERROR:
                contentQueryInfo = handleHttpError(error.response);
                break;
            default:
                throw new IllegalStateException("Unsupported ErrorType");
        }

        set(contentQueryInfo);
    }

    private ContentQueryInfo handleHttpError(Response response) {
        // Rejects a 2xx response, which this status-code classification cannot place.
        Preconditions.checkState(!response.isSuccessful(), "Expected an HTTP error response here!");

        int code = response.code();
        ContentQueryInfo contentQueryInfo;

        // A 401 without a parseable, non-empty lock holder becomes PermanentError, since there is
        // no lock to resolve.
        if (code == 401) {
            LockHolder lockHolder = lockParser.lockHolderFromResponse(response);
            if (lockHolder != null && !lockHolder.locks.isEmpty()) {
                contentQueryInfo = handleLock(lockHolder);
            } else {
                contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
            }
        } else if (code == 404) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.NoSuchContent, content, null);
        } else if ((code >= 500 && code <= 599) || code == 408) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.TransientError, content, null);
        } else {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        }

        return contentQueryInfo;
    }

    private ContentQueryInfo handleLock(LockHolder lockHolder) {
        ContentQueryInfo contentQueryInfo;

        // Checks run in order, so an unsupported lock wins over a password lock, and a password
        // lock is resolved only when it is the sole lock. For example, a map holding only password
        // gives PasswordLock, while password plus any other lock is logged and becomes
        // PermanentError.
        if (lockHolder.locks.isEmpty()) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.Ok, content, null);
        } else if (lockHolder.locks.containsKey(LockName.unsupportedLock)) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        } else if (lockHolder.locks.containsKey(LockName.password) && lockHolder.locks.size() == 1) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PasswordLock, content, lockHolder.locks.get(LockName.password));
        } else {
            logger.error("Multiple locks detected on a content {}, unable to resolve. This is currently not supported. LOCKS: {}",
                    content,
                    lockHolder.locks);
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        }

        return contentQueryInfo;
    }


}
