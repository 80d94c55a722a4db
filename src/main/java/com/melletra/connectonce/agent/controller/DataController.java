/*
 * Exposes two HTTP endpoints: one hands a posted query to AgentQueryServiceImpl, which selects the
 * database and runs it, and one reports this executor's state to callers such as the agent status
 * collection. The status endpoint reads the shared AgentUtils.errorMap, so its answer reflects
 * whatever EnvsDTO is stored there under error_key.
 */
package com.melletra.connectonce.agent.controller;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import ch.qos.logback.classic.Logger;

import com.melletra.connectonce.agent.conf.EndPointValidationConfiguration;
import com.melletra.connectonce.agent.conf.LogManager;
import com.melletra.connectonce.agent.dto.EnvsDTO;
import com.melletra.connectonce.agent.dto.MessageDTO;
import com.melletra.connectonce.agent.dto.QueryDTO;
import com.melletra.connectonce.agent.serviceImpl.AgentControlServiceImpl;
import com.melletra.connectonce.agent.serviceImpl.AgentQueryServiceImpl;
import com.melletra.connectonce.agent.util.AgentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataController {

	private final Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	@Autowired
	private AgentQueryServiceImpl agentQueryService;

	@Autowired
	private EndPointValidationConfiguration endPointValidationConfiguration;

	@Autowired
	AgentControlServiceImpl agentPropertiesServiceImpl;

	@Autowired
	private LogManager logManager;

	/**
	 * executeQuery to execute sql queries.
	 * @param queryDetails
	 * @return MessageDTO.
	 */
	@RequestMapping(value = "v1.0/agent/executeQuery", method = RequestMethod.POST, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO executeQuery(@RequestParam(defaultValue="logTraceId") String logTraceId, @RequestBody final QueryDTO queryDetails) {

		// When the caller sends no logTraceId, Spring supplies the literal text logTraceId, which
		// AgentUtils then turns into the trace id used downstream; all query handling and errors
		// are left to the service.
		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		return agentQueryService.selectDbAndExecute(queryDetails, logTraceId);
	}

	/**
	 * executerStatus reports the executor status, including the last recorded error if any.
	 * @return EnvsDTO.
	 */
	@RequestMapping(value = "v1.0/agent/executerStatus", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public EnvsDTO executerStatus(@RequestParam(value = "port", defaultValue = "") final String port) throws Exception {
		EnvsDTO envsDTO = null;
		// The timestamp, with milliseconds and zone, is used only when no error is stored; a
		// stored error keeps its own data_time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
		Date now = new Date();
		String strDate = sdf.format(now);
		try {
			// Any entry in errorMap switches to the EnvsDTO stored under error_key, and the fields
			// set below then modify that stored object, so they remain on it for later calls.
			if (AgentUtils.errorMap.size() >= 1) {
				envsDTO = (EnvsDTO) AgentUtils.errorMap.get("error_key");
			} else {
				envsDTO = new EnvsDTO();
				envsDTO.setTrace_id("");
				envsDTO.setError_code("");
				envsDTO.setError_msg("");
				envsDTO.setData_time(strDate);
			}
			envsDTO.setDebugmode(logManager.getLoggerEnableDisable());
			envsDTO.setPort(port);
			envsDTO.setStatus("Running");
		} catch (Exception e) {
			logger.error("error in executerStatus", e);
		}

		return envsDTO;
	}

}
