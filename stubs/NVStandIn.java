/*
 * Stand-in for the network video recorder / IP camera and for the relay server that NVPlayer
 * talks to: not the real device or relay, only what the app's own code sends and reads
 * (../shared/protocol.md). Both stream the H.264 clip kept beside this file (stubs/clip.h264,
 * 352x288 at 15 frames a second) with a computed 8 kHz tone. Runs with no build:
 *
 *   java stubs/NVStandIn.java device USER PASSWORD CLIP
 *       UDP search on 10003, login and stream on TCP 8800, six channels
 *   java stubs/NVStandIn.java relay USER PASSWORD CLIP NAME=IP,PORT,LANIP,SAMELAN ...
 *       relay login and relay stream on 127.0.0.1:8800, for the devices it is given
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NVStandIn {
	static final int PORT = 8800, CHANNELS = 6, RIGHTS = 58, WIDTH = 352, HEIGHT = 288, FRAME_RATE = 15;
	static final int PAYLOAD = 404, PACKET = 412;
	static String user, password;
	static final List<byte[]> units = new ArrayList<>();
	static final List<Boolean> idr = new ArrayList<>();
	static final Map<String, String[]> devices = new HashMap<>();

	public static void main(String[] args) throws Exception {
		user = args[1];
		password = args[2];
		splitClip(Files.readAllBytes(Paths.get(args[3])));
		boolean relay = args[0].equals("relay");
		for (int i = 4; i < args.length; i++) {
			String[] entry = args[i].split("=", 2);
			devices.put(entry[0], entry[1].split(","));
		}
		if (!relay) {
			new Thread(NVStandIn::answerSearch).start();
		}
		ServerSocket server = new ServerSocket(PORT, 50, relay ? InetAddress.getLoopbackAddress() : null);
		System.out.println(args[0] + " ready: " + units.size() + " frames");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, relay)).start();
		}
	}

	/** Annex-B access units: the NAL units up to and including each slice. */
	static void splitClip(byte[] clip) {
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 3 <= clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
				starts.add(i > 0 && clip[i - 1] == 0 ? i - 1 : i);
				i += 2;
			}
		}
		int unitStart = 0;
		boolean key = false;
		for (int n = 0; n < starts.size(); n++) {
			int start = starts.get(n);
			int type = clip[start + (clip[start + 2] == 1 ? 3 : 4)] & 0x1f;
			key |= type == 5;
			if (type == 1 || type == 5) {
				int end = n + 1 < starts.size() ? starts.get(n + 1) : clip.length;
				byte[] unit = new byte[end - unitStart];
				System.arraycopy(clip, unitStart, unit, 0, unit.length);
				units.add(unit);
				idr.add(key);
				unitStart = end;
				key = false;
			}
		}
	}

	static void answerSearch() {
		try (DatagramSocket socket = new DatagramSocket(10003)) {
			byte[] buffer = new byte[512];
			while (true) {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				socket.receive(query);
				String text = new String(buffer, 0, query.getLength(), StandardCharsets.US_ASCII);
				if (!text.startsWith("NVDEVQUERY")) {
					continue;
				}
				InetAddress own;
				try (DatagramSocket probe = new DatagramSocket()) {
					probe.connect(query.getAddress(), 10004);
					own = probe.getLocalAddress();
				}
				StringBuilder mac = new StringBuilder();
				for (byte b : NetworkInterface.getByInetAddress(own).getHardwareAddress()) {
					mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
				}
				String reply = "NVDEVRESULT^100^" + mac + "^" + own.getHostAddress() + "^255.255.255.0^"
						+ query.getAddress().getHostAddress() + "^NVDEV^1.0^" + CHANNELS + "^" + PORT + "^0^1\0";
				// the app opens its reply port only once its query is sent
				Thread.sleep(200);
				byte[] data = reply.getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(data, data.length, query.getAddress(), 10004));
				System.out.println("search from " + query.getAddress().getHostAddress());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void serve(Socket socket, boolean relay) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] request = new byte[520];
			in.readFully(request, 0, 4);
			int command = getInt(request, 0);
			System.out.println("command " + command + " from " + s.getInetAddress().getHostAddress());
			if (!relay && command == 167) {
				in.readFully(request, 4, 516);
				byte[] reply = new byte[520];
				putInt(reply, 0, 168);
				putInt(reply, 8, verify(text(request, 8, 50), text(request, 58, 50)));
				out.write(reply);
				// until the app closes this socket, once it has read the answer
				while (in.read(request) >= 0) {
				}
			} else if (!relay && command == 0x1001) {
				in.readFully(request, 4, 252);
				int channel = getInt(request, 4);
				boolean ok = channel >= 0 && channel < CHANNELS
						&& verify(text(request, 9, 32), text(request, 41, 32)) > 1;
				byte[] reply = new byte[256];
				putInt(reply, 0, ok ? 0x1001 : 0x1002);
				putInt(reply, 4, channel);
				putInt(reply, 8, WIDTH);
				putInt(reply, 12, HEIGHT);
				out.write(reply);
				if (ok) {
					in.readFully(request, 0, 256);
					if (getInt(request, 0) == 0x2001) {
						stream(out);
					}
				}
			} else if (relay && command == 1001) {
				in.readFully(request, 4, 516);
				String[] device = devices.get(text(request, 8, 50));
				byte[] reply = new byte[520];
				putInt(reply, 0, 169);
				putInt(reply, 4, device == null ? 1002 : 1001);
				if (device != null) {
					putInt(reply, 8, verify(text(request, 62, 50), text(request, 112, 50)));
					reply[12] = (byte) Integer.parseInt(device[3]);
					putText(reply, 13, device[0]);
					putInt(reply, 45, Integer.parseInt(device[1]));
					putText(reply, 49, device[2]);
				}
				out.write(reply);
			} else if (relay && command == 0x3EA) {
				in.readFully(request, 4, 516);
				int channel = getInt(request, 162);
				boolean ok = devices.containsKey(text(request, 8, 50)) && channel >= 0 && channel < CHANNELS
						&& verify(text(request, 62, 50), text(request, 112, 50)) > 1;
				byte[] reply = new byte[520];
				putInt(reply, 0, ok ? 0x7D2 : 0x7D3);
				putInt(reply, 4, 100);
				out.write(reply);
				if (ok) {
					in.readFully(request, 0, 256);
					if (getInt(request, 0) == 0x3EB) {
						byte[] size = new byte[PACKET];
						size[0] = 0x1F;
						putInt(size, 1, WIDTH);
						putInt(size, 5, HEIGHT);
						out.write(size);
						stream(out);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("peer gone: " + e.getMessage());
		}
	}

	/** 0 no such user, 1 wrong password, else channels * 100 + rights. */
	static int verify(String name, String pass) {
		if (!name.equals(user)) {
			return 0;
		}
		return pass.equals(password) ? CHANNELS * 100 + RIGHTS : 1;
	}

	/** Loops the clip from its first I frame, each video frame followed by its stretch of tone. */
	static void stream(OutputStream out) throws IOException {
		long start = System.currentTimeMillis();
		int samplesPerFrame = 8000 / FRAME_RATE;
		long sample = 0;
		for (int n = 0; ; n++) {
			int unit = n % units.size();
			sendFrame(out, n, idr.get(unit) ? 0 : 1, units.get(unit));
			byte[] pcm = new byte[samplesPerFrame * 2];
			for (int i = 0; i < samplesPerFrame; i++, sample++) {
				short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
				pcm[2 * i] = (byte) value;
				pcm[2 * i + 1] = (byte) (value >> 8);
			}
			sendFrame(out, n, 21, pcm);
			long wait = start + (n + 1) * 1000L / FRAME_RATE - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	static void sendFrame(OutputStream out, int id, int type, byte[] data) throws IOException {
		byte[] frame = new byte[12 + data.length];
		putInt(frame, 0, id);
		putInt(frame, 4, FRAME_RATE);
		putInt(frame, 8, type);
		System.arraycopy(data, 0, frame, 12, data.length);
		int count = (frame.length + PAYLOAD - 1) / PAYLOAD;
		byte[] packet = new byte[PACKET];
		for (int i = 0; i < count; i++) {
			int size = Math.min(PAYLOAD, frame.length - i * PAYLOAD);
			Arrays.fill(packet, (byte) 0);
			packet[0] = 0x7F;
			packet[1] = (byte) type;
			packet[3] = (byte) i;
			packet[4] = (byte) count;
			packet[5] = (byte) size;
			packet[6] = (byte) (size >> 8);
			System.arraycopy(frame, i * PAYLOAD, packet, 8, size);
			out.write(packet);
		}
		out.flush();
	}

	static int getInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	static String text(byte[] b, int at, int max) {
		int end = at;
		while (end < at + max && b[end] != 0) {
			end++;
		}
		return new String(b, at, end - at, StandardCharsets.US_ASCII);
	}

	static void putText(byte[] b, int at, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, b, at, bytes.length);
	}
}
