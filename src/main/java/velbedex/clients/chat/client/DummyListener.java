/*
 * No-op ChatListener that the factory and ChatClientImpl fall back to when no listener is given;
 * it drops every event except fatal errors, which it logs through SLF4J together with the
 * exception.
 */
package velbedex.clients.chat.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.clients.chat.ChatListener;

public class DummyListener implements ChatListener {
    private final static Logger logger = LoggerFactory.getLogger(DummyListener.class);

    public void onConnected() {

    }

    public void onMessage(String from, String content) {

    }

    public void onDirectMessage(String from, String content) {

    }

    public void onDisconnected() {

    }

    public void onError(String errorCode) {

    }

    public void onFatalError(Exception exception) {
        logger.error("onFatalError:", exception);
    }
}
