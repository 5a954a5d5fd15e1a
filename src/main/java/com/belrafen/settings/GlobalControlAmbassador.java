package com.belrafen.settings;

import android.content.Context;

import java.util.Queue;

/**
 * Supports the case where two different Belrafen instances run in the same process, so that
 * each instance can reach the contexts of the others.
 */
public interface GlobalControlAmbassador
{
	/**
	 * Makes this instance reachable to other Belrafen instances in the same process;
	 * presenceAnnounced() reports whether that has happened.
	 */
	void announcePresence();
	boolean presenceAnnounced();

	Queue<Context> getForeignContexts();
	Context getForeignContext();
}
