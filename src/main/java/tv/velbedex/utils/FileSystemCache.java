package tv.velbedex.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.list.utils.StringDeque;

/**
 * This class provides functionality to maintain a memory-aware collection of network resources cached on the file system.
 * When it goes standby (onStop) it drops the cache contents so they can be GC'ed. On resume (onStart) it re-loads them.
 * Separate {@link FileSystemCache}s for example may store different sizes of the same image.
 *
 */
public final class FileSystemCache {

  private static final String DIR_SEPARATOR = "/";

  private static final Logger logger = LoggerFactory.getLogger(FileSystemCache.class);

  private final String cacheDir;
  private final int maxFileCount;
  private final Object lock = new Object();

  private StringDeque cacheContents;
  private SoftReference<StringDeque> cacheContentsSoftRef;

  public FileSystemCache(String cacheDir, int maxFileCount) {
    Preconditions.checkArgument(maxFileCount > 0);

    this.cacheDir = cacheDir;
    this.maxFileCount = maxFileCount;
  }

  /**
   * Loads cache metadata if needed. Can be called on followup calls (must be thrifty).
   * @return true if cache is ready to be used
   */
  public boolean loadCacheContents() {
    synchronized (lock) {

      try {
        File cacheDirFile = new File(cacheDir);

        if (!cacheDirFile.exists()) {
          logger.info("{} does not exist, creating.", cacheDirFile);
          if (cacheDirFile.mkdirs()) {
            logger.info("{} created successfully.", cacheDirFile);
          } else {
            logger.error("Could not create {}", cacheDirFile);
          }
        }

        String[] files = cacheDirFile.list();
        if (files != null) {
          logger.debug("Reading cache data.");

          StringDeque cacheContents = new StringDeque(maxFileCount);

          for (int i = 0; i < files.length; ++i) {
            putIntoCache(cacheContents, files[i]);
          }

          logger.info("Loaded contents for {}. {} thumbnails cached.", cacheDirFile, files.length);
          this.cacheContents = cacheContents;
        } else {
          logger.error("Can't list files in {}", cacheDirFile);
        }
      } catch (SecurityException e) {
        logger.error("", e);
      }

      if (cacheContents != null ) {
        cacheContentsSoftRef = new SoftReference<StringDeque>(cacheContents);
      }
      return cacheContents != null;
    }
  }

  private void putIntoCache(StringDeque cacheContents, String file) {
    String fileToDelete = cacheContents.add(file);
    if (fileToDelete != null) {
      try {
        if (!new File(cacheDir + fileToDelete).delete()) {
          logger.warn("Could not delete file {}{}", cacheDir, fileToDelete);
        }
      } catch (SecurityException e) {
        logger.error("", e);
      }
    }
  }

  public void unload() {
    logger.info("Unloading cache contents");
    synchronized (lock) {
      if (cacheContents != null) {
        cacheContents.clear();
        cacheContents = null;
      }

      cacheContentsSoftRef = null;
    }

  }

  /**
   * Drop cache contents.
   * They can be re-loaded with {@link FileSystemCache#resume()}.
   */
  public void standby() {
    logger.debug("Going standby.");
    synchronized (lock) {
      cacheContents = null;
    }
  }

  /**
   * Restores cached contents, or re-loads them from file system.
   */
  public void resume() {
    logger.debug("Resuming from standby.");
    synchronized (lock) {
      if (cacheContentsSoftRef != null) {
        cacheContents = cacheContentsSoftRef.get();
        if (cacheContents == null) {
          logger.debug("Cache contents cleared. Reloading.");
          loadCacheContents();
        }
      }
    }
  }

  /**
   * Gets the path of the key mapped to the given URL.
   * Returns null if it doesn't exist or there's not enough data to calculate it.
   *
   * @param url       unhashed key from which the MD5 hash is mapped to dir + hash
   * @return mapped key or null if the cache doesn't contain this entry
   */
  public String getFilename(String url) {
    logger.trace("get {}", url);
    return Strings.isNullOrEmpty(url) ? null : getFilenameForMD5(Util.md5(url));
  }

  public String getFilenameForMD5(String md5) {
    synchronized (lock) {
      logger.trace("get md5 {}: {}", md5, cacheContents != null && cacheContents.contains(md5) ? cacheDir + md5 : null);
      return cacheContents != null && cacheContents.contains(md5) ? cacheDir + md5 : null;
    }
  }

  /**
   * Adds the MD5 hash of the passed URL to the cache.
   *
   * @param url       unhashed key for which you will retrieve a file name.
   * @return
   *    the filename for the url, null if the cache isn't set up for the URL (not loaded, etc)
   */
  public String add(String url) {
    logger.debug("Adding to cache: {}", url);
    return addForMD5(Util.md5(url));
  }

  public String addForMD5(String md5) {
    logger.debug("adding to cache: md5 {}", md5);

    synchronized (lock) {
      if (cacheContents != null) {
        putIntoCache(cacheContents, md5);
        return cacheDir + md5;
      } else {
        logger.warn("Using file cache without contents loaded for: {}", cacheDir);
        return null;
      }
    }
  }

  public void remove(String url) {
    logger.debug("Removing from cache: {}", url);
    removeForMD5(Util.md5(url));
  }

  private void removeForMD5(String md5) {
    logger.debug("Removing from cache: md5 {}", md5);
    synchronized (lock) {
      if (cacheContents != null) {
        cacheContents.remove(md5);
      }
      try {
        if (!new File(cacheDir + md5).delete()) {
          logger.warn("Could not delete file {}{}", cacheDir, md5);
        }
      } catch (SecurityException e) {
        logger.error("", e);
      }
    }
  }

  public static String getFilename(String cacheDir, String url) {
    return getFilenameForMD5(cacheDir, Util.md5(url));
  }

  public static String getFilenameForMD5(String cacheDir, String md5) {
    String filename = cacheDir + md5;
    if (!new File(filename).exists()) {
      filename = md5;
    }
    return filename;
  }

}
