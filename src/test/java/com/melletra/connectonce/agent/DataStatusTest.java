/*
 * Runs SQL through executeQuery on the test service's in-memory database, checking the rows and,
 * for bad SQL, the error that the executor status then reports. It also checks the status of all
 * services with and without an unreachable service, and that a log level change shows in the debug
 * mode flag.
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletra.connectonce.agent.util.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The log level, the status of all services, SQL on the data set and the executor status. */
class DataStatusTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	void queryAnswersRowsAndBadSqlIsReportedByTheExecutorStatus() throws Exception {
		JsonNode answer = TestAgent.call("POST", "/v1.0/agent/executeQuery", "{\"query\":\"SELECT X FROM SYSTEM_RANGE(1, 3)\"}");
		assertEquals("success", answer.get("status").asText());
		// H2 names the column X in upper case, and each row arrives as a one-key map.
		assertEquals("[{\"X\":1},{\"X\":2},{\"X\":3}]", answer.get("data").toString());

		answer = TestAgent.call("POST", "/v1.0/agent/executeQuery?logTraceId=bad-sql", "{\"query\":\"SELEC X\"}");
		assertEquals("failed", answer.get("status").asText());
		JsonNode status = TestAgent.get("/v1.0/agent/executerStatus?port=" + TestAgent.port);
		assertEquals("Running", status.get("status").asText());
		assertEquals("bad-sql", status.get("trace_id").asText());
		// The trace id sent with the failing call comes back in the error record, together with
		// H2's SQLState for the syntax error.
		assertEquals("42001", status.get("error_code").asText());
		assertTrue(status.get("error_msg").asText().contains("SELEC X"), status.toString());
	}

	@Test
	void statusOfAllServices() throws Exception {
		JsonNode answer = TestAgent.get("/v1.0/agent/triggerstatusservice");
		assertEquals("SUCCESS", answer.get("status").asText());
		JsonNode prod = answer.get("data").get("agent_envs").get("prod");
		assertEquals("Running", prod.get("status").asText());
		assertEquals(String.valueOf(TestAgent.port), prod.get("port").asText());

		// A qa service file on a free port has no service behind it, so once the map is rescanned
		// the status of all services fails.
		Path unreachable = Files.createFile(TestAgent.conf.resolve("connectonce_" + TestAgent.freePort() + "_qa.properties"));
		AgentUtils.storePortServiceMapping("trace");
		try {
			assertEquals("FAILED", TestAgent.get("/v1.0/agent/triggerstatusservice").get("status").asText());
		} finally {
			Files.delete(unreachable);
		}
	}

	@Test
	void logLevelChangeIsInForce() throws Exception {
		try {
			JsonNode answer = TestAgent.get("/v1.0/agent/changeloglevel/DEBUG");
			assertEquals("success", answer.get("status").asText());
			assertEquals("ENABLE", TestAgent.get("/v1.0/agent/executerStatus").get("debugmode").asText());

			answer = TestAgent.get("/v1.0/agent/changeloglevel/LOUD");
			assertEquals("failed", answer.get("status").asText());
			assertEquals("Problem in log level change", answer.get("data").asText());
		} finally {
			// INFO is put back in finally so later tests run with debug off, which the check after
			// the block confirms.
			TestAgent.get("/v1.0/agent/changeloglevel/INFO");
		}
		assertEquals("DISABLE", TestAgent.get("/v1.0/agent/executerStatus").get("debugmode").asText());
	}
}
