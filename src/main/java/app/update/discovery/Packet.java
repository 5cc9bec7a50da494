/*
 * Carries one received command code and its payload bytes.
 */
package app.update.discovery;

public class Packet {
    public int command;
    public byte[] payload;
}
