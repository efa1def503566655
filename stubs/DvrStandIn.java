// Stand-in for the DVR devices on the LAN (there is no recorder here). One program plays several
// devices: it answers the UDP device search, speaks the command protocol on each device's TCP port
// (version, login, heartbeat, camera list, start/stop live, PTZ) and streams the started channel:
// JPEG frames in the channel's own colour (announced as MJPEG) and 16-bit PCM audio.
// A control port takes one line: "events" lists what the devices were sent, "drop <port>" closes
// that device's connections.
// Usage: java DvrStandIn.java <address> <control port> <lifetime s> <name:port:channel=rrggbb,...[:refuse]>...
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class DvrStandIn
{
	static final String ETX = "\r\n\r\n";
	static final String STREAMETX = "$ETX\r\n\r\n";
	static final int WIDTH = 320, HEIGHT = 240;
	static final List<String> m_Events = new CopyOnWriteArrayList<String>();
	static String m_strAddress;

	static class Device
	{
		String m_strName;
		int m_iPort;
		boolean m_bRefuse;
		List<String> m_Channels = new ArrayList<String>();
		List<Color> m_Colors = new ArrayList<Color>();
		List<Socket> m_Sockets = new CopyOnWriteArrayList<Socket>();
		volatile OutputStream m_Stream = null;
		volatile int m_iLiveChannel = -1;
	}

	static final List<Device> m_Devices = new ArrayList<Device>();

	public static void main(String[] args) throws Exception
	{
		m_strAddress = args[0];
		int iControlPort = Integer.parseInt(args[1]);
		long lLifetime = Long.parseLong(args[2]) * 1000;
		for (int i = 3; i < args.length; i++) {
			String[] parts = args[i].split(":");
			Device device = new Device();
			device.m_strName = parts[0];
			device.m_iPort = Integer.parseInt(parts[1]);
			for (String channel : parts[2].split(",")) {
				device.m_Channels.add(channel.split("=")[0]);
				device.m_Colors.add(new Color(Integer.parseInt(channel.split("=")[1], 16)));
			}
			device.m_bRefuse = parts.length > 3 && parts[3].equals("refuse");
			m_Devices.add(device);
			ServerSocket server = new ServerSocket(device.m_iPort, 50, InetAddress.getByName(m_strAddress));
			Start(() -> Accept(server, device));
		}
		DatagramSocket search = new DatagramSocket(8999);
		Start(() -> Search(search));
		ServerSocket control = new ServerSocket(iControlPort, 50, InetAddress.getByName(m_strAddress));
		Start(() -> Control(control));
		Thread.sleep(lLifetime);
		System.exit(0);
	}

	interface Job { void Run() throws Exception; }

	static void Start(Job job)
	{
		Thread thread = new Thread(() -> {
			try {
				job.Run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	// "65587 0" on port 8999: one reply per device to the sender's port 8998
	static void Search(DatagramSocket sock) throws Exception
	{
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			sock.receive(packet);
			String msg = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
			if (!msg.startsWith("65587 "))
				continue;
			m_Events.add("search");
			for (int i = 0; i < m_Devices.size(); i++) {
				Device device = m_Devices.get(i);
				byte[] reply = String.format("%d %d %d %d %s %s %d %d %s", 131123, i, 0, 1,
						device.m_strName.replace(' ', '\b'), m_strAddress, 0, device.m_iPort, ETX).getBytes(StandardCharsets.US_ASCII);
				sock.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 8998));
			}
		}
	}

	static void Accept(ServerSocket server, Device device) throws Exception
	{
		while (true) {
			Socket sock = server.accept();
			device.m_Sockets.add(sock);
			Start(() -> Serve(sock, device));
		}
	}

	static void Serve(Socket sock, Device device) throws Exception
	{
		InputStream is = sock.getInputStream();
		OutputStream os = sock.getOutputStream();
		StringBuilder pending = new StringBuilder();
		byte[] buf = new byte[2048];
		int len;
		try {
			while ((len = is.read(buf)) > 0) {
				pending.append(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
				int pos;
				while ((pos = pending.indexOf(ETX)) >= 0) {
					String msg = pending.substring(0, pos).trim();
					pending.delete(0, pos + ETX.length());
					Command(device, os, msg.split(" "));
				}
			}
		} finally {
			device.m_Sockets.remove(sock);
			if (device.m_Stream == os)
				device.m_Stream = null;
			sock.close();
		}
	}

	static void Command(Device device, OutputStream os, String[] params) throws IOException
	{
		int type = Integer.parseInt(params[0]);
		int port = device.m_iPort;
		switch (type) {
		case 65537:		// version
			Send(os, "131073 " + 0x04000100);
			break;
		case 65538:		// login: command (0) or stream (1) connection
			if ("0".equals(params[2])) {
				String user = params[3].equals("(NULL)") ? "" : new String(Base64.getDecoder().decode(params[3]));
				boolean bGood = !device.m_bRefuse && user.equals("admin") && params[4].equals("(NULL)");
				m_Events.add("login " + port + " " + (bGood ? "ok" : "refused"));
				Send(os, "131074 " + (bGood ? port : 0) + " 0 " + (bGood ? 1 : -1) + " 255");
			} else {
				device.m_Stream = os;
				m_Events.add("stream " + port);
				SendPacket(os, 0x02, 0, new byte[0], ("131074 " + params[1] + " 1 1 255 " + ETX).getBytes());
			}
			break;
		case 65539:		// heartbeat
			m_Events.add("heartbeat " + port);
			Send(os, "131075 1");
			break;
		case 65541:		// camera list
			Send(os, "131077 240 " + device.m_Channels.size());
			// each entry: list index, channel, name (as the host list of the WAN server)
			for (int i = 0; i < device.m_Channels.size(); i++)
				Send(os, "131077 " + i + " " + i + " " + device.m_Channels.get(i));
			Send(os, "131077 255");
			break;
		case 65542:		// start live
			m_Events.add("start " + port + " " + params[1]);
			int channel = Integer.parseInt(params[1]);
			device.m_iLiveChannel = channel;
			Start(() -> Stream(device, channel));
			break;
		case 65543:		// stop live
			m_Events.add("stop " + port + " " + params[1]);
			device.m_iLiveChannel = -1;
			break;
		case 65544:		// PTZ: channel, command, x, y
			m_Events.add("ptz " + port + " " + params[1] + " " + params[2] + " " + params[3] + " " + params[4]);
			break;
		default:
			break;
		}
	}

	static synchronized void Send(OutputStream os, String msg) throws IOException
	{
		os.write((msg + " " + ETX).getBytes(StandardCharsets.US_ASCII));
		os.flush();
	}

	// Stream packet: 16-byte header, extra (the format), data, STREAMETX
	static void SendPacket(OutputStream os, int flags, int channel, byte[] extra, byte[] data) throws IOException
	{
		ByteBuffer packet = ByteBuffer.allocate(16 + extra.length + data.length + STREAMETX.length()).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte)0xFE).put((byte)flags).putShort((short)0).putInt(channel).putInt(extra.length).putInt(data.length);
		packet.put(extra).put(data).put(STREAMETX.getBytes(StandardCharsets.US_ASCII));
		synchronized (DvrStandIn.class) {
			os.write(packet.array());
			os.flush();
		}
	}

	static void Stream(Device device, int channel) throws Exception
	{
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(device.m_Colors.get(channel));
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// TVIDEO_FORMAT: width, height, frame rate, codec (NZ_SDK_CODEC_ID_MJPEG)
		byte[] video = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(WIDTH).putInt(HEIGHT).putInt(5).putInt(14).array();
		// TAUDIO_FORMAT: channels, samples per second, bits per sample, codec (NZ_SDK_CODEC_ID_PCM)
		byte[] audio = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(8000).putInt(16).putInt(1000).array();
		ByteBuffer pcm = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 800; i++)
			pcm.putShort((short)(8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		while (device.m_iLiveChannel == channel) {
			OutputStream os = device.m_Stream;
			if (os != null) {
				try {
					SendPacket(os, 0x05, channel, video, jpeg.toByteArray());
					SendPacket(os, 0x00, channel, audio, pcm.array());
				} catch (IOException e) {
					device.m_Stream = null;
				}
			}
			Thread.sleep(200);
		}
	}

	static void Control(ServerSocket server) throws Exception
	{
		while (true) {
			try (Socket sock = server.accept()) {
				String[] request = new String(sock.getInputStream().readNBytes(64), StandardCharsets.US_ASCII).trim().split(" ");
				StringBuilder answer = new StringBuilder();
				if (request[0].equals("events")) {
					for (String event : m_Events)
						answer.append(event).append('\n');
				} else if (request[0].equals("drop")) {
					for (Device device : m_Devices) {
						if (device.m_iPort == Integer.parseInt(request[1])) {
							for (Socket client : device.m_Sockets)
								client.close();
						}
					}
					answer.append("dropped\n");
				}
				sock.getOutputStream().write(answer.toString().getBytes(StandardCharsets.US_ASCII));
			}
		}
	}
}
