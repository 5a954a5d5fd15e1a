/*
 * Holds the server and room name for the irc_chat component, read from the irc_chat section of
 * ComponentConfigs. equals and hashCode compare both strings and treat null as a value of its own.
 */
package tv.velbedex.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ComponentConfigsIRCChat implements Serializable {
    public final String server;
    /**
     * Explicit key room_name, the same name the snake_case policy would derive.
     */
    @SerializedName(value = "room_name")
    public final String roomName;

    public ComponentConfigsIRCChat(String server, String roomName) {
        this.server = server;
        this.roomName = roomName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComponentConfigsIRCChat that = (ComponentConfigsIRCChat) o;

        if (server != null ? !server.equals(that.server) : that.server != null) return false;
        return roomName != null ? roomName.equals(that.roomName) : that.roomName == null;
    }

    @Override
    public int hashCode() {
        // Both null gives hash 0; a null server with a room gives just the room's hash.
        int result = server != null ? server.hashCode() : 0;
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComponentConfigsIRCChat{" +
                "server='" + server + '\'' +
                ", roomName='" + roomName + '\'' +
                '}';
    }
}
