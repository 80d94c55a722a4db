/*
 * Sends one settings request with the right token, a wrong token and no token, then with the QA
 * token for the qa environment. Only the right token passes, and the executor status needs no
 * token at all.
 */
package com.melletra.connectonce.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gateway authorises every call but the executor status. */
class AuthorisationTest {

	@BeforeAll
	static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	void gatewayTokenDecides() throws Exception {
		String path = "/v1.0/agent/getProperties?port=" + TestAgent.port;
		assertEquals(200, TestAgent.send("GET", path, TestAgent.TOKEN, null).statusCode());
		for (String auth : new String[] { "wrong", null }) {
			HttpResponse<String> refused = TestAgent.send("GET", path, auth, null);
			assertEquals(401, refused.statusCode());
			assertEquals("unauthorized", refused.body());
		}
		// The QA token with cov2Env=qa is still refused for this port's call.
		assertEquals(401, TestAgent.send("GET", path + "&cov2Env=qa", TestAgent.QA_TOKEN, null).statusCode());
		assertEquals(200, TestAgent.send("GET", "/v1.0/agent/executerStatus", null, null).statusCode());
	}
}
