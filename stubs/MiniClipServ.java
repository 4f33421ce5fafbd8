/*
 * Stand-in for the MiniClipServ servlet of the server at www.clipstream.example:20009, which can't be had here.
 * It does the servlet's registration work for RegisterThread: type=register with the tie header in the query and
 * usr, pwd, ph, em and the device profile in the urlencoded body. Registrations are kept in memory.
 * Run: java stubs/MiniClipServ.java [port] (127.0.0.1, port 20009 unless told otherwise); the emulator reaches it
 * through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so the request line carries the full URL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class MiniClipServ {
	record Registration(String password, String phone, String email, String[] header, Map<String, String> profile) {}

	static final Map<String, Registration> registrations = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 20009);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servlet/MiniClipServ", MiniClipServ::handle);
		server.start();
		System.out.println("MiniClipServ stand-in on 127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		String reply = "register".equals(query.get("type")) ? register(query, form) : "!Unknown request type.";
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static synchronized String register(Map<String, String> query, Map<String, String> form) {
		String usr = form.remove("usr"), pwd = form.remove("pwd");
		if (usr == null || usr.isEmpty() || pwd == null || pwd.isEmpty()) return "!Username and password are required.";
		if (registrations.containsKey(usr)) return "!The username " + usr + " is already registered.";
		String[] header;
		try {
			// The protocol's own encoding: base64 with '=' sent as '_'; a '+' of it reads as a space once decoded
			String tie = query.getOrDefault("tie", "").replace(' ', '+').replace('_', '=');
			header = new String(Base64.getDecoder().decode(tie), StandardCharsets.UTF_8).split("\u001e", -1);
		} catch (IllegalArgumentException e) {
			return "!The tie header is not valid.";
		}
		Registration registration = new Registration(pwd, form.remove("ph"), form.remove("em"), header, form);
		registrations.put(usr, registration);
		System.out.println("registered " + usr + ": platform " + header[0] + ", locale " + (header.length > 1 ? header[1] : "")
				+ ", " + form.size() + " profile entries");
		return "Registered " + usr + ".";
	}

	static Map<String, String> parse(String encoded) {
		Map<String, String> values = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) return values;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}
}
