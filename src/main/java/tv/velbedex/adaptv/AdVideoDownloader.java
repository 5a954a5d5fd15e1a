/*
 * Downloads the chosen ad video into a fixed cache file and records that file's path on the ad
 * data. startDownload stores the cache directory before handing off to the base download, because
 * preprocessData, process and clearCache all resolve the same file adapTVCache.mp4 under it. The
 * URL comes from the ad data's best video, the body is streamed straight to disk, and the byte
 * array passed on is only an empty success marker, or null when writing fails.
 */
package tv.velbedex.adaptv;

import android.os.Environment;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;

public class AdVideoDownloader extends DownloaderBase<byte[]> {
    protected static final int READ_BUFFER_SIZE = 16384; 
    private static final String CONTENT_TYPE_VIDEO_MP4 = "video/mp4";
    File cacheDir;
    String FILENAME = "adapTVCache.mp4";
    
    public AdVideoDownloader(AdDownloaderListener listener) {
        super(listener);
        this.contentType = CONTENT_TYPE_VIDEO_MP4;
    }
    
    public void startDownload(AdData adData, File cacheDir){
        this.cacheDir = cacheDir;
        super.download(adData);
    }

    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#process(java.lang.Object)
     */
    @Override
    AdCallbackResult process(byte[] downloadedData) {
        // The path is rebuilt from cacheDir; the array passed in carries no content.
        File path = new File(cacheDir, FILENAME);
        adData.videoPath = path.getPath();
        ALog.w(ALogConfig.LOG_VIDEO_DOWNLOADER, "cache downloaded: " + adData.videoPath);
        return new AdCallbackResult(AdCallbackResult.AdErrorCode.None, "");
    }

    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#getUrl()
     */
    @Override
    URL getUrl() {
        // Throws NullPointerException with this message when no ad data has been set.
        Preconditions.checkNotNull(adData, "could not collect video uri from adData");
        return adData.getBestVideo();
    }

    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#dumpData(java.lang.Object)
     */
    @Override
    void dumpData(byte[] data) {
        long dumpTime = System.currentTimeMillis();
        // Writes a copy to external storage named with the current milliseconds; failures are only
        // logged.
        File file = new File(Environment.getExternalStorageDirectory(),
                String.format("response-adaptv-" + dumpTime + ".mp4",
                        dumpTime));
        
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(file);
            try {
                fileOut.write(data);
                fileOut.flush();
            } finally {
                fileOut.close();
            }
            ALog.e(ALogConfig.LOG_VIDEO_DOWNLOADER, "Response dumped to " + file.getCanonicalPath());
        } catch (FileNotFoundException e) {
            ALog.e(ALogConfig.LOG_VIDEO_DOWNLOADER, "", e);
        } catch (IOException e) {
            ALog.e(ALogConfig.LOG_VIDEO_DOWNLOADER, "", e);
        }
    }

    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#preprocessData(org.apache.http.HttpEntity)
     */
    @Override
    byte[] preprocessData(HttpEntity httpResponse) {
        byte[] ret = null;
        try {
            OutputStream os;
            // Each download overwrites the same file, so only one cached video exists per
            // directory.
            java.io.File dest = new java.io.File(cacheDir, FILENAME);
            os = new java.io.FileOutputStream( dest );
            try {
                httpResponse.writeTo(os);
            } finally {
                os.close();
            }
        } catch (IllegalStateException e) {
            ALog.e(ALogConfig.LOG_VIDEO_DOWNLOADER, "", e);
            return ret;
        } catch (IOException e) {
            ALog.e(ALogConfig.LOG_VIDEO_DOWNLOADER, "", e);
            return ret;
        }
        // An empty array, not null, signals success; the video bytes are not kept in memory.
        ret = new byte[0];
        return ret;
    }
    
    public void clearCache(){
        File file = new File(cacheDir, FILENAME);
        // delete() reports failure by returning false, which is ignored, so clearing when no file
        // exists does nothing.
        file.delete();
    }
}
