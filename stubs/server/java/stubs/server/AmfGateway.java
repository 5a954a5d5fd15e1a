// Part of the local replacement of the app's servers, for development and tests: the AMF gateways,
// RGW (POST /gateway.php, an AMF0 remoting packet) and CGW (GET /rgw/<Svc>/<method>.amf?params),
// both answered with an AMF0 packet whose first body value is the result object.
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AmfGateway implements Server.Handler {

    private static final String AMF = "application/x-amf";

    private final Rgw rgw;

    AmfGateway(Server server, Rgw rgw) {
        this.rgw = rgw;
    }

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        List<Amf0.Body> answers = new ArrayList<>();
        if (ex.path().startsWith("/rgw/")) {
            String p = ex.path().substring("/rgw/".length());
            if (!p.endsWith(".amf")) {
                ex.json(404, Map.of("error", "not_found"));
                return;
            }
            String method = p.substring(0, p.length() - ".amf".length()).replace('/', '.');
            Map<String, Object> params = new LinkedHashMap<>();
            ex.query().forEach((k, v) -> params.put(k, v.size() == 1 ? v.get(0) : v));
            answers.add(new Amf0.Body("/1/onResult", "null", rgw.call(new Rgw.Call(method, params, ex.base()))));
        } else {
            List<Amf0.Body> bodies;
            try {
                bodies = Amf0.readPacket(ex.body());
            } catch (IOException | RuntimeException e) {
                ex.send(400, "text/plain; charset=utf-8", ("Bad AMF0 packet: " + e).getBytes());
                return;
            }
            for (Amf0.Body b : bodies) {
                String response = b.response == null || b.response.isEmpty() || b.response.equals("null") ? "/1" : b.response;
                answers.add(new Amf0.Body(response + "/onResult", "null", rgw.call(new Rgw.Call(b.target, params(b.value), ex.base()))));
            }
        }
        ex.send(200, AMF, Amf0.writePacket(answers));
    }

    /** The body value is a strict array holding the params object (a bare object is taken as is). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(Object value) {
        if (value instanceof List && !((List<?>) value).isEmpty()) value = ((List<?>) value).get(0);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }
}
