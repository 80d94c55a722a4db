/*
 * Stand-in for the agent's gateway, a sign-in service: for local runs and tests only, not a real
 * gateway. It answers GET <env>/v1.0/security/auth with "Authorized" when the "auth" parameter is
 * the token it was started with, and "Unauthorized" to anything else.
 *
 * Start: java stubs/AuthGateway.java PORT TOKEN
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class AuthGateway {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String token = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean authorized = false;
			for (String parameter : null == query ? new String[0] : query.split("&")) {
				authorized |= parameter.startsWith("auth=")
						&& token.equals(URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8));
			}
			authorized &= exchange.getRequestURI().getPath().endsWith("/v1.0/security/auth");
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
