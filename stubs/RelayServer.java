// Stand-in for the relay server that the app's TcpIpServerHandlerThread speaks to over TCP.
// It does the real work of the protocol, one line a message:
//   HELLO <number>          registers the connection under that number
//   WHO <n1>,<n2>,...       answered by USERS <number>/<ms>,... for those numbers that are connected;
//   WHO                     the same list again; <ms> is the round trip the server measured, -1 until then
//   SEND <number> <text>    delivers FROM <sender> <text> to that number's connection
//   PING <number>           the server pings that user (PING, answered PONG) and answers PONG <number> <ms>,
//                           or -1 when it can't
// Start: java stubs/RelayServer.java [port]   (port 3479 by default)
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RelayServer
{
	static final Map<String, User> users = new ConcurrentHashMap<String, User>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3479;
		ServerSocket server = new ServerSocket(port);
		System.out.println("Relay listening on port " + port);
		while (true)
			new User(server.accept()).start();
	}

	static class User extends Thread
	{
		Socket socket;
		PrintStream out;
		String number;
		String lastWho = "";
		volatile int pingTime = -1;
		BlockingQueue<Long> pongs = new LinkedBlockingQueue<Long>();

		User(Socket socket) throws IOException {
			this.socket = socket;
			out = new PrintStream(socket.getOutputStream(), true);
		}

		synchronized void send(String line) {
			out.println(line);
		}

		// Measures the round trip to this user, -1 when it does not answer within 5 s.
		// One ping at a time; it waits on its own lock, so send() stays free for the user's other answers.
		int ping() {
			synchronized (pongs) {
				pongs.clear();
				long start = System.nanoTime();
				send("PING");
				try {
					pingTime = pongs.poll(5, TimeUnit.SECONDS) == null ? -1 : (int) ((System.nanoTime() - start) / 1000000);
				} catch (InterruptedException e) {
					pingTime = -1;
				}
				return pingTime;
			}
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					System.out.println((number == null ? "?" : number) + " R: " + line);
					String[] words = line.split(" ", 3);
					if (words[0].equals("HELLO") && words.length >= 2) {
						if (number != null)
							users.remove(number, this);
						number = words[1];
						users.put(number, this);
						new Thread(this::ping).start();
					} else if (words[0].equals("WHO")) {
						if (words.length >= 2)
							lastWho = words[1];
						StringBuilder sb = new StringBuilder();
						for (String n : lastWho.split(",")) {
							User u = users.get(n);
							if (u != null && !n.isEmpty())
								sb.append(sb.length() == 0 ? "" : ",").append(n).append('/').append(u.pingTime);
						}
						send("USERS " + sb);
					} else if (words[0].equals("SEND") && words.length == 3) {
						User u = users.get(words[1]);
						if (u != null)
							u.send("FROM " + number + " " + words[2]);
					} else if (words[0].equals("PING") && words.length >= 2) {
						final String n = words[1];
						new Thread(() -> {
							User u = users.get(n);
							send("PONG " + n + " " + (u == null ? -1 : u.ping()));
						}).start();
					} else if (words[0].equals("PONG") && words.length == 1) {
						pongs.offer(System.nanoTime());
					}
				}
			} catch (IOException e) {
				System.out.println("Connection error: " + e);
			}
			if (number != null)
				users.remove(number, this);
			System.out.println((number == null ? "?" : number) + " left");
		}
	}
}
