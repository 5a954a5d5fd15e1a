/*
 * Process-wide store of remote-config features, created once by initInstance and read through
 * getInstance. Construction loads the feature list from a serialized cache file in app-private
 * storage; if that fails it parses the bundled default XML and caches it. It then asks
 * RemoteConfigNetwork for a fresh copy, which arrives through configReceived and is merged feature
 * by feature into the list and cached again. Proxies read a single feature through iterateFeature,
 * which shares this instance's lock with the merge.
 */
package tv.velbedex.remoteconfig;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.kombajn.core.R;

public class RemoteConfig {
	private static final Logger logger = LoggerFactory.getLogger(RemoteConfig.class);

	/**
	 * Null until initInstance runs; until then getInstance returns null and RCProxyBase.build
	 * gives up.
	 */
	private static RemoteConfig instance;

	private RemoteConfigParser parser;
	private RemoteConfigNetwork network;

	/**
	 * Guarded by this instance's monitor in configReceived and iterateFeature.
	 */
	private ArrayList<RCFeature> features;
	
	private static final String cacheFileName = "RemoteConfigCache";
	private Context context;

	protected RemoteConfig(Context context, boolean isTablet, int appVersion, int appType, int appFlavor) {
		this.context = context;
		network = new RemoteConfigNetwork(this);
		parser = new RemoteConfigParser(isTablet, appVersion, appType, appFlavor);

		// read cache
		boolean writeCache = true;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// Throws FileNotFoundException on a first run, logged only at debug level; a corrupt
			// or incompatible file raises IOException or ClassNotFoundException. Any failure
			// leaves writeCache true so the defaults get loaded.
			fis = context.openFileInput(cacheFileName);
			ois = new ObjectInputStream(fis);
			features = (ArrayList<RCFeature>)ois.readObject();
			
			logger.debug("remote config cache:");
			RemoteConfigParser.dump(features);

			// A cached null list counts as a miss, just like a failed read.
			if (features != null) {
				writeCache = false;
			}

		} 
		catch (FileNotFoundException e) {
			logger.debug("reading cache failed", e);
		} 
		catch (IOException e) {
			logger.error("reading cache failed", e);
		} 
		catch (ClassNotFoundException e) {
			logger.error("reading cache failed", e);
			e.printStackTrace();
		}
		finally {
			// The object stream is closed before the file stream, and errors from either close are
			// ignored.
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
			
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}

		if (writeCache) {
			// cache miss, write default xml to local storage
			InputStream is = context.getResources().openRawResource(R.raw.remote_config_default);
			// available() serves as the resource size; if it reports 0 no default is parsed and
			// features keeps whatever the cache step left.
			int available = 0;
			if (is != null) {
				try {
					try { available = is.available(); } 
					catch (IOException e) { 
						logger.error("reading default xml failed", e);
					}

					if (available > 0) {
						byte[] defaultConfig = new byte[available];
						try { 
							is.read(defaultConfig); 
							features = parser.parse(defaultConfig);

							logger.debug("writing default remote config xml to cache:");
							RemoteConfigParser.dump(features);
							
							// Writing the defaults lets the next start take the cache branch
							// instead of reparsing.
							storeCache();
						} catch (IOException e) { 
							logger.error("reading default xml failed", e);
						}
					}
				}
				finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}


		// get config from CDN
		network.getConfigAsync();
	}
	
	/**
	 * Starts the same download as the constructor's final step; RemoteConfigNetwork ignores it
	 * while a request is running or if the last one started under a minute ago.
	 */
	public void checkConfig() {
		network.getConfigAsync();
	}

	/**
	 * Overwrites the cache file with the whole current list using Java serialization in private
	 * mode; failures are only logged, so memory and file can differ.
	 */
	private void storeCache() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(features);
			
		} 
		catch (Exception e) {
			logger.error("storing default rc in the internal storage failed", e);
		}
		finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					logger.error("storing default rc in the internal storage failed", e);
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					logger.error("storing default rc in the internal storage failed", e);
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls construct only once; later calls return the existing
	 * instance and ignore their arguments.
	 */
	public synchronized static RemoteConfig initInstance(Context context, boolean isTablet, int appVersion, int appType, int appFlavor) {
		if (instance == null) {
			instance = new RemoteConfig(context, isTablet, appVersion, appType, appFlavor);
		}
		return instance;
	}

	public synchronized static RemoteConfig getInstance() {
		return instance;
	}
	
	/**
	 * Merges by name: cached [A, B] and received [B', C] give [A, B', C], with B' replacing B in
	 * place and C appended. len is read before the loop, so appended features are never searched
	 * and a name received twice but absent from the cache is appended twice. Returns true after
	 * merging and storing, false for null data or a null parse result.
	 */
	public boolean configReceived(byte[] xmlData) {
		
		if (xmlData != null) {
			ArrayList<RCFeature> parsedFeatures = parser.parse(xmlData);

			logger.debug("features received through network:");
			RemoteConfigParser.dump(parsedFeatures);

			if (parsedFeatures != null) {
				synchronized (this) {
					int len = features.size();
					boolean replaced;
					String replName;
	
					for (RCFeature f : parsedFeatures) {
						replaced = false;
						replName = f.getName();
	
						for (int i = 0; i < len; ++i) {
							if (replName.equals(features.get(i).getName())) {
								logger.debug("replacing: {}", replName);
								features.set(i, f);
								replaced = true;
								break;
							}
						}
						
						if (!replaced) {
							logger.debug("added: {}", replName);
							features.add(f);
						}
					}
	
					logger.debug("merged feature set:");
					RemoteConfigParser.dump(features);
					
					storeCache();
					
					return true;
				}
			}
		}
		else {
			return false;
		}
		
		return false;
	}

	/**
	 * Stops further downloads; features already loaded stay readable.
	 */
	public void terminate() {
		if (network != null) {
			network.terminate();
		}
	}

	/**
	 * Visits only the first feature with the given name; a null name or proxy, or no match, calls
	 * the proxy not at all.
	 */
	public void iterateFeature(RCProxyInterface proxy, String featureName) {
		if (featureName != null && proxy != null) {
			synchronized (this) {
				for (RCFeature f : features) {
					if (featureName.equals(f.getName())) {
						f.iterateParameters(proxy);
						break;
					}
				}
			}
		}
	}
}
