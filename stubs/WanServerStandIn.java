// Stand-in for the WAN server that keeps a user's device list (there is no such server here).
// It knows one user and password, answers logins ("196610", refusing a wrong password with user
// id -1), hands out a session, and lists the devices it was given at start ("196626").
// Usage: java WanServerStandIn.java <address> <port> <lifetime s> <user> <password> <name:address:port>...
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class WanServerStandIn
{
	static final String ETX = "\r\n\r\n";
	static String m_strUser, m_strPassword;
	static String[] m_Hosts;
	static int m_iSession = 100;

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName(args[0]));
		long lLifetime = Long.parseLong(args[2]) * 1000;
		m_strUser = args[3];
		m_strPassword = args[4];
		m_Hosts = java.util.Arrays.copyOfRange(args, 5, args.length);
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Socket sock = server.accept();
					new Thread(() -> Serve(sock)).start();
				} catch (Exception e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		Thread.sleep(lLifetime);
		System.exit(0);
	}

	static String Decode(String value)
	{
		return value.equals("(NULL)") ? "" : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	static void Serve(Socket sock)
	{
		try (Socket client = sock) {
			InputStream is = client.getInputStream();
			OutputStream os = client.getOutputStream();
			StringBuilder pending = new StringBuilder();
			byte[] buf = new byte[2048];
			int len, iUserID = -1;
			while ((len = is.read(buf)) > 0) {
				pending.append(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
				int pos;
				while ((pos = pending.indexOf(ETX)) >= 0) {
					String[] params = pending.substring(0, pos).trim().split(" ");
					pending.delete(0, pos + ETX.length());
					StringBuilder answer = new StringBuilder();
					if (params[0].equals("196610")) {
						boolean bGood = Decode(params[1]).equals(m_strUser) && Decode(params[2]).equals(m_strPassword);
						iUserID = bGood ? 1 : -1;
						answer.append(String.format("262146 %d %d %s", bGood ? ++m_iSession : 0, iUserID, ETX));
					} else if (params[0].equals("196626") && iUserID >= 0) {
						answer.append(String.format("262162 240 %d %s", m_Hosts.length, ETX));
						for (int i = 0; i < m_Hosts.length; i++) {
							String[] host = m_Hosts[i].split(":");
							answer.append(String.format("262162 %d %d %s %d 0 %s %s %s %s 0 %s", i, i + 1, host[0], iUserID,
									host[1], host[2], host[1], host[2], ETX));
						}
						answer.append(String.format("262162 255 %s", ETX));
					}
					os.write(answer.toString().getBytes(StandardCharsets.US_ASCII));
					os.flush();
				}
			}
		} catch (Exception e) {
		}
	}
}
