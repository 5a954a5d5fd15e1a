/*
 * Holds settings for the uuchat component, read from the uuchat entry of ComponentConfigs. Either
 * field may be null, and equals, hashCode and toString handle that.
 */
package tv.velbedex.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ComponentConfigUuchat implements Serializable {
    @Nullable
    public final String server;
    /**
     * Explicit key room_name, the same name the snake_case policy would produce.
     */
    @SerializedName(value = "room_name")
    @Nullable
    public final String roomName;

    public ComponentConfigUuchat(String server, String roomName) {
        this.server = server;
        this.roomName = roomName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComponentConfigUuchat that = (ComponentConfigUuchat) o;

        if (server != null ? !server.equals(that.server) : that.server != null) return false;
        return roomName != null ? roomName.equals(that.roomName) : that.roomName == null;
    }

    @Override
    public int hashCode() {
        // Combines both strings with multiplier 31, a null counting as 0, to match equals.
        int result = server != null ? server.hashCode() : 0;
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComponentConfigUuchat{" +
                "server='" + server + '\'' +
                ", roomName='" + roomName + '\'' +
                '}';
    }
}
