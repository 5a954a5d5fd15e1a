/*
 * Tracks which hashed names exist as files in one cache directory, holding at most capacity
 * entries, and deletes the file of any entry the StringDeque returns as evicted. load() rebuilds
 * the entry list from the directory listing. Until load() runs, getCachedPath and storeKey return
 * null. releaseContents keeps only a soft reference, so memory pressure may reclaim the list;
 * restoreContents then recovers it or reloads it from disk. Instance state is guarded by lock, and
 * the static resolve methods touch only the file system.
 */
package tv.velbedex.utils;

import java.io.File;
import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.Strings;

import tv.velbedex.list.utils.StringDeque;

public final class FileCache {
    
    private static final String SEPARATOR = "/";
    
    private static final Logger LOG = LoggerFactory.getLogger(FileCache.class);
    
    /**
     * Guards contents and softContents; restoreContents calls load() while holding it, which
     * Java's reentrant monitors allow.
     */
    private final Object lock = new Object();
    private final String directory;
    
    /**
     * After load, softContents refers to the same deque as contents, so the list survives
     * releaseContents until the garbage collector clears it.
     */
    private SoftReference<StringDeque> softContents;
    private StringDeque contents;
    private final int capacity;
    
    public FileCache(String directory, int capacity) {
        Preconditions.checkArgument(capacity > 0);
        this.directory = directory;
        this.capacity = capacity;
    }
    
    public final boolean load() {
        synchronized (lock) {
            try {
                File dir = new File(directory);
                if (!dir.exists()) {
                    LOG.info("{} does not exist, creating.", dir);
                    if (dir.mkdirs()) {
                        LOG.info("{} created successfully.", dir);
                    } else {
                        LOG.error("Could not create {}", dir);
                    }
                }
                // Every file already in the directory becomes an entry; any names the deque
                // returns as evicted are deleted from disk, so loading can also trim the
                // directory.
                String[] arrayToAdd = dir.list();
                if (arrayToAdd != null) {
                    StringDeque newContents = new StringDeque(capacity);
                    for (int i = 0; i < arrayToAdd.length; i++) {
                        addAndEvict(newContents, arrayToAdd[i]);
                    }
                    LOG.info("Loaded contents for {}. {} thumbnails cached.", dir, arrayToAdd.length);
                    // contents is replaced only by a fully built deque; if listing fails, earlier
                    // contents stay in place and the return value still reports them.
                    this.contents = newContents;
                } else {
                    LOG.error("Can't list files in {}", dir);
                }
            } catch (SecurityException e) {
                LOG.error("", e);
            }
            if (contents != null) {
                softContents = new SoftReference<StringDeque>(contents);
            }
            return contents != null;
        }
    }
    
    private void addAndEvict(StringDeque newContents, String entry) {
        String evicted = newContents.add(entry);
        if (evicted != null) {
            try {
                // Paths are a plain concatenation of directory and name, so directory must end
                // with a separator for the files to lie inside it.
                File f = new File(directory + evicted);
                boolean deleted = f.delete();
                if (!deleted) {
                    LOG.warn("Could not delete file {}{}", directory, evicted);
                }
            } catch (SecurityException e) {
                LOG.error("", e);
            }
        }
    }
    
    public final void unload() {
        LOG.info("Unloading cache contents");
        synchronized (lock) {
            if (contents != null) {
                // The deque is cleared as well as dropped, and it is the same object the soft
                // reference points to.
                contents.clear();
                contents = null;
            }
            softContents = null;
        }
    }
    
    public final void releaseContents() {
        synchronized (lock) {
            contents = null;
        }
    }
    
    public final void restoreContents() {
        synchronized (lock) {
            // With no soft reference (never loaded, or unloaded), nothing is restored; if the
            // collector has already cleared it, load() rebuilds the list from disk.
            if (softContents != null) {
                contents = softContents.get();
                if (contents == null) {
                    load();
                }
            }
        }
    }
    
    public final String getPath(String item) {
        // A null or empty item returns null without being hashed.
        return Strings.isNullOrEmpty(item) ? null : getCachedPath(Hasher.hash(item));
    }
    
    public final String getCachedPath(String pathHashed) {
        synchronized (lock) {
            if (contents != null && contents.contains(pathHashed)) {
                new StringBuilder().append(directory).append(pathHashed);
            }
            // Returns the full path only for a key in the loaded list; a file that exists on disk
            // but is not listed still gives null.
            return contents != null && contents.contains(pathHashed) ? directory + pathHashed : null;
        }
    }
    
    public final String store(String item) {
        String pathHashed = Hasher.hash(item);
        return storeKey(pathHashed);
    }
    
    public final String storeKey(String pathHashed) {
        String path;
        synchronized (lock) {
            if (contents != null) {
                // Registering a key may evict and delete another file. The returned path is where
                // the caller is expected to write, since no file is created here.
                addAndEvict(contents, pathHashed);
                path = directory + pathHashed;
            } else {
                path = null;
                LOG.warn("Using file cache without contents loaded for: {}", directory);
            }
        }
        return path;
    }
    
    public final void remove(String item) {
        String pathHashed = Hasher.hash(item);
        removeEntry(pathHashed);
    }

    private void removeEntry(String pathHashed) {
        synchronized (lock) {
            if (contents != null) {
                contents.remove(pathHashed);
            }
            // The file is deleted even when no list is loaded.
            try {
                File f = new File(directory + pathHashed);
                boolean deleted = f.delete();
                if (!deleted) {
                    LOG.warn("Could not delete file {}{}", directory, pathHashed);
                }
            } catch (SecurityException e) {
                LOG.error("", e);
            }
        }
    }
    
    public static String resolvePath(String cacheDir, String item) {
        // Needs no FileCache instance: returns cacheDir plus the hash when that file exists,
        // otherwise the bare hash.
        String itemHashed = Hasher.hash(item);
        return resolveExisting(cacheDir, itemHashed);
    }

    public static String resolveExisting(String cacheDir, String itemHashed) {
        String filename = cacheDir + itemHashed;
        File thumbFile = new File(filename);
        return thumbFile.exists() ? filename : itemHashed;
    }
}
