/*
 * Checks what TestAgent.start leaves behind: system properties, the port map and the environment
 * details. It then checks that the port map follows service files as they are added and removed,
 * and that an in-process restart swaps in a new, working Spring context. Every test class starts
 * the agent through the same helper in @BeforeAll.
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melletra.connectonce.agent.dto.EnvDetailsDTO;
import com.melletra.connectonce.agent.main.AgentApplication;
import com.melletra.connectonce.agent.util.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Starting the agent, and restarting it in process. */
class AgentStartTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	void startSetsInstallFolderAgentIdAndPortMap() throws Exception {
		assertEquals(TestAgent.conf.toString(), System.getProperty("Base_Directory"));
		assertEquals("agent-local-0001", System.getProperty("agentId"));
		// pom.xml starts the tests in Europe/Berlin
		assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
		assertEquals("Europe/Berlin", System.getProperty("user.timezone"));
		// Exactly one service file exists after start, so the map holds only the test service
		// under its port.
		assertEquals(Map.of(String.valueOf(TestAgent.port), TestAgent.service), AgentUtils.portEnvMap);

		EnvDetailsDTO details = AgentUtils.readEnvironmentDetailsFromProperties("trace");
		assertEquals("agent-local-0001", details.getId());
		// The test service's file names the prod environment, so its port lands in port_prod.
		assertEquals(String.valueOf(TestAgent.port), details.getPort_prod());
		// home is the parent of conf, the folder named by Base_Directory.
		assertEquals(TestAgent.home.toString(), details.getAgentInstallationPath());
		assertEquals("Y", details.getSystlInd());
		details.setAgentInstallEnv("qa");
		assertEquals("qa", details.getAgentInstallEnv());
	}

	@Test
	void portMapFollowsTheServiceFiles() throws Exception {
		Path control = Files.createFile(TestAgent.conf.resolve("connectonce_1_control.properties"));
		AgentUtils.storePortServiceMapping("trace");
		assertEquals("connectonce_1_control", AgentUtils.portEnvMap.get("1"));
		// Two entries: the test service and the new control file on port 1.
		assertEquals(2, AgentUtils.portEnvMap.size());

		Files.delete(control);
		AgentUtils.storePortServiceMapping("trace");
		// Once the file is deleted, a fresh scan drops port 1, since stale keys are removed.
		assertFalse(AgentUtils.portEnvMap.containsKey("1"));
	}

	@Test
	void restartReplacesTheContext() throws Exception {
		ConfigurableApplicationContext old = context();
		AgentApplication.restart();
		// Polls every 100 ms for up to 600 rounds, about 60 seconds, until the field holds a
		// different context that is active.
		for (int i = 0; i < 600 && (old == context() || !context().isActive()); i++) {
			Thread.sleep(100);
		}
		assertNotSame(old, context());
		assertFalse(old.isActive());
		assertTrue(context().isActive());
		assertEquals("Running", TestAgent.get("/v1.0/agent/executerStatus").get("status").asText());
	}

	private static ConfigurableApplicationContext context() {
		// The running context is read from a private static field of AgentApplication by
		// reflection.
		return (ConfigurableApplicationContext) ReflectionTestUtils.getField(AgentApplication.class, "context");
	}
}
