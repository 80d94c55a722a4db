/*
 * Boots the agent's Spring context without a web server, with every endpoint flag set to N and
 * scheduling off. It calls the controller methods directly, so no token or HTTP layer is involved,
 * and each call must answer the status "Permission denied".
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melletra.connectonce.agent.controller.AgentController;
import com.melletra.connectonce.agent.dto.PropertiesDTO;
import com.melletra.connectonce.agent.main.AgentApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Each endpoint flag, when off, refuses its call; a restart needs both start and stop. */
@SpringBootTest(classes = AgentApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
		"endpoint.start=N", "endpoint.stop=N", "endpoint.updateConfig=N", "endpoint.getConfig=N",
		"endpoint.scheduled=false" })
class FlagsOffTest {

	@Autowired
	private AgentController agentController;

	@Test
	void flagsOffRefuse() throws Exception {
		assertEquals("Permission denied", agentController.getProperties("8444", null).getStatus());
		assertEquals("Permission denied", agentController.startService("8444", null).getStatus());
		assertEquals("Permission denied", agentController.stopService("8444", null).getStatus());
		// Restart is refused here because start and stop are both off.
		assertEquals("Permission denied", agentController.restart("8444", null).getStatus());
		assertEquals("Permission denied", agentController.upsertCertificate("2").getStatus());
		assertEquals("Permission denied", agentController.updateProperties(new PropertiesDTO(), null, "8444").getStatus());
		// The status of all services is refused as well, so no call here reaches a service.
		assertEquals("Permission denied", agentController.triggerStatusService(null).getStatus());
	}
}
