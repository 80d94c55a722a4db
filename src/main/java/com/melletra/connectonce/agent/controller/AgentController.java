/*
 * Exposes HTTP endpoints that let a remote caller read and update an agent's configuration, start,
 * stop or restart its executor service, change its log level, collect per-environment status and
 * check or import a certificate through AgentUtils. Each handler normalises the trace id through
 * AgentUtils and checks the matching flag from EndPointValidationConfiguration. It then delegates
 * the work to AgentControlServiceImpl or AgentUtils and wraps the outcome in a MessageDTO whose
 * status reports success, failure or "Permission denied". Errors are caught and logged rather than
 * rethrown, except in the status collection and certificate endpoints, which declare Exception.
 */
package com.melletra.connectonce.agent.controller;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.melletra.connectonce.agent.conf.EndPointValidationConfiguration;
import com.melletra.connectonce.agent.conf.LogManager;
import com.melletra.connectonce.agent.dto.EnvStatus;
import com.melletra.connectonce.agent.dto.MessageDTO;
import com.melletra.connectonce.agent.dto.PropertiesDTO;
import com.melletra.connectonce.agent.serviceImpl.AgentControlServiceImpl;
import com.melletra.connectonce.agent.util.AgentUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AgentController {

	private final Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	@Autowired
	private AgentControlServiceImpl agentPropertiesServiceImpl;

	@Autowired
	private LogManager logManager;

	@Autowired
	private EndPointValidationConfiguration endPointValidationConfiguration;
	/**
	 * Returns the configuration properties of the agent on the given port.
	 *
	 * @param port current agent port
	 * @return the properties, or a failed message on error
	 */
	@RequestMapping(value = "v1.0/agent/getProperties", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO getProperties(@RequestParam(value = "port", defaultValue = "") final String port, String logTraceId) {

		// logTraceId is an unannotated simple parameter, so Spring fills it from a request
		// parameter of the same name when present; the value AgentUtils returns replaces it for
		// all later log lines.
		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		// The event is built by hand and passed straight to the appenders, so the logger's own
		// level check is skipped and the entry carries whichever level LogManager currently
		// reports for "agentId"; the same pattern recurs throughout this class.
		logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger, logManager.getLogLevel("agentId"),
				logTraceId + " : request to getProperties on port " + port + " STARTS", null, null));
		MessageDTO messageDTO = new MessageDTO();
		try {

			messageDTO.setStatus("SUCCESS".toLowerCase());
			// On success the service's own MessageDTO is returned, so the status set just above
			// never reaches the caller; this local object is returned only when the call throws,
			// carrying failed and no data.
			return agentPropertiesServiceImpl.getProperties(port, logTraceId);

		} catch (final Exception e) {
			messageDTO.setStatus("FAILED".toLowerCase());
			logger.error(logTraceId + " : Error in getProperties request " + e);

		}
		return messageDTO;


	}

	/**
	 * Starts the executor service on the given port, if starting is enabled.
	 *
	 * @param port current agent port
	 */
	@RequestMapping(value = "v1.0/agent/start", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO startService(@RequestParam(value = "port", defaultValue = "") final String port, String logTraceId) {


		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		MessageDTO messageDTO = new MessageDTO();
		logger.info(logTraceId + " request to start service on port " + port + " STARTS");
		// Starting is allowed only when the configured flag equals Y, ignoring case; anything else
		// yields "Permission denied" without calling the service.
		if (endPointValidationConfiguration.getStart().equalsIgnoreCase("Y")) {

			String status;
			try {

				// The service's returned string becomes the response status as is, while the data
				// text claims the service started whenever the call returns without throwing.
				status = agentPropertiesServiceImpl.startService(port, logTraceId);
				logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
						logManager.getLogLevel("agentId"), logTraceId + " : startService on port " + port + " status: " + status, null, null));

				messageDTO.setData(String.format("Executor Service is started on port %s", port));
				logger.info(logTraceId + " : " + messageDTO.getData());

			} catch (Exception e) {
				status = "FAILED".toLowerCase();
				messageDTO.setData(String.format("Problem in executor service starting on port %s", port));
				logger.error(logTraceId + " : " + messageDTO.getData());
				logger.error(logTraceId + " : request to start service failed:: " + e.getMessage());
			}

			messageDTO.setStatus(status);

		} else {
			logger.info(logTraceId + " : unable to start service, start service Flag is disabled");
			String status = "Permission denied";
			messageDTO.setStatus(status);

		}
		logger.info(logTraceId + " : request to start service on port " + port + " ENDS");
		return messageDTO;
	}

	/**
	 * Restarts the executor service on the given port, if starting and stopping are enabled.
	 *
	 * @param port port of the service to restart
	 */
	@RequestMapping(value = "v1.0/agent/restart", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO restart(@RequestParam(value = "port", defaultValue = "") final String port, String logTraceId) {

		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		logger.info(logTraceId + " request to restart service on port: " + port + " STARTS");
		MessageDTO messageDTO = new MessageDTO();

		String status;
		if (isRestartEnabled()) {
			try {
				status = agentPropertiesServiceImpl.restart(port, logTraceId);
				logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
						logManager.getLogLevel("agentId"), logTraceId + " : restartService on port " + port + " status: " + status, null, null));
				messageDTO.setData(String.format("Executor Service is restarted on port %s", port));
				logger.info(logTraceId + " : " + messageDTO.getData());
			} catch (Exception e) {
				// An SSL handshake failure triggers a certificate check with import enabled, but
				// the restart is not retried and the response still reports failed.
				if (e instanceof SSLHandshakeException) {
					logger.info("------------------Checking certificate status------------------");
					String certStatus = AgentUtils.importCrtInJDKSystem(true);
					logger.info("Certificate status: " + certStatus);
				}
				status = "FAILED".toLowerCase();
				messageDTO.setData(String.format("Problem executor Service restarting on port %s", port));
				logger.error(logTraceId + " : " + messageDTO.getData());
				logger.error(logTraceId + " : request to restart service failed:: " + e.getMessage());
			}
		} else {
			logger.info(logTraceId + " : unable to restart service, start or stop service Flag is disabled");
			status = "Permission denied";
		}

		messageDTO.setStatus(status);
		logger.info(logTraceId + " : request to restart service on port: " + port + " ENDS");
		return messageDTO;

	}

	/**
	 * Stops the executor service on the given port, if stopping is enabled.
	 *
	 * @param port port of the service to stop
	 */
	@RequestMapping(value = "v1.0/agent/stop", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO stopService(@RequestParam(value = "port", defaultValue = "") final String port, String logTraceId) {

		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		logger.info(logTraceId + " : request to stop service on port " + port + " STARTS");
		MessageDTO messageDTO = new MessageDTO();
		String status;
		// Stopping depends only on the stop flag, unlike restart, which also needs the start flag.
		if (endPointValidationConfiguration.getStop().equalsIgnoreCase("Y")) {
			try {
				status = agentPropertiesServiceImpl.stopService(port, logTraceId);
				logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
						logManager.getLogLevel("agentId"), logTraceId + " : stopService on port " + port + " status: " + status, null, null));
				messageDTO.setData(String.format("Executor Service is stopped on port %s", port));
				logger.info(logTraceId + " : " + messageDTO.getData());
			} catch (Exception e) {
				status = "FAILED".toLowerCase();
				messageDTO.setData(String.format("Problem executor service stopping on port %s", port));
				logger.error(logTraceId + " : " + messageDTO.getData());
				logger.error(logTraceId + " : request to restart service failed:: " + e.getMessage());
			}

		} else {
			logger.info(logTraceId + " : unable to stop service, stop service Flag is disabled");
			status = "Permission denied";
		}
		messageDTO.setStatus(status);
		logger.info(logTraceId + " : request to stop service on port " + port + " ENDS");
		return messageDTO;

	}

	/**
	 * Updates the configuration properties, if updating is enabled.
	 * <p>
	 * - check the database connection
	 * - stop the service
	 * - update the properties
	 * - start the service again
	 *
	 * @param propertiesDTO new properties of the configuration file
	 * @param port          current agent port
	 * @return message with status detail
	 */

	@RequestMapping(value = "v1.0/agent/updateProperties", method = RequestMethod.POST, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO updateProperties(@RequestBody PropertiesDTO propertiesDTO, String logTraceId, final String port) {

		// Both logTraceId and port are unannotated here, so each comes from a request parameter of
		// that name, while the body supplies the PropertiesDTO.
		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		MessageDTO messageDTO = new MessageDTO();
		if (endPointValidationConfiguration.getUpdateConfig().equalsIgnoreCase("Y")) {
			logger.info(logTraceId + " : requests to updateProperties on port " + port + " STARTS");
			// Starts as an empty string rather than null, so the finally block can compare it even
			// when the DB check fails or throws before any stop; an empty status means no restart.
			String status = "";

			try {
				// Check connection to database
				if (AgentUtils.checkDBConnection(propertiesDTO.getUrl(), propertiesDTO.getDriver(), propertiesDTO.getUsername(), propertiesDTO.getPassword(), logTraceId)) {
					logger.info(logTraceId + " : DB connectivity Success, Port: " + port);
					// The service is stopped only after the new connection details are verified,
					// so an unreachable database leaves the running service untouched.
					status = agentPropertiesServiceImpl.stopService(port, logTraceId);
					if (status.equalsIgnoreCase("SUCCESS".toLowerCase())) {
						logger.info(logTraceId + " : service stopped on Port: " + port);
						messageDTO.setStatus("SUCCESS".toLowerCase());
						// The update result becomes the response data; the status is set to
						// success before the call, so if the update throws, the catch block
						// overwrites it with failed.
						messageDTO.setData(agentPropertiesServiceImpl.updateProperties(propertiesDTO, logTraceId, port));
						logger.info(logTraceId + " : DB Properties updated successfully");
					} else {
						messageDTO.setStatus("FAILED".toLowerCase());
						messageDTO.setData(status);
					}
				} else {
					logger.info(logTraceId + " : updateProperties DB Connectivity Fail");
					messageDTO.setData("DB Connectivity Fail");
					messageDTO.setStatus("FAILED".toLowerCase());

				}
			} catch (final Exception e) {
				if (e instanceof SSLHandshakeException) {
					logger.info("------------------Checking certificate status------------------");
					String certStatus = AgentUtils.importCrtInJDKSystem(true);
					logger.info("Certificate status: " + certStatus);
				}
				messageDTO.setStatus("FAILED".toLowerCase());
				logger.error(logTraceId + ":: updateProperties ::" + e.getMessage() + " Port: " + port, e);

			} finally {
				// Restart the service if it was stopped above
				try {
					// Runs whenever the stop reported success, including when updateProperties
					// threw, so the service starts again with whatever properties are then in
					// place; startService's return value is ignored and only an exception marks
					// the response failed.
					if (status.equalsIgnoreCase("SUCCESS".toLowerCase())) {
						agentPropertiesServiceImpl.startService(port, logTraceId);
						logger.info(logTraceId + " : service started on Port: " + port);
					}
				} catch (final Exception e) {
					messageDTO.setStatus("FAILED".toLowerCase());
					logger.error(logTraceId + " : service failed to start::" + e.getMessage());
				}
			}
		} else {
			logger.info(logTraceId + " : unable to update properties, update propetry Flag is disabled");
			messageDTO.setStatus("Permission denied");
		}
		logger.info(logTraceId + " : request to updateProperties on port " + port + " ENDS");
		return messageDTO;
	}

	/**
	 * Changes the logger level, given in the URL.
	 *
	 * @param logLevel new logger level
	 * @return message with status detail
	 */
	@RequestMapping(value = "v1.0/agent/changeloglevel/{logLevel}", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO changeLogLevel(@PathVariable final String logLevel, String logTraceId) {

		// The success message is set before the update so that a failure can overwrite it; the new
		// level is applied under the "agentId" key that the other handlers read through
		// getLogLevel.
		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		MessageDTO messageDTO = new MessageDTO();
		String status = "SUCCESS";
		try {
			messageDTO.setData(String.format("Log level successfully changed to %s", logLevel));
			logManager.updateLogLevelInCore(logTraceId, "agentId", logLevel);
			logger.info(logTraceId + " : " + messageDTO.getData());
		} catch (Exception e) {
			status = "FAILED";
			messageDTO.setData("Problem in log level change");
			logger.error(logTraceId + " : request to change log level failed ", e);

		}

		// Status is kept in capitals and lower-cased once here, which matches the lower-case
		// statuses of the other handlers.
		messageDTO.setStatus(status.toLowerCase());
		return messageDTO;

	}

	/**
	 * Collects the status of every active executor service, if scheduling is enabled.
	 *
	 * @return message with status detail
	 */

	@RequestMapping(value = "v1.0/agent/triggerstatusservice", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO triggerStatusService(String logTraceId) throws Exception {

		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		MessageDTO messageDTO = new MessageDTO();
		if (endPointValidationConfiguration.isScheduled()) {
			EnvStatus envStatus = new EnvStatus();
			// Each portEnvMap entry pairs a port key with a service name; each active service is
			// queried over HTTPS on localhost, and its answer is stored under its environment
			// name.
			Set<Map.Entry<String, String>> set = AgentUtils.portEnvMap.entrySet();
			Iterator<Map.Entry<String, String>> iterator = set.iterator();
			boolean exception = false;
			String servicePropertiesFile = null;
			boolean status = false;
			while (iterator.hasNext()) {
				Map.Entry<String, String> mentryEle = iterator.next();
				String port = String.valueOf(mentryEle.getKey());
				// The URL port is the text between the first and last underscore, and the
				// environment is the third underscore-separated part: for the value x_9001_dev
				// this gives 9001 and dev. A value with fewer than two underscores throws here,
				// outside the try, and the exception leaves the method.
				String portInUrl = mentryEle.getValue().toString().substring(mentryEle.getValue().toString().indexOf("_") + 1, mentryEle.getValue().toString().lastIndexOf("_"));
				String env = mentryEle.getValue().toString().split("_")[2];
				logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
						logManager.getLogLevel("agentId"), " :: " + mentryEle.getKey() + "*******" + mentryEle.getValue(), null, null));
				// The properties file is looked up under the Base_Directory system property, and
				// only services that AgentUtils reports active are queried; inactive ones are
				// skipped without affecting the result.
				servicePropertiesFile = System.getProperty("Base_Directory") + File.separator + mentryEle.getValue() + ".properties";
				status = AgentUtils.checkActiveServices(servicePropertiesFile);
				if (status) {
					String url = "https://localhost:" + portInUrl + "/v1.0/agent/executerStatus";
					try {
						URIBuilder get = AgentUtils.getRequestedStatusUrl(port, url, logTraceId);
						// Entries are keyed by environment, so when two services share an
						// environment name only the later response is kept.
						envStatus.getAgent_envs().put(env, AgentUtils.getRestResponseForStatusAsString(get));
						try {
							// Free memory is the JVM's unused heap in whole megabytes by integer
							// division, so 5,500,000 bytes gives 5MB; it is overwritten for each
							// active service.
							envStatus.setFree_memory(Runtime.getRuntime().freeMemory() / (1024 * 1024) + "MB");
						} catch (Exception e) {
							logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
									logManager.getLogLevel("agentId"), logTraceId + " : " + "---AGENT_ID:: " + AgentUtils.AGENT_ID + " free_memory not fetched", null, null));
						}
						logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
								logManager.getLogLevel("agentId"), logTraceId + " : " + "---AGENT_ID:: " + AgentUtils.AGENT_ID, null, null));
						if(!Strings.isNullOrEmpty(env) && env.toLowerCase().contains("control")){
							logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
									logManager.getLogLevel("agentId"), logTraceId + " : status service " + "---AGENT_ID:: " + AgentUtils.AGENT_ID, null, null));
						}
					} catch (Exception e) {
						if (e instanceof SSLHandshakeException) {
							logger.info("------------------Checking certificate status------------------");
							String certStatus = AgentUtils.importCrtInJDKSystem(true);
							logger.info("Certificate status: " + certStatus);
						}
						// One failure marks the whole response FAILED and suppresses all collected
						// data, though the loop still queries the remaining services.
						messageDTO.setStatus("FAILED");
						exception = true;
					}
				}
			}
			// With no entries or no active services, the result is SUCCESS with an empty
			// EnvStatus; these statuses are upper case, unlike those of the other handlers.
			if (!exception) {
				messageDTO.setStatus("SUCCESS");
				messageDTO.setData(envStatus);
			}
		} else {
			messageDTO.setStatus("Permission denied");
		}
		return messageDTO;
	}

	/**
	 * Starts an asynchronous update of the agent.
	 *
	 * @param port to identify the agent to update.
	 */
	@RequestMapping(value = "v1.0/agent/updateAgent", method = RequestMethod.PUT, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public void updateAgent(@RequestParam(value = "port", defaultValue = "") final String port, String logTraceId) {

		logTraceId = AgentUtils.getUniqueLogTraceId(logTraceId);
		// A separate effectively final copy is needed because the lambda cannot capture
		// logTraceId, which is reassigned above.
		String logTraceIdAsyn = logTraceId;
		logger.info(logTraceId + " : request to updateAgent on port " + port + " STARTS");
		// runAsync without an executor runs on the common fork-join pool; the handler returns at
		// once with no body, so the caller never learns whether the update succeeded, and any
		// exception stays in the discarded future.
		CompletableFuture.runAsync(() -> agentPropertiesServiceImpl.autoUpdateAsynCall(logTraceIdAsyn, port));
	}

	@GetMapping(value = "/v1.0/cert/status", produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public MessageDTO upsertCertificate(@RequestParam(value = "inscert", defaultValue = "0") String inscert) throws Exception {

		// inscert selects the action: any value only checks the certificate, 1 also imports it
		// when the check reports CERTIFICATE_NOT_EXISTS, and 2 restarts all services when both the
		// start and stop flags are enabled.
		logger.info("------------------Checking certificate status from API------------------");
		String certStatus = AgentUtils.importCrtInJDKSystem(false);
		MessageDTO messageDTO = new MessageDTO();
		// The data always carries the java.home of the running JVM, so the caller can see which
		// JDK the check applied to.
		messageDTO.setData(System.getProperty("java.home"));
		messageDTO.setStatus(certStatus);
		if (!Strings.isNullOrEmpty(inscert) && "1".equalsIgnoreCase(inscert) && "CERTIFICATE_NOT_EXISTS".equalsIgnoreCase(certStatus)) {
			messageDTO.setStatus(AgentUtils.importCrtInJDKSystem(true));
		}
		if (!Strings.isNullOrEmpty(inscert) && "2".equalsIgnoreCase(inscert)) {
			if (isRestartEnabled()) {
				// restartall is static and is given a newly generated trace id; no result from it
				// is reported, so the status stays the certificate check result.
				AgentControlServiceImpl.restartall(AgentUtils.getUniqueLogTraceId(null));
			} else {
				messageDTO.setStatus("Permission denied");
			}
		}
		// This logs the first check's result, not the import status that may have replaced it in
		// the response.
		logger.info("Certificate status (API) : " + certStatus);
		return messageDTO;
	}

	/** A restart stops and starts: both flags must be on. */
	private boolean isRestartEnabled() {
		return endPointValidationConfiguration.getStart().equalsIgnoreCase("Y")
				&& endPointValidationConfiguration.getStop().equalsIgnoreCase("Y");
	}

}
