/*
 * Stand-in for the agent's gateway, a sign-in service: for local runs and tests only, not a real
 * gateway. It answers GET <env>/v1.0/security/auth with "Authorized" when the "auth" parameter is
 * the token it was started with for that environment, and "Unauthorized" to anything else.
 *
 * Start: java stubs/AuthGateway.java PORT TOKEN [ENV=TOKEN ...]  (the first TOKEN is prod's)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AuthGateway {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Map<String, String> tokens = new HashMap<>(Map.of("prod", args[1]));
		for (int i = 2; i < args.length; i++) {
			tokens.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String path = exchange.getRequestURI().getPath();
			String env = path.substring(1, Math.max(1, path.indexOf("/v1.0/security/auth")));
			boolean authorized = false;
			for (String parameter : null == query ? new String[0] : query.split("&")) {
				authorized |= parameter.startsWith("auth=")
						&& URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8).equals(tokens.get(env));
			}
			authorized &= path.endsWith("/v1.0/security/auth");
			byte[] body = (authorized ? "Authorized" : "Unauthorized").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Gateway stand-in listening on http://localhost:" + port + "/");
	}
}
