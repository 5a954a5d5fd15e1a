/*
 * Holds one boolean flag, false until setAdFree changes it, in an AtomicBoolean so threads can
 * read and write it without locking.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AdFreeState {
	private final AtomicBoolean adFree = new AtomicBoolean(false);

	@Inject
	public AdFreeState() {
	}

	public boolean isAdFree() {
		return adFree.get();
	}

	public void setAdFree(boolean adFree) {
		this.adFree.set(adFree);
	}

}
