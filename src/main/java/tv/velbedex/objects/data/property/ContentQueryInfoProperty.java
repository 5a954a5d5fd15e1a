/*
 * Classifies the outcome of loading content into a ContentQueryInfo state for the descriptor it
 * was built with. A successful load maps to Ok. A GENERAL error, such as a network exception, maps
 * to TransientError. An HTTP error is mapped by status code, and a 401 is also inspected through
 * LockParser to detect a password lock.
 */
package tv.velbedex.objects.data.property;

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
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.objects.data.message.BaseError;
import tv.velbedex.objects.data.message.ContentInfo;
import tv.velbedex.objects.data.message.ContentQueryInfo;

public class ContentQueryInfoProperty extends DependentProperty<ContentQueryInfo, Either<ContentInfo.Error, ContentInfo>> {
    private final ContentDescriptor content;

    private static final Logger logger = LoggerFactory.getLogger(ContentQueryInfoProperty.class);

    /**
     * Used only for 401 responses, to read which locks apply to the content.
     */
    private final LockParser lockParser;

    public ContentQueryInfoProperty(ContentDescriptor content, ContentInfoProperty contentInfoProperty, LockParser lockParser) {
        super(contentInfoProperty);
        this.content = content;
        this.lockParser = Verify.verifyNotNull(lockParser);
    }

    @Override
    protected void onDependencySet(Either<ContentInfo.Error, ContentInfo> contentInfoEither) {
        if (contentInfoEither.isSuccess()) {
            set(new ContentQueryInfo(ContentQueryInfo.State.Ok, content, null));
        } else {
            handleError(contentInfoEither.getError());
        }
    }

    private void handleError(BaseError error) {
        ContentQueryInfo message;
        switch (error.type) {
            case GENERAL:
                message = new ContentQueryInfo(ContentQueryInfo.State.TransientError, content, null);
                break;

            case HTTP_ERROR:
                message = handleHttpError(error.response);
                break;

            default:
                // Fails loudly if a new ErrorType constant is added without a mapping here.
                throw new IllegalStateException("Unsupported ErrorType");
        }
        set(message);
    }

    private ContentQueryInfo handleHttpError(Response response) {
        // Fails fast if a successful response was wrapped as an HTTP error.
        Preconditions.checkState(!response.isSuccessful(), "Expected an HTTP error response here!");
        int status = response.code();
        ContentQueryInfo contentQueryInfo;
        // A 401 with no parsed locks is a permanent failure; otherwise the set of locks decides
        // the state.
        if(status == 401) {
            LockHolder lockHolder = lockParser.lockHolderFromResponse(response);
            if (lockHolder == null || lockHolder.locks.isEmpty()) {
                contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
            } else {
                contentQueryInfo = handleLock(lockHolder);
            }
        } else if (status == 404) {
            contentQueryInfo =  new ContentQueryInfo(ContentQueryInfo.State.NoSuchContent, content, null);
        } else if ((status >= 500 && status <=599) || status == 408) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.TransientError, content, null);
        } else {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        }
        return contentQueryInfo;
    }



    /**
     * An empty lock map gives Ok, and an unsupported lock wins over everything else. A password
     * lock alone yields PasswordLock with that lock attached, and any other combination is logged
     * and treated as permanent. For example, {password} gives PasswordLock, while {password,
     * unsupportedLock} gives PermanentError.
     */
    private ContentQueryInfo handleLock(LockHolder lockHolder) {
        ContentQueryInfo contentQueryInfo;
        if (lockHolder.locks.isEmpty()) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.Ok, content, null);
        } else if(lockHolder.locks.containsKey(LockName.unsupportedLock)) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        } else if (lockHolder.locks.containsKey(LockName.password) && lockHolder.locks.size() == 1) {
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PasswordLock, content, lockHolder.locks.get(LockName.password));
        } else {
            logger.error("Multiple locks detected on a content {}, unable to resolve. This is currently not supported. LOCKS: {}", content, lockHolder.locks);
            contentQueryInfo = new ContentQueryInfo(ContentQueryInfo.State.PermanentError, content, null);
        }
        return contentQueryInfo;
    }
}
