package app.network.client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One realview frame: a 19-byte header, then the payload.
 * Header: [0] 1, [1] 2, [2..4) device id (two ASCII digits), [4..6) command (two ASCII
 * characters), [6] sequence, [7..12) zero, [12..15) payload length (three ASCII digits),
 * [15..19) zero.
 */
public class ProtocolMessage
{
	public static final int HEADER_SIZE = 19;

	public int type;
	public int sequence;
	public String deviceId;
	private byte[] payload;

	/** The command of a type: its two ASCII characters, high byte first (12337 is "01"). */
	public static String commandOf(int type)
	{
		return new String(new char[] { (char) (type >> 8), (char) (type & 0xFF) });
	}

	public ProtocolMessage(String command, byte[] payload, String deviceId, byte sequence)
	{
		this.type = (command.charAt(0) << 8) | command.charAt(1);
		this.payload = payload == null ? new byte[0] : payload;
		this.deviceId = deviceId;
		this.sequence = sequence & 0xFF;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public byte[] encode()
	{
		byte[] frame = new byte[HEADER_SIZE + payload.length];
		frame[0] = 1;
		frame[1] = 2;
		System.arraycopy(deviceId.getBytes(StandardCharsets.US_ASCII), 0, frame, 2, 2);
		frame[4] = (byte) (type >> 8);
		frame[5] = (byte) type;
		frame[6] = (byte) sequence;
		System.arraycopy(String.format("%03d", payload.length).getBytes(StandardCharsets.US_ASCII), 0, frame, 12, 3);
		System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
		return frame;
	}

	/** The message in frame, whose payload is payloadLength bytes, or null when it is not one. */
	public static ProtocolMessage parse(byte[] frame, int payloadLength)
	{
		if (frame == null || payloadLength < 0 || frame.length < HEADER_SIZE + payloadLength
				|| frame[0] != 1 || frame[1] != 2)
			return null;
		String command = new String(frame, 4, 2, StandardCharsets.US_ASCII);
		String deviceId = new String(frame, 2, 2, StandardCharsets.US_ASCII);
		byte[] payload = Arrays.copyOfRange(frame, HEADER_SIZE, HEADER_SIZE + payloadLength);
		return new ProtocolMessage(command, payload, deviceId, frame[6]);
	}
}
