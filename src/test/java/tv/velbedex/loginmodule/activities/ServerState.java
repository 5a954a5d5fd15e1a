package tv.velbedex.loginmodule.activities;

import java.lang.reflect.Field;
import java.util.function.Function;

import stubs.server.Server;
import stubs.server.Store;

import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * Test helper: reads or changes the replacement server's state, as its operators would; the
 * server runs in the test JVM (LocalServer started it).
 */
public final class ServerState {

    private ServerState() {
    }

    /** The server's state; calls to the server wait while its monitor is held. */
    public static Store store() throws Exception {
        Field field = LocalServer.class.getDeclaredField("server");
        field.setAccessible(true);
        return ((Server) field.get(null)).store();
    }

    static <T> T with(Function<Store, T> f) throws Exception {
        Store store = store();
        synchronized (store) {
            return f.apply(store);
        }
    }

    static Store.User user(String userName) throws Exception {
        return with(store -> store.userByName(userName));
    }
}
