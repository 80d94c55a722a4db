/*
 * Contract for controlling the service tied to a port, given as a string. The settings calls
 * answer a MessageDTO and the lifecycle calls a plain string; every method may throw, and callers
 * may leave out the trailing String varargs.
 */
package com.melletra.connectonce.agent.serviceInterface;

import com.melletra.connectonce.agent.dto.MessageDTO;
import com.melletra.connectonce.agent.dto.PropertiesDTO;

/**
 * Control of the service behind a port: its JDBC settings, start, restart and stop.
 */
public interface IControlService {

	MessageDTO getProperties(String port, String logTraceId) throws Exception;

	MessageDTO updateProperties(PropertiesDTO propertiesDTOIp, String logTraceId, String port, String... testInd)
			throws Exception;

	String startService(String port, String logTraceId, String... testInd) throws Exception;

	String restart(String port, String logTraceId) throws Exception;

	String stopService(String port, String logTraceId, String... testInd) throws Exception;
}
