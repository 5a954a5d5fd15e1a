package quince.concurrent;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Builds a {@link ThreadFactory} on top of {@link Executors#defaultThreadFactory()}. Settings left
 * unset keep the default factory's behaviour.
 */
public final class ThreadFactoryBuilder {
    @Nullable
    private String nameFormat = null;
    @Nullable
    private Boolean daemon = null;

    public ThreadFactoryBuilder() {
    }

    /**
     * Names threads with {@code String.format(nameFormat, n)}, where n counts from 0 per built
     * factory, e.g. {@code "worker-%d"}.
     */
    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        String.format(Locale.ROOT, nameFormat, 0); // fail fast if the format is bad or null
        this.nameFormat = nameFormat;
        return this;
    }

    public ThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public ThreadFactory build() {
        final String nameFormat = this.nameFormat;
        final Boolean daemon = this.daemon;
        final ThreadFactory backingThreadFactory = Executors.defaultThreadFactory();
        final AtomicLong count = (nameFormat != null) ? new AtomicLong(0) : null;
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = backingThreadFactory.newThread(runnable);
                if (nameFormat != null) {
                    thread.setName(String.format(Locale.ROOT, nameFormat, count.getAndIncrement()));
                }
                if (daemon != null) {
                    thread.setDaemon(daemon);
                }
                return thread;
            }
        };
    }
}
