/*
 * Covers the certificate status call with and without import, the restart of all services that it
 * can trigger, and the agent update that downloads a jar and runs a script. The trust store
 * property and the service manager log are shared with other test classes, so each test restores
 * or drains them.
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melletra.connectonce.agent.util.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The certificate check, its import and the restart of all services, and the update of the agent. */
class CertificateUpdateTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	void certificateIsImportedIntoTheTrustStoreInUse() throws Exception {
		// The JVM-wide trustStore property is saved and put back in finally, because other tests
		// in the same JVM read it.
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		try {
			System.setProperty("javax.net.ssl.trustStore", TestAgent.trustStore(false).toString());
			// The status of all services fails while the agent's certificate is absent from the
			// store in use, and succeeds after the import below.
			assertEquals("FAILED", TestAgent.get("/v1.0/agent/triggerstatusservice").get("status").asText());
			System.setProperty("javax.net.ssl.trustStore", TestAgent.trustStore(false).toString());
			assertEquals("CERTIFICATE_NOT_EXISTS", TestAgent.get("/v1.0/cert/status").get("status").asText());
			assertEquals("CERTIFICATE_IMPORTED", TestAgent.get("/v1.0/cert/status?inscert=1").get("status").asText());
			assertEquals("CERTIFICATE_EXISTS", TestAgent.get("/v1.0/cert/status").get("status").asText());
			assertEquals("SUCCESS", TestAgent.get("/v1.0/agent/triggerstatusservice").get("status").asText());

			// A store path with no file behind it throws inside the check, which answers "FAILED".
			System.setProperty("javax.net.ssl.trustStore", TestAgent.home.resolve("missing").toString());
			assertEquals("FAILED", AgentUtils.importCrtInJDKSystem(true));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
		}
	}

	@Test
	void restartAllRestartsRunningServices() throws Exception {
		// A qa service file on a free port has no running service, so only the test service may
		// show up as restarted.
		Path stopped = Files.createFile(TestAgent.conf.resolve("connectonce_" + TestAgent.freePort() + "_qa.properties"));
		try {
			// Read once first so the later read holds only this call's commands.
			TestAgent.serviceManagerLog();
			assertEquals(200, TestAgent.send("GET", "/v1.0/cert/status?inscert=2", TestAgent.TOKEN, null).statusCode());
			assertEquals("systemctl restart " + TestAgent.service + "_SYSTEMCTL\n", TestAgent.serviceManagerLog());
		} finally {
			Files.delete(stopped);
		}
	}

	@Test
	void updateDownloadsTheJarAndRunsTheScript() throws Exception {
		TestAgent.serviceManagerLog();
		Path jar = TestAgent.home.resolve("agent.jar");
		Path log = TestAgent.conf.resolve("FollettAgentAutoUpdate.log");
		assertEquals(200, TestAgent.send("PUT", "/v1.0/agent/updateAgent?port=" + TestAgent.port, TestAgent.TOKEN, null).statusCode());
		// Waits up to 300 rounds of 100 ms, about 30 seconds, for the update script to log its
		// restart.
		for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("restarted")); i++) {
			Thread.sleep(100);
		}
		assertEquals("the new agent", Files.readString(jar));
		assertEquals("restarted " + TestAgent.service + "_SYSTEMCTL\n", Files.readString(log));
		assertEquals("systemctl restart " + TestAgent.service + "_SYSTEMCTL\n", TestAgent.serviceManagerLog());
	}
}
