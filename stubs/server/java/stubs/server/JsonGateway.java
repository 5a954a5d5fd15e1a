// Part of the local replacement of the app's servers, for development and tests: the JSON gateway,
// form POST (or GET) to /json.php/Service.method answered with a JSON RgwResponse.
package stubs.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** /json.php/Svc.method: fields of the form body (and query) in, the Rgw answer out as JSON. */
final class JsonGateway implements Server.Handler {

    private final Rgw rgw;

    JsonGateway(Server server, Rgw rgw) {
        this.rgw = rgw;
    }

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        String method = ex.path().substring("/json.php/".length());
        Map<String, Object> params = new LinkedHashMap<>();
        addAll(params, ex.query());
        addAll(params, ex.form());
        ex.json(200, rgw.call(new Rgw.Call(method, params, ex.base())));
    }

    /** A field sent once is a String, a repeated one (e.g. tags[]) a List of Strings. */
    private static void addAll(Map<String, Object> params, Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            params.put(e.getKey(), e.getValue().size() == 1 && !e.getKey().endsWith("[]") ? e.getValue().get(0) : e.getValue());
        }
    }
}
