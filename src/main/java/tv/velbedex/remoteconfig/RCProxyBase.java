/*
 * Base for typed remote-config proxies that are constructed reflectively and filled from one named
 * feature.
 */
package tv.velbedex.remoteconfig;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RCProxyBase implements RCProxyInterface {
	
	private static final Logger logger = LoggerFactory.getLogger(RCProxyBase.class);
	
	/**
	 * Creates proxyClass through its no-argument constructor, made accessible so private ones
	 * work, and has the RemoteConfig singleton push the named feature's parameters into it.
	 * Returns null when RemoteConfig is uninitialized or when construction or a parameter callback
	 * throws; a missing feature leaves the proxy with default field values.
	 */
	protected static <T extends RCProxyBase> T build(Class<T> proxyClass, String featureName) {
		
		RemoteConfig remoteConfig = RemoteConfig.getInstance();
		T proxy = null;
		
		if (remoteConfig == null) {
			logger.error("RemoteConfig instance is null, this should not happen...");
		}
		else {
			Constructor<?> cons;
			try {
			    cons = proxyClass.getDeclaredConstructor();
			    if (cons != null) {
			    	cons.setAccessible(true);
			    	proxy = (T) cons.newInstance();
				    remoteConfig.iterateFeature(proxy, featureName);
			    }
			    else {
			    	logger.error("missing default constructor of class: {}" + proxyClass.getName());
			    }
			} catch (Exception e) {
				logger.error("calling default constructor of class {} failed: ", proxyClass.getName(), e);
				proxy = null;
			}
		}
		return proxy;
	}
}
