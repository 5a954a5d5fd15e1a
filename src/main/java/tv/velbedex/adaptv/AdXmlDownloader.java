/*
 * Fetches a VAST XML document from a fixed URL and parses it into the ad data. The constructor
 * fixes the URL, startDownload hands the ad data to the base download, preprocessData reads the
 * HTTP body into a string, and process parses it with VASTParser and stores the result through
 * adData.updateVAST. A parse failure becomes an ErrorParsingXML result instead of an exception.
 */
package tv.velbedex.adaptv;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;

public class AdXmlDownloader extends DownloaderBase<String> {
	
	private URL exampleUri = null;

    private static final String CONTENT_TYPE_APPLICATION_X_XML = "application/x-xml";

	public AdXmlDownloader(AdDownloaderListener listener, String uri) {
        super(listener);
        this.contentType = CONTENT_TYPE_APPLICATION_X_XML;
		try {
			// A malformed string fails here as a RuntimeException, so a bad address surfaces when
			// the downloader is created rather than during the download.
			this.exampleUri = new URL( uri );
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see tv.velbedex.adaptv.DownloaderBase#getUrl()
	 */
	@Override
    URL getUrl() {
        return exampleUri;
    }
    
    public void startDownload(AdData adData) {
        super.download(adData);
    }
    

    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#process(java.lang.Object)
     */
    @Override
    AdCallbackResult process(String downloadedData) {
        VASTParserResult vast = null;
        try {
            // updateVAST runs only if parsing succeeds; on VASTParserException the ad data is left
            // untouched and the message of the exception's cause is returned.
            vast = VASTParser.parse(downloadedData);
            adData.updateVAST(vast);
            ALog.i(ALogConfig.LOG_XML_DOWNLOADER, ""+vast.videos);
        } catch (VASTParserException pe) {
            return new AdCallbackResult(AdCallbackResult.AdErrorCode.ErrorParsingXML, pe.getCause().getMessage());
        }
        return new AdCallbackResult(AdCallbackResult.AdErrorCode.None, "");
    }
    
    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#dumpData(java.lang.Object)
     */
    @Override
    void dumpData(String data) {
        long dumpTime = System.currentTimeMillis();
        // Writes a copy to external storage named with the current milliseconds; errors are logged
        // and swallowed, and the finally block still closes the writer if a write failed.
        File file = new File(Environment.getExternalStorageDirectory(),
                String.format("response-adaptv-"+dumpTime+".xml"));
        
        FileWriter fileOut = null;
        try {
            fileOut = new FileWriter(file);
            fileOut.write(data);
            fileOut.flush();
            fileOut.close();
            ALog.d(ALogConfig.LOG_XML_DOWNLOADER, "Response dumped to "+file.getCanonicalPath());
        } catch (FileNotFoundException e) {
            ALog.e(ALogConfig.LOG_XML_DOWNLOADER, "", e);
        } catch (IOException e) {
            ALog.e(ALogConfig.LOG_XML_DOWNLOADER, "", e);
        } finally {
            if (fileOut != null) try { fileOut.close(); } catch (IOException ignored) { }
        }
    }


    /* (non-Javadoc)
     * @see tv.velbedex.adaptv.DownloaderBase#preprocessData(org.apache.http.HttpEntity)
     */
    @Override
    String preprocessData(HttpEntity httpResponse) {
        InputStream inStream = null;
        String ret = null;
        try {
            inStream = httpResponse.getContent();            

            // Without a charset, InputStreamReader decodes with the platform default.
            BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

            StringBuffer sb = new StringBuffer("");
            String line;
            String NL = System.getProperty("line.separator");
            // Lines are rejoined with the platform separator, so line endings are normalized and a
            // separator follows the last line too.
            while ((line = in.readLine()) != null) 
                sb.append(line + NL);

            in.close();

            ret = sb.toString();

        } catch (IllegalStateException e) {
            ALog.e(ALogConfig.LOG_XML_DOWNLOADER, "Error getting content "+e);
        } catch (IOException e) {
            ALog.e(ALogConfig.LOG_XML_DOWNLOADER, "Error reading response "+e);
        } finally {
            if (inStream != null) try { inStream.close(); } catch (IOException ignored) { }
        }
        // An empty body and a failed read both come back as null.
        if(ret == null || ret.length() == 0){
            ALog.e(ALogConfig.LOG_XML_DOWNLOADER, "HTTP response readed length is zero.");
            ret = null;
        }
        return ret;
    }
}
