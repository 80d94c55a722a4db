/*
 * Drives the port-based control calls over HTTP: reading the test service's settings; starting,
 * restarting and stopping it; and updating the settings of a temporary qa service on port 1. The
 * service manager log records each command, so each test drains it before acting and compares it
 * afterwards. A control service on port 3 checks that stop and update refuse it and touch nothing.
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service behind a port: its settings read and updated, and the service started, restarted and
 * stopped, through the service manager stand-in.
 */
class ServiceControlTest {

	/**
	 * Service name whose file, written in updateSettings, maps port 1 to it.
	 */
	private static final String QA = "connectonce_1_qa";

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	void readSettings() throws Exception {
		JsonNode answer = TestAgent.get("/v1.0/agent/getProperties?port=" + TestAgent.port);
		assertEquals("success", answer.get("status").asText());
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive while the JVM runs, even after its
		// connections close.
		assertEquals("jdbc:h2:mem:agent;DB_CLOSE_DELAY=-1", answer.get("data").get("url").asText());
		assertEquals("sa", answer.get("data").get("username").asText());

		// No service file maps port 2, so the lookup fails.
		assertEquals("failed", TestAgent.get("/v1.0/agent/getProperties?port=2").get("status").asText());
	}

	@Test
	void startRestartAndStop() throws Exception {
		TestAgent.serviceManagerLog();
		// The unit name given to systemctl is the service name with "_SYSTEMCTL" appended.
		String service = TestAgent.service + "_SYSTEMCTL";
		JsonNode started = TestAgent.get("/v1.0/agent/start?port=" + TestAgent.port);
		assertEquals("success", started.get("status").asText());
		assertEquals("Executor Service is started on port " + TestAgent.port, started.get("data").asText());
		assertEquals("success", TestAgent.get("/v1.0/agent/restart?port=" + TestAgent.port).get("status").asText());
		assertEquals("success", TestAgent.get("/v1.0/agent/stop?port=" + TestAgent.port).get("status").asText());
		// Start runs enable then start, restart a single restart, and stop disable then stop, each
		// line ending in a newline.
		assertEquals(String.join("\n", "systemctl enable " + service, "systemctl start " + service,
				"systemctl restart " + service, "systemctl disable " + service, "systemctl stop " + service, ""),
				TestAgent.serviceManagerLog());
	}

	@Test
	void controlServiceIsNotStopped() throws Exception {
		Path control = Files.createFile(TestAgent.conf.resolve("connectonce_3_control.properties"));
		try {
			assertEquals("Can't stop control service", TestAgent.get("/v1.0/agent/stop?port=3").get("status").asText());
			JsonNode answer = TestAgent.call("POST", "/v1.0/agent/updateProperties?port=3",
					"{\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:updated\",\"username\":\"sa\",\"password\":\"\"}");
			assertEquals("failed", answer.get("status").asText());
			assertEquals("Can't stop control service", answer.get("data").asText());
			// The control file stays empty and no command runs, so the refusal comes before any
			// write or service manager call.
			assertEquals("", Files.readString(control));
			assertEquals("", TestAgent.serviceManagerLog());
		} finally {
			Files.delete(control);
		}
	}

	@Test
	void updateSettings() throws Exception {
		Path file = Files.writeString(TestAgent.conf.resolve(QA + ".properties"), "server.port=1\n");
		try {
			TestAgent.serviceManagerLog();
			JsonNode answer = TestAgent.call("POST", "/v1.0/agent/updateProperties?port=1",
					"{\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:updated\",\"username\":\"sa\",\"password\":\"\"}");
			assertEquals("success", answer.get("status").asText());
			assertEquals("jdbc:h2:mem:updated", answer.get("data").get("data").get("url").asText());
			String text = Files.readString(file);
			// Properties storage escapes colons, hence jdbc\:h2 in the file. Since server.port
			// survives, the update merges into the file rather than replacing it.
			assertTrue(text.contains("System.Jdbc.Url=jdbc\\:h2\\:mem\\:updated") && text.contains("server.port=1"), text);
			String log = TestAgent.serviceManagerLog();
			// The service is stopped before its file changes and started again last.
			assertTrue(log.startsWith("systemctl disable " + QA + "_SYSTEMCTL\nsystemctl stop " + QA + "_SYSTEMCTL"), log);
			assertTrue(log.endsWith("systemctl start " + QA + "_SYSTEMCTL\n"), log);

			answer = TestAgent.call("POST", "/v1.0/agent/updateProperties?port=1",
					"{\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:tcp://localhost:1/none\",\"username\":\"sa\",\"password\":\"\"}");
			assertEquals("failed", answer.get("status").asText());
			assertEquals("DB Connectivity Fail", answer.get("data").asText());
			// An unreachable database fails the connection check, and the file keeps its previous
			// text.
			assertEquals(text, Files.readString(file));
		} finally {
			Files.delete(file);
		}
	}
}
