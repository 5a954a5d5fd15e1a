package tv.velbedex.velbedex;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * Test fixture: a video the user has just recorded, as the broadcaster names it on the server
 * (Video.updateByUser with a new file name), so the content tests change no seed data.
 */
final class NewRecording {

    private NewRecording() {
    }

    /** Returns the new video's id. */
    static long create(RemoteUser user, String fileName, String title) throws Exception {
        return post("Video.updateByUser", new FormBody.Builder()
                .add("sessionId", user.sessionId).add("userName", user.userName)
                .add("videoFileName", fileName).add("title", title)).getLong("videoId");
    }

    static void drop(RemoteUser user, long videoId) throws Exception {
        post("Video.dropVideo", new FormBody.Builder()
                .add("sessionId", user.sessionId).add("userName", user.userName)
                .add("videoId", Long.toString(videoId)));
    }

    private static JSONObject post(String method, FormBody.Builder form) throws IOException, org.json.JSONException {
        Request request = new Request.Builder().url(LocalServer.url() + "/json.php/" + method).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
