/*
 * Supplies a tunneled connection for a tunnel id and listener; release gives up that pairing.
 */
package tv.velbedex.ums.subscribe;

public interface TunneledUmsConnectionProvider {

    TunneledUmsConnection get( String tunnelId, TunneledUmsConnection.Listener listener );

    void release( String tunnelId, TunneledUmsConnection.Listener listener );
}
