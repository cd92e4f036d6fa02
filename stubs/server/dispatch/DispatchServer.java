/*
 * Stand-in for the taxi dispatch server (a server that commands the cars, not rebuilt). It speaks
 * the app's protocol over a real socket, answers from data.json beside it and from what the app
 * sends, and plays the dispatcher's and drivers' part through send() or its console.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class DispatchServer {
	private final int requestedPort;
	private final JsonObject data;
	private final Set<String> devices = new HashSet<String>();
	private final Set<String> phones = new HashSet<String>();
	/** DTMF codes given to unregistered devices on AUTH, by IMEI. */
	private final Map<String, String> dtmfCodes = new HashMap<String, String>();
	/** Codes sent by the stand-in SMS, by IMEI, with the phone they were sent to. */
	private final Map<String, String[]> smsCodes = new HashMap<String, String[]>();
	private final Random random = new Random();
	private final List<String> received = new ArrayList<String>();
	private volatile String lastSms;
	private volatile boolean verbose;
	private ServerSocket serverSocket;
	/** Every connection so far; send() goes to the newest. */
	private final List<Client> clients = new ArrayList<Client>();
	private volatile Client client;

	public DispatchServer(int port) {
		requestedPort = port;
		data = JsonParser.parseReader(new InputStreamReader(
				DispatchServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("DEVICES"))
			devices.add(e.getAsString());
		for (JsonElement e : data.getAsJsonArray("PHONES"))
			phones.add(e.getAsString());
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("dispatch accept") {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Client c = new Client(serverSocket.accept());
						synchronized (clients) {
							clients.add(c);
						}
						client = c;
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Pushes a command to the connected app in its session. An order state that ends the order
	 * (8, 9, 100) closes it here too.
	 */
	public void send(String json) {
		JsonObject cmd = JsonParser.parseString(json).getAsJsonObject();
		Client c = client;
		if (c == null)
			return;
		if (cmd.get("CMD").getAsInt() == 5) {
			int os = cmd.get("OS").getAsInt();
			if (os == 8 || os == 9 || os == 100)
				c.order = null;
		}
		c.write(cmd);
	}

	/** Every command the app has sent, as JSON text, oldest first (PINGs left out). */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** The text of the last SMS the stand-in sent: "phone: code". */
	public String getLastSms() {
		return lastSms;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Client c : clients)
				c.close();
		}
	}

	public static void main(String[] args) throws IOException {
		DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 11004);
		server.verbose = true;
		server.start();
		System.out.println("Dispatch server on 127.0.0.1:" + server.getPort()
				+ "; type a command as JSON, e.g. {\"CMD\":5,\"OS\":4}");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			try {
				server.send(line);
			} catch (RuntimeException e) {
				System.out.println("Not a command: " + e.getMessage());
			}
		}
		server.stop();
	}

	private void log(String s) {
		if (verbose)
			System.out.println(s);
	}

	private JsonObject company(int id) {
		for (JsonElement e : data.getAsJsonArray("COMPANIES"))
			if (e.getAsJsonObject().get("ID").getAsInt() == id)
				return e.getAsJsonObject();
		return null;
	}

	/** A frame as the app reads it: 0xDD 0xFF, length and session id (little endian), the JSON. */
	public static byte[] frame(int ssid, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		int length = body.length + 10;
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xDD;
		frame[1] = (byte) 0xFF;
		for (int i = 0; i < 4; i++) {
			frame[2 + i] = (byte) (length >> (8 * i));
			frame[6 + i] = (byte) (ssid >> (8 * i));
		}
		System.arraycopy(body, 0, frame, 10, body.length);
		return frame;
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = lat1 - lat2, dLon = (lon1 - lon2) * Math.cos(Math.toRadians(lat1));
		return Math.sqrt(dLat * dLat + dLon * dLon) * 111.2;
	}

	private JsonObject nearestAddress(double lat, double lon) {
		JsonObject best = null;
		for (JsonElement e : data.getAsJsonArray("ADDRESSES")) {
			JsonObject a = e.getAsJsonObject();
			if (best == null || distance(lat, lon, a.get("LAT").getAsDouble(), a.get("LON").getAsDouble())
					< distance(lat, lon, best.get("LAT").getAsDouble(), best.get("LON").getAsDouble()))
				best = a;
		}
		return best;
	}

	private static JsonObject address(JsonObject place) {
		JsonObject addr = new JsonObject();
		addr.addProperty("ACTY", place.get("ACTY").getAsString());
		addr.addProperty("ASTR", place.get("ASTR").getAsString());
		addr.addProperty("AHM", place.get("AHM").getAsString());
		return addr;
	}

	private static JsonObject micro(double lat, double lon) {
		JsonObject p = new JsonObject();
		p.addProperty("LAT", (int) Math.round(lat * 1E6));
		p.addProperty("LON", (int) Math.round(lon * 1E6));
		return p;
	}

	private String code() {
		return String.valueOf(1000 + random.nextInt(9000));
	}

	private static String carImage(String color) throws IOException {
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRoundRect(0, 6, 24, 12, 6, 6);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static class Order {
		double lat, lon;
		double[] car;
	}

	/** One connected app: its session, device and open order. */
	private class Client extends Thread {
		private final Socket socket;
		private final OutputStream out;
		private volatile int ssid = 0;
		private String imei = "";
		volatile Order order;
		private double lat, lon;

		Client(Socket socket) throws IOException {
			super("dispatch client");
			setDaemon(true);
			this.socket = socket;
			out = socket.getOutputStream();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		synchronized void write(JsonObject cmd) {
			try {
				out.write(frame(ssid, cmd.toString()));
				out.flush();
				log("SND " + cmd);
			} catch (IOException e) {
				close();
			}
		}

		private void hello() {
			JsonObject hello = new JsonObject();
			hello.addProperty("CMD", 0);
			write(hello);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				hello();
				byte[] head = new byte[10];
				while (true) {
					in.readFully(head);
					int length = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
					byte[] body = new byte[length - 10];
					in.readFully(body);
					if (body.length == 0)
						continue; // PING
					String text = new String(body, StandardCharsets.UTF_8);
					log("RCV " + text);
					synchronized (received) {
						received.add(text);
					}
					handle(JsonParser.parseString(text).getAsJsonObject());
				}
			} catch (IOException | RuntimeException e) {
				close();
			}
		}

		private void handle(JsonObject r) throws IOException {
			JsonObject reply = new JsonObject();
			reply.addProperty("CMD", r.get("CMD").getAsInt());
			switch (r.get("CMD").getAsInt()) {
				case 1:
					auth(r, reply);
					return;
				case 2:
					track(r, reply);
					break;
				case 3:
				case 4:
					order(r, reply);
					return;
				case 6:
					if (order == null || order.car == null)
						return;
					order.car[0] += (order.lat - order.car[0]) / 2;
					order.car[1] += (order.lon - order.car[1]) / 2;
					JsonArray pos = new JsonArray();
					pos.add(micro(order.car[0], order.car[1]));
					reply.add("POS", pos);
					break;
				case 7:
					JsonObject p = r.getAsJsonArray("POS").get(0).getAsJsonObject();
					lat = p.get("LAT").getAsDouble();
					lon = p.get("LON").getAsDouble();
					return;
				case 9:
					reply.addProperty("IS_TEL", dtmfCodes.containsKey(imei));
					write(reply);
					if (dtmfCodes.containsKey(imei))
						registered();
					return;
				case 10:
					if (order == null)
						return;
					order = null;
					reply.addProperty("CMD", 5);
					reply.addProperty("OS", 9);
					break;
				case 11:
					int id = r.get("COMPANY_ID").getAsInt();
					JsonObject elements = new JsonObject();
					elements.addProperty("android_comp_car", carImage(company(id).get("COLOR").getAsString()));
					reply.addProperty("COMPANY_ID", id);
					reply.add("ELEMENTS", elements);
					break;
				case 14:
					registerByCode(r.get("TEL").getAsString(), reply);
					return;
				case 15:
					String[] sent = smsCodes.get(imei);
					boolean right = sent != null && sent[1].equals(r.get("DTMF").getAsString());
					reply.addProperty("ERROR", right ? 0 : 3);
					write(reply);
					if (right) {
						phones.add(sent[0]);
						registered();
					}
					return;
				default:
					return;
			}
			write(reply);
		}

		/** The device is registered now: a new HELLO makes the app sign in. */
		private void registered() {
			devices.add(imei);
			hello();
		}

		private void auth(JsonObject r, JsonObject reply) {
			ssid = 0;
			order = null;
			imei = r.has("IMEI") ? r.get("IMEI").getAsString() : "";
			Set<String> versions = new HashSet<String>();
			for (JsonElement e : data.getAsJsonArray("PVER"))
				versions.add(e.getAsString());
			if (!r.has("PVER") || !versions.contains(r.get("PVER").getAsString())) {
				reply.addProperty("AEC", 2);
				reply.addProperty("AEC_FAIL_CODE", 3);
			} else if (imei.isEmpty()) {
				reply.addProperty("AEC", 2);
				reply.addProperty("AEC_FAIL_CODE", 1);
			} else if (!devices.contains(imei)) {
				if (!dtmfCodes.containsKey(imei))
					dtmfCodes.put(imei, code());
				reply.addProperty("AEC", 1);
				reply.addProperty("DTMF", dtmfCodes.get(imei));
			} else {
				int session = 1 + random.nextInt(Integer.MAX_VALUE - 1);
				String cver = data.get("CVER").getAsString();
				reply.addProperty("AEC", 0);
				reply.addProperty("SSID", session);
				reply.add("MCC", r.get("MCC"));
				reply.addProperty("CVER", cver);
				JsonArray unavailable = new JsonArray();
				JsonArray cmps = new JsonArray();
				for (JsonElement e : data.getAsJsonArray("COMPANIES")) {
					JsonObject c = e.getAsJsonObject().deepCopy();
					c.remove("COLOR");
					c.remove("CARS");
					cmps.add(c);
					if (!c.get("AVAILABLE").getAsBoolean())
						unavailable.add(c.get("ID"));
				}
				if (!cver.equals(r.has("CVER") ? r.get("CVER").getAsString() : null))
					reply.add("CMPS", cmps);
				write(reply);
				ssid = session;
				JsonObject availability = new JsonObject();
				availability.addProperty("CMD", 12);
				availability.addProperty("AVAILABLE", false);
				availability.add("CMP_IDS", unavailable);
				write(availability);
				return;
			}
			write(reply);
		}

		private void track(JsonObject r, JsonObject reply) {
			JsonObject p = r.getAsJsonArray("POS").get(0).getAsJsonObject();
			double lat = p.get("LAT").getAsDouble(), lon = p.get("LON").getAsDouble();
			JsonObject place = nearestAddress(lat, lon);
			if (distance(lat, lon, place.get("LAT").getAsDouble(), place.get("LON").getAsDouble()) <= 2) {
				JsonArray addr = new JsonArray(); // no known address farther away
				addr.add(address(place));
				reply.add("ADDR", addr);
			}
			JsonArray trck = new JsonArray();
			if (r.has("IDS")) {
				for (JsonElement e : r.getAsJsonArray("IDS")) {
					int id = e.getAsJsonObject().get("ID").getAsInt();
					JsonObject cars = new JsonObject();
					JsonArray pos = new JsonArray();
					JsonObject c = company(id);
					if (c != null)
						for (JsonElement car : c.getAsJsonArray("CARS"))
							pos.add(micro(car.getAsJsonObject().get("LAT").getAsDouble(),
									car.getAsJsonObject().get("LON").getAsDouble()));
					cars.addProperty("ID", id);
					cars.add("POS", pos);
					trck.add(cars);
				}
			}
			reply.add("TRCK", trck);
		}

		private void order(JsonObject r, JsonObject reply) {
			boolean postponed = r.get("CMD").getAsInt() == 4;
			int id = r.get("ID").getAsInt();
			JsonObject c = company(id);
			reply.addProperty("CMD", 3);
			if (order != null) {
				reply.addProperty("MOEC", 200);
				write(reply);
				return;
			}
			if (c == null || !c.get("AVAILABLE").getAsBoolean()) {
				reply.addProperty("MOEC", 666);
				reply.addProperty("ID", id);
				write(reply);
				return;
			}
			if (postponed) {
				try {
					Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.get("DT").getAsString());
					if (!dt.after(new Date())) {
						reply.addProperty("MOEC", 201);
						write(reply);
						return;
					}
				} catch (ParseException e) {
					reply.addProperty("MOEC", 201);
					write(reply);
					return;
				}
			}
			Order o = new Order();
			JsonObject p = r.getAsJsonArray("POS").get(0).getAsJsonObject();
			o.lat = p.get("LAT").getAsDouble();
			o.lon = p.get("LON").getAsDouble();
			JsonArray addr = new JsonArray();
			addr.add(r.has("ADDR") ? r.getAsJsonArray("ADDR").get(0) : address(nearestAddress(o.lat, o.lon)));
			String notes = r.has("NOTES") ? r.get("NOTES").getAsString() : "";
			order = o;
			reply.addProperty("ID", id);
			reply.add("ADDR", addr);
			reply.addProperty("NOTES", notes);
			if (postponed) {
				reply.addProperty("CMD", 4);
				reply.add("DT", r.get("DT"));
				write(reply);
				return;
			}
			reply.addProperty("MOEC", 0);
			write(reply);
			JsonObject nearest = null;
			for (JsonElement e : c.getAsJsonArray("CARS")) {
				JsonObject car = e.getAsJsonObject();
				if (nearest == null || distance(o.lat, o.lon, car.get("LAT").getAsDouble(), car.get("LON").getAsDouble())
						< distance(o.lat, o.lon, nearest.get("LAT").getAsDouble(), nearest.get("LON").getAsDouble()))
					nearest = car;
			}
			if (nearest == null)
				return;
			o.car = new double[] {nearest.get("LAT").getAsDouble(), nearest.get("LON").getAsDouble()};
			JsonObject assigned = new JsonObject();
			assigned.addProperty("CMD", 3);
			assigned.addProperty("MOEC", 1);
			assigned.addProperty("ID", id);
			assigned.add("CAR", nearest.get("CAR"));
			write(assigned);
			JsonObject state = new JsonObject();
			state.addProperty("CMD", 5);
			state.addProperty("OS", 3);
			// At 30 km/h, and at least a minute.
			state.addProperty("TTW", Math.max(60, (int) (distance(o.lat, o.lon, o.car[0], o.car[1]) / 30 * 3600)));
			write(state);
		}

		private void registerByCode(String tel, JsonObject reply) {
			if (!tel.matches("\\+?[0-9]{7,15}")) {
				reply.addProperty("ERROR", 2);
				write(reply);
			} else if (phones.contains(tel)) {
				reply.addProperty("ERROR", 1);
				write(reply);
				registered();
			} else {
				String code = code();
				smsCodes.put(imei, new String[] {tel, code});
				lastSms = tel + ": " + code;
				System.out.println("SMS to " + lastSms);
				reply.addProperty("ERROR", 0);
				write(reply);
			}
		}
	}
}
