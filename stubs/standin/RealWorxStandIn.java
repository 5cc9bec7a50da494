// Stand-in for a RealWORX server, which can't be had here; written from the app's client code
// (RealWORX/*, app/network/client/RealWorxClient) and shared/PROTOCOLS.md. It serves the HTTP
// side (/amf_services/*, /auth/login) and the realview TCP side (ProtocolMessage frames) on
// 127.0.0.1, with regions, accounts, version, analyzers, ports and sites read from
// realworx-data.txt. It checks logins, filters sites, refuses "03" for a busy analyzer and
// answers each "98" with a trace computed from the analyzer's settings and carriers.
// Console: mvn -q compile exec:java -Dexec.mainClass=standin.RealWorxStandIn
//   -Dexec.args="[httpPort [realviewPort [dataFile]]]"  (defaults 80, the data's port, this folder's file)
// Commands on stdin: "busy ID" / "free ID" (analyzer id), "received", "quit".
package standin;

import app.network.client.ProtocolMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import lib.common.util.codec.ByteCodec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each data-file line is split on "|" into a record list named by its first field, or into a key
 * and value otherwise, and these lists answer the HTTP paths and realview commands. One accept
 * thread starts a daemon thread per TCP session. The HTTP handler and all sessions add to the
 * shared received log and read the shared busy set, which setBusy or the console changes while
 * they run. start must run before realviewPort or stop, since both use the servers that start
 * creates.
 */
public class RealWorxStandIn {
	private static final double LEVEL_STEP = 0.068359375;

	private final Map<String, String> values = new HashMap<>();
	private final List<String[]> regions = new ArrayList<>(), accounts = new ArrayList<>(),
			analyzers = new ArrayList<>(), ports = new ArrayList<>(), sites = new ArrayList<>();
	private final Set<String> busy = ConcurrentHashMap.newKeySet();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
	private final Random random = new Random();
	private HttpServer http;
	private ServerSocket realview;

	public RealWorxStandIn(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] fields = line.split("\\|", -1);
			switch (fields[0]) {
			case "region": regions.add(fields); break;
			case "account": accounts.add(fields); break;
			case "analyzer": analyzers.add(fields); if (fields[12].equals("yes")) busy.add(fields[1]); break;
			case "port": ports.add(fields); break;
			case "site": sites.add(fields); break;
			default: values.put(fields[0], fields[1]);
			}
		}
	}

	/** Starts both servers on 127.0.0.1; realviewPort 0 takes a free port (see realviewPort()). */
	public void start(int httpPort, int realviewPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		realview = new ServerSocket();
		realview.setReuseAddress(true);
		realview.bind(new InetSocketAddress(loopback, realviewPort));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = realview.accept();
					sessions.add(s);
					Thread t = new Thread(() -> session(s), "realview-session");
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException closed) {
			}
		}, "realview-accept");
		accept.setDaemon(true);
		accept.start();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public int realviewPort() {
		return realview.getLocalPort();
	}

	public void setBusy(String analyzerId, boolean isBusy) {
		if (isBusy) busy.add(analyzerId); else busy.remove(analyzerId);
	}

	/** What it received so far: "GET /path?query", "POST /auth/login user", realview "CC dd ...". */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	public void stop() {
		http.stop(0);
		try {
			realview.close();
			synchronized (sessions) {
				for (Socket s : sessions) s.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		int code = 200;
		String body;
		if (path.equals("/auth/login") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			received.add("POST /auth/login " + f.get("user[login]") + " region " + f.get("region_id"));
			body = "";
			code = 401;
			for (String[] a : accounts) {
				if (a[1].equals(f.get("user[login]")) && a[2].equals(f.get("user[password]"))
						&& Arrays.asList(a[3].split(",")).contains(f.get("region_id"))) {
					ex.getResponseHeaders().set("Location", "/");
					code = 302;
				}
			}
		} else {
			received.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			List<String> items = new ArrayList<>();
			body = null;
			if (path.equals("/amf_services/json_regions")) {
				for (String[] r : regions) items.add("{\"name\":" + str(r[2]) + ",\"id\":" + r[1] + "}");
			} else if (path.equals("/amf_services/json_version")) {
				body = "{\"version\":" + str(values.get("version")) + "}";
			} else if (path.equals("/amf_services/json_realview_port")) {
				body = "{\"realview_port\":" + realviewPort() + "}";
			} else if (path.equals("/amf_services/json_analyzers")) {
				for (String[] a : analyzers)
					if (a[2].equals(query.get("region")))
						items.add("{\"name\":" + str(a[3]) + ",\"id\":" + a[1] + ",\"ip\":" + str(a[4]) + "}");
			} else if (path.equals("/amf_services/json_sites")) {
				String filter = query.get("port_filter");
				for (String[] s : sites) {
					String[] p = find(ports, s[4]), a = find(analyzers, p[2]);
					if (query.containsKey("analyzer") && !a[1].equals(query.get("analyzer"))) continue;
					if (filter != null && !p[4].toLowerCase().contains(filter.toLowerCase())) continue;
					items.add("{\"purpose\":" + p[6] + ",\"analyzer_name\":" + str(a[3]) + ",\"analyzer_id\":" + a[1]
							+ ",\"switch_name\":" + str(p[3]) + ",\"site_id\":" + s[1] + ",\"site_name\":" + str(s[2])
							+ ",\"site_addr\":" + str(s[3]) + ",\"port_id\":" + p[1] + ",\"port_name\":" + str(p[4])
							+ ",\"port_nbr\":" + p[5] + "}");
				}
			} else if (path.startsWith("/amf_services/json_analyzer/")) {
				String[] a = find(analyzers, path.substring(path.lastIndexOf('/') + 1));
				body = a == null ? "" : "{\"ref_offset\":" + a[6] + ",\"attenuator\":" + a[7] + ",\"resol_bwd\":" + a[8]
						+ ",\"start_freq\":" + a[9] + ",\"stop_freq\":" + a[10] + "}";
				code = a == null ? 404 : 200;
			} else {
				body = "";
				code = 404;
			}
			if (body == null) body = "[" + String.join(",", items) + "]";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null) return map;
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String[] find(List<String[]> records, String id) {
		for (String[] r : records) if (r[1].equals(id)) return r;
		return null;
	}

	// ---- realview TCP ----

	private void session(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			boolean statusSent = true;
			while (true) {
				ProtocolMessage request = readFrame(in);
				if (request == null) continue;
				String command = ProtocolMessage.commandOf(request.type);
				byte[] payload = request.getPayload();
				String[] analyzer = null;
				for (String[] a : analyzers) if (request.deviceId.matches("\\d+") && Integer.parseInt(a[5]) == Integer.parseInt(request.deviceId)) analyzer = a;
				switch (command) {
				case "20": // analyzer list
					received.add("20 " + request.deviceId);
					send(out, request, "20", analyzerList());
					break;
				case "03": // availability check: refused for an unknown or busy analyzer
					received.add("03 " + request.deviceId);
					if (analyzer == null || busy.contains(analyzer[1])) send(out, request, "02", new byte[] { 1 });
					else send(out, request, "01", new byte[] { 0 });
					break;
				case "80": // port select, id low byte first
					received.add("80 " + request.deviceId + " port " + ((payload[2] & 0xFF) | (payload[3] & 0xFF) << 8));
					statusSent = false;
					send(out, request, "01", new byte[] { 0 });
					break;
				case "98": // trace request; the status goes once when the live view starts
					received.add("98 " + request.deviceId);
					if (analyzer == null) break;
					if (!statusSent) send(out, request, "20", status(analyzer));
					statusSent = true;
					send(out, request, "05", trace(analyzer));
					break;
				default:
					received.add(command + " " + request.deviceId);
					send(out, request, "01", new byte[] { 0 });
				}
			}
		} catch (IOException closed) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** One whole frame from in: header, then as many payload bytes as it states; null when it is no message. */
	public static ProtocolMessage readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[ProtocolMessage.HEADER_SIZE];
		in.readFully(frame);
		int length = Integer.parseInt(new String(frame, 12, 3, StandardCharsets.US_ASCII));
		frame = Arrays.copyOf(frame, frame.length + length);
		in.readFully(frame, ProtocolMessage.HEADER_SIZE, length);
		return ProtocolMessage.parse(frame, length);
	}

	private static void send(OutputStream out, ProtocolMessage request, String command, byte[] payload) throws IOException {
		out.write(new ProtocolMessage(command, payload, request.deviceId, (byte) request.sequence).encode());
		out.flush();
	}

	private byte[] analyzerList() {
		byte[] data = new byte[Math.max(28, 6 + 22 * analyzers.size())];
		data[2] = 0x14;
		data[4] = (byte) analyzers.size();
		for (int i = 0; i < analyzers.size(); i++) {
			String[] a = analyzers.get(i);
			data[6 + 22 * i] = (byte) Integer.parseInt(a[5]);
			data[7 + 22 * i] = 1;
			byte[] name = ByteCodec.encode(a[3]);
			System.arraycopy(name, 0, data, 8 + 22 * i, Math.min(20, name.length));
		}
		return data;
	}

	/** Status "20" with [2] = 1: atten at 10 (short), centre at 14, span at 22, RBW at 46 (longs, Hz). */
	private static byte[] status(String[] a) {
		byte[] data = new byte[54];
		data[2] = 1;
		int atten = Integer.parseInt(a[7]);
		ByteCodec.writeByte(data, 10, atten >> 8);
		ByteCodec.writeByte(data, 11, atten);
		long start = Long.parseLong(a[9]), stop = Long.parseLong(a[10]);
		writeLong(data, 14, (start + stop) / 2);
		writeLong(data, 22, stop - start);
		writeLong(data, 46, Long.parseLong(a[8]));
		return data;
	}

	private static void writeLong(byte[] data, int offset, long value) {
		ByteCodec.writeInt(data, offset, (int) (value >>> 32));
		ByteCodec.writeInt(data, offset + 4, (int) value);
	}

	/**
	 * Trace "05": one byte, then 125 groups of 5 bytes, each four 10-bit samples high bits first;
	 * 500 points over the analyzer's band, sample = steps of LEVEL_STEP dB above its bottom
	 * (-70 dBmV + attenuator + ref_offset).
	 */
	private byte[] trace(String[] a) {
		double start = Double.parseDouble(a[9]) / 1e6, stop = Double.parseDouble(a[10]) / 1e6;
		double bottom = -70 + Integer.parseInt(a[7]) + Integer.parseInt(a[6]);
		int[] s = new int[500];
		for (int i = 0; i < s.length; i++) {
			double level = level(a, start + (stop - start) * i / (s.length - 1));
			s[i] = (int) Math.max(0, Math.min(1023, Math.round((level - bottom) / LEVEL_STEP)));
		}
		byte[] data = new byte[626];
		data[0] = 1;
		for (int g = 0; g < 125; g++) {
			int o = 1 + 5 * g, s0 = s[4 * g], s1 = s[4 * g + 1], s2 = s[4 * g + 2], s3 = s[4 * g + 3];
			data[o] = (byte) (s0 >> 2);
			data[o + 1] = (byte) ((s0 & 3) << 6 | s1 >> 4);
			data[o + 2] = (byte) ((s1 & 0xF) << 4 | s2 >> 6);
			data[o + 3] = (byte) ((s2 & 0x3F) << 2 | s3 >> 8);
			data[o + 4] = (byte) s3;
		}
		return data;
	}

	/** dBmV at mhz: the noise floor with a little noise, raised to each carrier's flat top with 0.5 MHz skirts. */
	private double level(String[] a, double mhz) {
		double floor = Double.parseDouble(a[11]);
		double level = floor + random.nextGaussian() * 0.8;
		for (String c : a[13].split(",")) {
			if (c.isEmpty()) continue;
			String[] v = c.split(":");
			double edge = Math.abs(mhz - Double.parseDouble(v[0])) - Double.parseDouble(v[1]) / 2;
			double top = Double.parseDouble(v[2]) + random.nextGaussian() * 0.3;
			if (edge <= 0) level = Math.max(level, top);
			else if (edge < 0.5) level = Math.max(level, top - (top - floor) * edge / 0.5);
		}
		return level;
	}

	public static void main(String[] args) throws Exception {
		RealWorxStandIn standIn = new RealWorxStandIn(new File(args.length > 2 ? args[2] : "stubs/standin/realworx-data.txt"));
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		standIn.start(httpPort, Integer.parseInt(args.length > 1 ? args[1] : standIn.values.get("realview_port")));
		System.out.println("RealWORX stand-in: server URL http://127.0.0.1" + (httpPort == 80 ? "" : ":" + httpPort)
				+ ", realview port " + standIn.realviewPort() + ". Commands: busy ID, free ID, received, quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 2 && (words[0].equals("busy") || words[0].equals("free"))) {
				standIn.setBusy(words[1], words[0].equals("busy"));
				System.out.println("analyzer " + words[1] + " " + words[0]);
			} else if (words[0].equals("received")) {
				for (String r : standIn.received()) System.out.println(r);
			} else if (!words[0].isEmpty()) {
				System.out.println("commands: busy ID, free ID, received, quit");
			}
		}
		if (line == null) Thread.currentThread().join(); // no console: serve until killed
		standIn.stop();
	}
}
