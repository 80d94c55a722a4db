/*
 * Starts one agent per JVM and gives the tests helpers to call it over HTTPS. start() builds a
 * temporary home with a conf folder and a service properties file named after a free port,
 * launches the gateway as a separate java process, runs AgentApplication.main in this JVM, and
 * only then builds the client. The static fields are set by start and read by tests and by
 * trustStore, so start must run before any other helper. send, call and get add the token as an
 * auth query parameter.
 */
package com.melletra.connectonce.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melletra.connectonce.agent.main.AgentApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One agent for all tests, started as the README starts it: AgentApplication.main on a service
 * file of a temporary install folder (a copy of sample-install), HTTPS, behind the gateway
 * stand-in, with the service manager stand-in first on the PATH (pom.xml).
 */
public final class TestAgent {

	/**
	 * Passed to the gateway as prod's token and sent by call on every authorised request.
	 */
	static final String TOKEN = "test-token";
	/** A token of the gateway's qa environment, which the agent's settings do not take. */
	static final String QA_TOKEN = "qa-token";
	/**
	 * Set by start and shared by every test; they stay null or 0 until start runs.
	 */
	static Path home;
	static Path conf;
	static Path newJar;
	static int port;
	static String service;
	/**
	 * Doubles as the started flag; because it is assigned last, a start that throws midway leaves
	 * it null, so the next call begins again with a new home, port and gateway process.
	 */
	private static HttpClient client;

	private TestAgent() {
	}

	static synchronized void start() throws Exception {
		if (null != client) {
			return;
		}
		home = Files.createTempDirectory("agent-home");
		conf = Files.createDirectory(home.resolve("conf"));
		// The source paths are relative, so tests must run with the project root as working
		// directory.
		for (String file : new String[] { "agent.properties", "agent.crt", "agent.p12", "autoupdate.sh" }) {
			Files.copy(Paths.get("sample-install", file), conf.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
		}
		port = freePort();
		// For example, port 54321 gives connectonce_54321_prod, and the settings file
		// connectonce_54321_prod.properties.
		service = "connectonce_" + port + "_prod";
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive for the life of the JVM, even
		// when all connections close.
		Files.writeString(conf.resolve(service + ".properties"), String.join("\n", "server.port=" + port,
				"server.ssl.key-store=file:${Base_Directory}/agent.p12", "server.ssl.key-store-password=changeit",
				"System.Jdbc.Driver=org.h2.Driver", "System.Jdbc.Url=jdbc:h2:mem:agent;DB_CLOSE_DELAY=-1",
				"System.Jdbc.Username=sa", "System.Jdbc.Password="));
		newJar = Files.writeString(home.resolve("new-agent.jar"), "the new agent");
		// This must follow the copies, because trustStore(true) reads conf/agent.crt and writes
		// under home; the JVM-wide default then trusts the agent's certificate.
		System.setProperty("javax.net.ssl.trustStore", trustStore(true).toString());

		int gatewayPort = freePort();
		// Runs the single-file source with the current JDK's java; prod's token comes first, and
		// the qa token follows as an ENV=TOKEN pair.
		Process gateway = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AuthGateway.java", String.valueOf(gatewayPort), TOKEN, "qa=" + QA_TOKEN).inheritIO().start();
		// Nothing else stops the gateway process, so it is killed when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
		waitForPort(gatewayPort);

		// In Spring Boot, later config locations override earlier ones, so the service file wins
		// over the classpath defaults.
		AgentApplication.main(new String[] {
				"--spring.config.location=classpath:/," + conf.resolve(service + ".properties"),
				"--agent.gateway.url=http://localhost:" + gatewayPort + "/",
				"--agent.download.url=" + newJar.toUri() });

		// This client trusts only the entries of agent.p12, not the JDK's cacerts.
		KeyStore agentStore = KeyStore.getInstance(conf.resolve("agent.p12").toFile(), "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(agentStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(ssl).build();
	}

	/** A copy of the JDK's trust store, with or without the agent's certificate. */
	static Path trustStore(boolean withAgentCertificate) throws Exception {
		// Each call makes a new file under home.
		Path copy = Files.createTempFile(home, "truststore", "");
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), copy,
				StandardCopyOption.REPLACE_EXISTING);
		if (withAgentCertificate) {
			KeyStore keyStore = KeyStore.getInstance(copy.toFile(), "changeit".toCharArray());
			try (InputStream crt = new FileInputStream(conf.resolve("agent.crt").toFile())) {
				keyStore.setCertificateEntry("agent", CertificateFactory.getInstance("X.509").generateCertificate(crt));
			}
			try (var out = Files.newOutputStream(copy)) {
				keyStore.store(out, "changeit".toCharArray());
			}
		}
		return copy;
	}

	/** The response to a call on the agent, with the gateway token when auth is given. */
	static HttpResponse<String> send(String method, String path, String auth, String json) throws Exception {
		// For example, "/x?a=1" with auth "t" gives "/x?a=1&auth=t", and "/x" gives "/x?auth=t";
		// the token is not URL-encoded.
		String separator = path.contains("?") ? "&" : "?";
		HttpRequest request = HttpRequest
				.newBuilder(URI.create("https://localhost:" + port + path + (null == auth ? "" : separator + "auth=" + auth)))
				.header("Content-Type", "application/json")
				.method(method, null == json ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build();
		// Any status comes back as it is; callers check it themselves.
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** The JSON answer of an authorised call. */
	static JsonNode call(String method, String path, String json) throws Exception {
		// The body is parsed whatever the status, so a non-JSON error body makes readTree throw.
		return new ObjectMapper().readTree(send(method, path, TOKEN, json).body());
	}

	static JsonNode get(String path) throws Exception {
		return call("GET", path, null);
	}

	/** What the service manager stand-in was told, emptied for the next look. */
	static String serviceManagerLog() throws Exception {
		Thread.sleep(1000); // the agent does not wait for its last command
		// SERVICE_MANAGER_LOG must be set, or new File(null) throws NullPointerException.
		File log = new File(System.getenv("SERVICE_MANAGER_LOG"));
		String text = log.exists() ? Files.readString(log.toPath()) : "";
		// Deleting the log means the next look sees only commands sent after this one.
		Files.deleteIfExists(log.toPath());
		return text;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitForPort(int port) throws Exception {
		// 600 tries, 100 ms apart, give up after about a minute plus connect times.
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}
}
