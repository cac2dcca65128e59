// Stand-in for the update server that PeerService asks for the newest version offered
// (android/d2d/maxversion.txt) and the oldest version still allowed (android/d2d/minversion.txt).
// The app names a host, not an address: point Java's http.proxyHost and http.proxyPort at this server.
// Start: java stubs/UpdateServer.java <port> <maxversion> <minversion>
// Each version is a number, or a file whose text is served.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
	public static void main(String[] args) throws Exception {
		final String max = version(args[1]), min = version(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			System.out.println("GET " + exchange.getRequestURI());
			byte[] body = (path.endsWith("/maxversion.txt") ? max : path.endsWith("/minversion.txt") ? min : "").getBytes();
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Update server on port " + args[0] + ": maxversion " + max.trim() + ", minversion " + min.trim());
	}

	static String version(String arg) throws Exception {
		return new File(arg).isFile() ? new String(Files.readAllBytes(new File(arg).toPath())) : arg + "\n";
	}
}
