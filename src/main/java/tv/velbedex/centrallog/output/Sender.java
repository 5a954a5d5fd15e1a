package tv.velbedex.centrallog.output;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each serialized batch to the log URL as a JSON body, on an OkHttp thread.
 */
public class Sender {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final String url;

    public Sender(OkHttpClient.Builder builder, String url) {
        this.client = builder.build();
        this.url = url;
    }

    public void send(String json) {
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();

        client.newCall(request).enqueue(new Callback() {
            // A failed post is not retried; its entries are lost.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
