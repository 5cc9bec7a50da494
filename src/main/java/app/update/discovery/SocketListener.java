/*
 * Callbacks the client runs: one per verified packet, one for each broken read.
 */
package app.update.discovery;

public interface SocketListener {
    void onPacket(SocketClient client, Packet packet);
    void onDisconnected(SocketClient client);
}
