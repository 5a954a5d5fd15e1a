/*
 * OkHttp interceptor that rewrites the getAdverts reply before Gson parses it. Only requests whose
 * URL ends with the getAdverts path are touched; other requests pass through unchanged.
 */
package velbedex.ad.rgw;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class GetAdvertsEmptyTypeFixer implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        boolean fix = request.url().toString().endsWith("Viewer.getAdverts");
        return fix ? fixResponse(chain.proceed(request)) : chain.proceed(request);
    }

    private Response fixResponse(Response response) throws IOException {
        // An empty "ads" value may come as false or [], turn it into null so it parses as an object
        byte[] rawResponse = response.body().bytes();
        // Only the first match of each pattern is rewritten; for example "ads" : false becomes
        // "ads":null.
        String fixedResponse = new String(rawResponse)
                .replaceFirst("\"ads\"\\s*:\\s*false", "\"ads\":null")
                .replaceFirst("\"ads\"\\s*:\\s*\\[\\s*\\]", "\"ads\":null");
        ResponseBody fixedResponseBody = ResponseBody.create(response.body().contentType(), fixedResponse);
        return response.newBuilder().body(fixedResponseBody).build();
    }
}
