// Part of the local replacement of the app's servers, for development and tests: command line
// start. Usage: java -cp <classes>:<gson.jar> stubs.server.Main [port (default 8080)] [data.json]
package stubs.server;

import java.nio.file.Paths;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Store store = Store.load(args.length > 1 ? Paths.get(args[1]) : Store.defaultDataFile());
        Server server = Server.start(port, store);
        System.out.println("stub server listening on " + server.baseUrl()
                + " (json.php, gateway.php, rgw/*.amf, REST, oauth2/token)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
