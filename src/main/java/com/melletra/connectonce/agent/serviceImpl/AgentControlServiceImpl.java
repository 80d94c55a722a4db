/*
 * Manages local service instances tied to ports: it reads and rewrites the JDBC settings in each
 * service's properties file, starts, stops and restarts the service through OS commands, and
 * downloads and runs an agent update. Every entry point first rebuilds AgentUtils.portEnvMap
 * through storePortServiceMapping, maps the requested port to a service name, and builds file
 * paths from the Base_Directory system property. OSValidatorUtils.getOS picks Windows or Linux
 * commands. On Linux the SYSTEMCTL_IND property chooses systemctl with a _SYSTEMCTL suffix over
 * service and update-rc.d.
 */
package com.melletra.connectonce.agent.serviceImpl;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.melletra.connectonce.agent.conf.EndPointValidationConfiguration;
import com.melletra.connectonce.agent.conf.LogManager;
import com.melletra.connectonce.agent.dto.EnvsDTO;
import com.melletra.connectonce.agent.dto.MessageDTO;
import com.melletra.connectonce.agent.dto.PropertiesDTO;
import com.melletra.connectonce.agent.serviceInterface.IControlService;
import com.melletra.connectonce.agent.util.AgentUtils;
import com.melletra.connectonce.agent.util.OSValidatorUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
* Provide get properties and update Service functionality.
*
*/
@Service
public class AgentControlServiceImpl implements IControlService {

	/**
	 * Cast to the logback Logger so callAppenders can be used below, which needs logback as the
	 * SLF4J binding or the cast fails when the class loads. callAppenders hands an event straight
	 * to the appenders, with its level taken from LogManager instead of from a call such as info
	 * or warn.
	 */
	private static Logger logger = (Logger) LoggerFactory.getLogger(AgentControlServiceImpl.class);

	/**
	 * Its getConfig flag gates getProperties and autoUpdateAsynCall, and its updateConfig flag
	 * gates updateProperties; only the value Y, in any case, enables them.
	 */
	@Autowired
	EndPointValidationConfiguration endPointValidationConfiguration;
	
	/**
	 * Supplies the level for every event that is built by hand and passed to callAppenders.
	 */
	@Autowired
	LogManager logManager;

	/**
	 * Address from which autoUpdateAsynCall downloads agent.jar.
	 */
	@Value("${agent.download.url}")
	String downloadUrl;

	/**
	 * Getting DB related Configuration properties
	 */
	@Override
	public MessageDTO getProperties(String port, String logTraceId) throws Exception {
		// A bad port or unreadable file never escapes as an exception here: it gives status failed
		// with no data, and a disabled getConfig flag gives status Permission denied with no data.
		MessageDTO messageDTO = new MessageDTO();
		// status SUCCESS or FAILED
		if (endPointValidationConfiguration.getGetConfig().equalsIgnoreCase("Y")) {			
			try {
				// Set before the work so that reaching the end of the try leaves success; the
				// catch overwrites it with failed.
				messageDTO.setStatus("SUCCESS".toLowerCase());
				// store ports in map (env and portno K:V pair)
				AgentUtils.storePortServiceMapping(logTraceId);
				// An unmapped port gives null, so the path built below ends in null.properties.
				String ServiceName = AgentUtils.portEnvMap.get(port);
				String path = System.getProperty("Base_Directory");
				// Example: Base_Directory /opt/agent and service name app_8443_dev give
				// /opt/agent/app_8443_dev.properties on Linux.
				path = new StringBuilder().append(path).append(File.separator).append(ServiceName)
						.append(".properties").toString(); // Reading from properties file at runtime
				logger.info(logTraceId + " : Path:: " + path);
				PropertiesDTO propertiesDTO = new PropertiesDTO();
				// to load application's properties, we use this class
				try (InputStream input = new FileInputStream(path)) {
					Properties prop = new Properties();
					// load a properties file
					prop.load(input);
					// Keys missing from the file come back as null and are copied into the DTO as
					// null.
					propertiesDTO.setDriver(prop.getProperty("System.Jdbc.Driver"));
                    propertiesDTO.setUrl(prop.getProperty("System.Jdbc.Url"));
					propertiesDTO.setUsername(prop.getProperty("System.Jdbc.Username"));
					propertiesDTO.setPassword(prop.getProperty("System.Jdbc.Password"));
				}
				messageDTO.setData(propertiesDTO);
			} catch (Exception e) {
				messageDTO.setStatus("FAILED".toLowerCase());
				logger.error(logTraceId + " : Error in getProperties request " + e);				
			}
		}else {
			logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
					logManager.getLogLevel("agentId"),
					logTraceId+" : unable to fetch properties, getConfig Flag is disabled", null, null));
			messageDTO.setStatus("Permission denied");
		}
		// Logged on every path, including the disabled and failed ones.
		logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
				logManager.getLogLevel("agentId"),
				logTraceId+" : request to getProperties on port "+port+" ENDS", null, null));
		return messageDTO;
	}

	/**
	 * Update DB related Configuration properties
	 */
	@Override
	public MessageDTO updateProperties(PropertiesDTO propertiesDTOIp, String logTraceId, String port,
			String... testInd) throws Exception {
		// The steps run in a fixed order: test the new settings against the database, stop the
		// service, rewrite the file, read it back, and in finally start the service again only
		// when the stop returned success.
		MessageDTO messageDTO = new MessageDTO();
		// status SUCCESS or FAILED
		if (endPointValidationConfiguration.getUpdateConfig().equalsIgnoreCase("Y")) {
			logger.info(logTraceId + " : requests to updateProperties on port " + port + " STARTS");
			// Starts empty so the finally block skips the start when the connection check fails or
			// an exception comes before stopService returns.
			String status = "";			
			try {
				// rec DB connection--then stop service->update prop get prop->restart service
				if (AgentUtils.checkDBConnection(propertiesDTOIp.getUrl(),
						propertiesDTOIp.getDriver(), propertiesDTOIp.getUsername(), propertiesDTOIp.getPassword(),
						logTraceId)) {
					logger.info(logTraceId + " : DB connectivity Success, Port: " + port);
					// testInd is forwarded so a first element of TEST_CASE skips the OS commands
					// in both stopService and startService.
					status = stopService(port, logTraceId, testInd);
					// Anything but success, such as the message returned for a control service, is
					// sent back below as data with status failed.
					if (status.equalsIgnoreCase("SUCCESS".toLowerCase())) {
						logger.info(logTraceId + " : service stopped on Port: " + port);
						messageDTO.setStatus("SUCCESS".toLowerCase());
						// store ports in map (env and portno K:V pair)
						AgentUtils.storePortServiceMapping(logTraceId);
						String ServiceName = AgentUtils.portEnvMap.get(port);
						String path = System.getProperty("Base_Directory");						
						path = new StringBuilder().append(path).append(File.separator).append(ServiceName)
								.append(".properties").toString(); // Reading from properties file at runtime
						MessageDTO propertiesDTO= new MessageDTO();
						// The file is loaded first so keys other than the four JDBC ones survive
						// the rewrite. A null field in the input DTO makes setProperty throw,
						// which lands in the catch with status failed while finally still starts
						// the stopped service.
						try (InputStream ip = new FileInputStream(path)) {
							Properties prop = new Properties();
							prop.load(ip);
							prop.setProperty("System.Jdbc.Driver", propertiesDTOIp.getDriver());
							prop.setProperty("System.Jdbc.Url", propertiesDTOIp.getUrl());
							prop.setProperty("System.Jdbc.Username", propertiesDTOIp.getUsername());
							prop.setProperty("System.Jdbc.Password", propertiesDTOIp.getPassword());
							try (OutputStream op = new FileOutputStream(path)) {
								// store writes every loaded key back with the new values; the null
								// comment means only the timestamp line heads the file.
								prop.store(op, null);
							}
							ip.close();
							// Reading back through getProperties returns what was actually
							// written; if the getConfig flag is off its data is null, and that
							// null becomes this response's data.
							propertiesDTO = getProperties(port, logTraceId);
						}
						logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
								logManager.getLogLevel("agentId"),
								logTraceId+" : updating DB properties", null, null));
						messageDTO.setData(propertiesDTO.getData());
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
			} catch (Exception e) {
				// A TLS handshake failure triggers AgentUtils.importCrtInJDKSystem(true), whose
				// result is only logged; the request is still reported as failed.
				if (e instanceof SSLHandshakeException) {
					logger.info("------------------Checking certificate status------------------");
					String certStatus = AgentUtils.importCrtInJDKSystem(true);
					logger.info("Certificate status: " + certStatus);
				}
				messageDTO.setStatus("FAILED".toLowerCase());
				logger.error(logTraceId + ":: updateProperties ::" + e.getMessage() + " Port: " + port, e);
			} finally {
				try {
					// start service here
					if (status.equalsIgnoreCase("SUCCESS".toLowerCase())) {
						startService(port, logTraceId, testInd);
						logger.info(logTraceId + " : service started on Port: " + port);
					}
				} catch (Exception e2) {
					// A start failure overrides an earlier success, so the caller sees failed
					// although the file may already hold the new values.
					messageDTO.setStatus("FAILED".toLowerCase());
					logger.error(logTraceId + " : service failed to start::" + e2.getMessage());
				}
			}
		}else {
			logger.info(logTraceId + " : unable to update properties, update propetry Flag is disabled");
			messageDTO.setStatus("Permission denied");
		}
		logger.info(logTraceId + " : request to updateProperties on port " + port + " ENDS");
		return messageDTO;
	}

	/**
	 * Starting the required service at OS level
	 */
	@Override
	public String startService(String port, String logTraceId, String... testInd) throws Exception {
		String status = null;
		// A first vararg of TEST_CASE returns success at once, before the port mapping is rebuilt
		// or any command runs.
		if (null != testInd && testInd.length > 0 && testInd[0].equalsIgnoreCase("TEST_CASE")) {
			return "SUCCESS".toLowerCase();
		} else {
			AgentUtils.storePortServiceMapping(logTraceId);
			String ServiceName = AgentUtils.portEnvMap.get(port);
			// Linux matches uni or Linux and Windows matches win; any other value runs no command
			// yet still returns success.
			String oSvalue = OSValidatorUtils.getOS();

			// linux---------------------------------
			if (oSvalue.equalsIgnoreCase("uni") || oSvalue.equalsIgnoreCase("Linux")) {
				/**
				 * Service registration
				 */
				if (System.getProperty("SYSTEMCTL_IND").equalsIgnoreCase("Y")) {
					// systemctl units carry a _SYSTEMCTL suffix on the service name; stopService,
					// restart and restartall add the same suffix.
					ServiceName = ServiceName.concat("_SYSTEMCTL");
					String command = "sudo systemctl enable " + ServiceName;
					logger.warn(logTraceId + " : Starting service "+ServiceName+" Command: "+command+" port: " + port);
					// exec does not wait for the command, so a fixed 5 second sleep stands in for
					// completion before stderr is read.
					Process process = Runtime.getRuntime().exec(command);
					Thread.sleep(5000);
					// Reading stderr to its end blocks until the process closes that stream, and
					// each line is logged as a warning.
					Scanner sc = new Scanner(process.getErrorStream());
					while (sc.hasNextLine()) {
						logger.warn(logTraceId + " : Error in service install."+sc.nextLine()+" port: " + port);
					}
					sc.close();
					logger.warn(logTraceId + " : Service started " + ServiceName);
					Thread.sleep(5000);
					
					/**
					 * Starting the systemctl service
					 */
					String commandEnable = "sudo systemctl start " + ServiceName;
					logger.warn(logTraceId + " : Starting service "+ServiceName+" Command: "+commandEnable+" port: " + port);
					// The start process is neither kept nor waited for, so its exit status is
					// never known here.
					Runtime.getRuntime().exec(commandEnable);
					process.destroy();
				} else {// else for new service registeration
					/**
					 * Service registration
					 */
					String command = "sudo service " + ServiceName + " start";
					// Starts the service, then registers it for boot with update-rc.d defaults,
					// with 5 seconds between the two.
					Process process = Runtime.getRuntime().exec(command);
					Thread.sleep(5000);
					String startRegister = "sudo update-rc.d " + ServiceName + " defaults";
					Runtime.getRuntime().exec(startRegister);
					Thread.sleep(5000);
					process.destroy();
				} // else
			} // if
			
			
			// windows------------------------------
			if (oSvalue.equalsIgnoreCase("win")) {
				// The executable is named after the service and resolved against the working
				// directory through cmd; install runs before start, with a 5 second pause after
				// each.
				String installCommand = "\"" + ServiceName + ".exe" + "\" " + "install";
				Process process = Runtime.getRuntime().exec(new String[] { "cmd", "/c", installCommand });
				Thread.sleep(5000);
				String command = "\"" + ServiceName + ".exe" + "\" " + "start";
				Process processnew = Runtime.getRuntime().exec(new String[] { "cmd", "/c", command });
				Thread.sleep(5000);
				process.destroy();
				processnew.destroy();
			}
			// Success only means the commands were launched; exit codes are never checked.
			status = "SUCCESS".toLowerCase();
		}
		logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
				logManager.getLogLevel("agentId"),
				logTraceId + " : Status:--> Execute successfully for startService -->" + status + " port: " + port,
				null, null));
		return status;
	}

	/**
	 * Restarting ALL required service at OS level
	 * 
	 */
	public static void restartall(String logTraceId) throws Exception {
		// Static, so it cannot reach logManager and logs through info only. It restarts only
		// services whose executor reports a status other than Stopped; services that refuse the
		// connection or return no status are left alone.
		logger.info("Certificate exception found calling restart service");
		AgentUtils.storePortServiceMapping(logTraceId);
		String oSvalue = OSValidatorUtils.getOS();
		EnvsDTO envsDTO=null;
		Set<Map.Entry<String, String>> se = AgentUtils.portEnvMap.entrySet();
		Iterator<Map.Entry<String, String>> itr = se.iterator();
		while(itr.hasNext()) {
			// iterate all env one by one
			// get env value
			Map.Entry<String, String> ent = itr.next();
			String port = String.valueOf(ent.getKey());
			// The map value is split on underscores: for app_8443_dev the text between the first
			// and last underscore gives portInUrl 8443 and the third part gives env dev. A value
			// with fewer than three parts makes the split index throw, ending the whole loop.
			String portInUrl=ent.getValue().toString().substring(ent.getValue().toString().indexOf("_") + 1, ent.getValue().toString().lastIndexOf("_"));
			String env=ent.getValue().toString().split("_")[2];
			// The status is asked from the executor over HTTPS on localhost at the port found
			// inside the service name, not at the map key.
			String url = "https://localhost:"+portInUrl+"/v1.0/agent/executerStatus";
			URIBuilder uriBuilder = AgentUtils.getRequestedStatusUrl(port, url, logTraceId);
			// Reset on every pass so a status from an earlier port is never used for this one.
			envsDTO = null;
			if (!Strings.isNullOrEmpty(env)) {
				try {
					// Only ConnectException is caught; any other failure here leaves restartall
					// and stops the remaining restarts.
					envsDTO = AgentUtils.getRestResponseForStatusAsString(uriBuilder);
				} catch (ConnectException e) {
					// an executor that refuses the connection is not running: it is not restarted
					logger.info("No status for port::::: " + port + " :::: " + e.getMessage());
				}
			}
			if (null != envsDTO) {
				logger.info("Checking for port::::: "+envsDTO.getPort()+"  ::::::::status ::::"+envsDTO.getStatus());
			}
			//env status | and if the env is Started then need to start
			if(null != envsDTO && (!Strings.isNullOrEmpty(envsDTO.getStatus())) && (!envsDTO.getStatus().equalsIgnoreCase("Stopped"))){
				String ServiceName = AgentUtils.portEnvMap.get(port);
				if (oSvalue.equalsIgnoreCase("uni") || oSvalue.equalsIgnoreCase("Linux")) {
					if (System.getProperty("SYSTEMCTL_IND").equalsIgnoreCase("Y")) {
						ServiceName = ServiceName.concat("_SYSTEMCTL");
						logger.info("Linux Commad Systemctl::  " +ServiceName);
						String command = "sudo systemctl restart " + ServiceName;
						// Unlike restart, this waits for the command to exit with waitFor rather
						// than sleeping.
						Process proc = Runtime.getRuntime().exec(command);
						proc.waitFor();
					} else {
						String command = "sudo service " + ServiceName + " restart";
						logger.info("Linux Commad Non-Systemctl :: "+command);
						Process proc = Runtime.getRuntime().exec(command);						
						proc.waitFor();
					}
				}				
				if (oSvalue.equalsIgnoreCase("win")) {
					// The Windows command is the service name followed by restart!, run through
					// cmd with the agent's own console streams inherited.
					String restartCommand = new StringBuilder().append(ServiceName).append(" ").append("restart!")
							.toString();					
					logger.info("windows Commad :: "+restartCommand);
					ProcessBuilder pb = new ProcessBuilder("cmd", "/c", restartCommand);
					pb.inheritIO();
					Process p = pb.start();
					p.waitFor();
				}
			}
						
		}
		logger.info("Certificate exception found calling restart service::: Completed");
	}

	
	/**
	 * Restarting the required service at OS level
	 * 
	 */
	@Override
	public String restart(String port, String logTraceId) throws Exception {
		// Chooses commands as startService does but runs one restart command per OS, sleeping 10
		// seconds before destroying the process; there is no TEST_CASE shortcut.
		String status = null;
		AgentUtils.storePortServiceMapping(logTraceId);
		String ServiceName = AgentUtils.portEnvMap.get(port);
		String oSvalue = OSValidatorUtils.getOS();
		if (oSvalue.equalsIgnoreCase("uni") || oSvalue.equalsIgnoreCase("Linux")) {
			if (System.getProperty("SYSTEMCTL_IND").equalsIgnoreCase("Y")) {
				ServiceName = ServiceName.concat("_SYSTEMCTL");
				String command = "sudo systemctl restart " + ServiceName;
				Process proc = Runtime.getRuntime().exec(command);
				Thread.sleep(10000);
				proc.destroy();
			} else {
				String command = "sudo service " + ServiceName + " restart";
				Process proc = Runtime.getRuntime().exec(command);
				Thread.sleep(10000);
				proc.destroy();
			}
		}
		
		if (oSvalue.equalsIgnoreCase("win")) {
			String restartCommand = new StringBuilder().append("\"").append(ServiceName).append(".exe").append("\" ").append("restart").toString();
			Process proc = Runtime.getRuntime().exec(new String[] { "cmd", "/c", restartCommand });
			Thread.sleep(10000);
			proc.destroy();
		}
		// Success is returned for any OS value, whatever the command did.
		status = "SUCCESS".toLowerCase();
		logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
				logManager.getLogLevel("agentId"),
				logTraceId + " : Execute successfully for Restart-->:: Status::" + status + " port: " + port,
				null, null));
		return status;
	}

	/**
	 * Stopping the required service at OS level
	 *
	 */
	@Override
	public String stopService(String port, String logTraceId, String... testInd) throws Exception {
		String status = null;
		// Here the mapping is rebuilt before the TEST_CASE check, unlike startService.
		AgentUtils.storePortServiceMapping(logTraceId);
		String ServiceName = AgentUtils.portEnvMap.get(port);
		String oSvalue = OSValidatorUtils.getOS();
		if (null != testInd && testInd.length > 0 && testInd[0].equalsIgnoreCase("TEST_CASE")) {
			return "SUCCESS".toLowerCase();
		} else {
			// A service name containing control is refused, and the message below is returned
			// instead of success. An unmapped port gives a null name, and contains then throws.
			if(!ServiceName.contains("control")) {
				// linux----------------------------------
				if (oSvalue.equalsIgnoreCase("uni") || oSvalue.equalsIgnoreCase("Linux")) {
					if (System.getProperty("SYSTEMCTL_IND").equalsIgnoreCase("Y")) {
						ServiceName = ServiceName.concat("_SYSTEMCTL");
						// disable runs first, then after stderr is drained and 5 more seconds
						// pass, stop runs, mirroring enable then start in startService.
						String command = "sudo systemctl disable " + ServiceName;
						logger.warn(logTraceId + " : Stopping service "+ServiceName+" Command: "+command+" port: " + port);
						Process proc = Runtime.getRuntime().exec(command);
						Thread.sleep(5000);
						Scanner sc = new Scanner(proc.getErrorStream());
						while (sc.hasNextLine()) {
							logger.warn(logTraceId + " : Error in stopping service "+sc.nextLine());
						}
						sc.close();
						// 5 sec sleep for service to stop gracefully
						Thread.sleep(5000);
						/**Stopping the systemctl service
						 */
						String commandEnable = "sudo systemctl stop " + ServiceName;
						logger.warn(logTraceId + " : Stopping service "+ServiceName+" Command: "+commandEnable+" port: " + port);
						Runtime.getRuntime().exec(commandEnable);
						proc.destroy();
					}else {
						// linux
						String command = "sudo service " + ServiceName + " stop";
						// Stops the service, then removes its boot registration, undoing the start
						// and update-rc.d defaults pair in startService.
						Process proc = Runtime.getRuntime().exec(command);
						Thread.sleep(5000);
						String removeService = "sudo update-rc.d -f " + ServiceName + " remove";
						Runtime.getRuntime().exec(removeService);
						Thread.sleep(5000);
						proc.destroy();
					}
				}
				if (oSvalue.equalsIgnoreCase("win")) {
					// windows---------------------------------
					String stopCommand = "\"" + ServiceName + ".exe" + "\" " + "stop";
					Process proc = Runtime.getRuntime().exec(new String[] { "cmd", "/c", stopCommand });
					Thread.sleep(5000);
					String command = "\"" + ServiceName + ".exe" + "\" " + "uninstall";
					Process procnew = Runtime.getRuntime().exec(new String[] { "cmd", "/c", command });
					Thread.sleep(5000);
					proc.destroy();
					procnew.destroy();
				}
				status = "SUCCESS".toLowerCase();
			}
			else {
				//If ServiceName contains control
				status="Can't stop control service";
			}
		}
		// Logged for both the stopped and the refused control cases; the TEST_CASE return above
		// skips it.
		logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
				logManager.getLogLevel("agentId"),
				logTraceId + " : Status:--> Execute successfully for startService --> ==>:: Status::" + status
						+ " port: " + port, null, null));
		return status;
	}
	
	/**
	 * Replaces agent.jar one directory above Base_Directory with a fresh download, then runs the
	 * autoupdate script and blocks until it exits. All errors are logged and none are thrown. It
	 * is gated by the getConfig flag, and port is used only in the final log line.
	 */
	public void autoUpdateAsynCall(String logTraceId, String port) {
		// status SUCCESS or FAILED
		if (endPointValidationConfiguration.getGetConfig().equalsIgnoreCase("Y")) {			
			try {	
							
				File dir=null;
				String basePath = System.getProperty("Base_Directory");			
				logger.info(logTraceId + "basePath ========== "+basePath);	
				// Example: Base_Directory /opt/agent/conf gives installationPath /opt/agent. A
				// base path with no separator gives index -1, substring throws, and the outer
				// catch logs it.
				int index = basePath.lastIndexOf(File.separator);
                String installationPath = basePath.substring(0, index);
                logger.info("Substring before last separator = " + installationPath);
			    
                String oSvalue = OSValidatorUtils.getOS();
                
                ProcessBuilder pb = null;
                
                // Delete the previous agent.jar and update log
                try
                {
                    // Old files are removed first so the download and the new log start fresh; an
                    // IOException here is logged and the update goes on.
                    Files.deleteIfExists(FileSystems.getDefault().getPath(installationPath + File.separator + "agent.jar"));
                    logger.info("existing agent.jar deleted");
                    Files.deleteIfExists(FileSystems.getDefault().getPath(basePath + File.separator + "FollettAgentAutoUpdate.log"));
                    logger.info("existing FollettAgentAutoUpdate.log deleted");
                }catch(IOException e) {
                	logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
                			logManager.getLogLevel("agentId"),
                			logTraceId+" : exception in deletaion of agent.jar", null, null));
                }
                                
                // copyURLToFile creates missing parent folders and overwrites the target; a failed
                // download skips the script through the outer catch.
                FileUtils.copyURLToFile(new URL(downloadUrl),
                		new File(installationPath + File.separator + "agent.jar"));
                logger.info(logTraceId + "agent jar is downloaded");
                logger.callAppenders(new LoggingEvent(logger.getClass().getName(), logger,
                		logManager.getLogLevel("agentId"),
                		logTraceId+" : agent.jar download from URL ::::"+downloadUrl,
                		null, null));

                if(oSvalue.equalsIgnoreCase("uni") || oSvalue.equalsIgnoreCase("Linux")) {
                    // On Linux the script path is absolute, so no working directory is set. On
                    // Windows the script is named bare and found by setting the working directory
                    // to Base_Directory.
                    pb = new ProcessBuilder("bash", "-c", basePath + File.separator+"autoupdate.sh");
				}
                if(oSvalue.equalsIgnoreCase("win")) {
                	logger.info(logTraceId + "==========OS is Windows===============");
                    pb = new ProcessBuilder("cmd", "/c", "autoupdate.bat");
                    logger.info(logTraceId + "==========bashPath==============="+basePath);
                    dir = new File(basePath);
                    pb.directory(dir);
				}
                // If the OS is neither, pb is still null and this line throws into the outer
                // catch.
                pb.inheritIO();              
                logger.info(logTraceId + "auto update script is about to begin");                              
                // redirectOutput overrides the stdout part of inheritIO, so script output goes to
                // the log file in Base_Directory while stderr stays on the agent's console.
                pb.redirectOutput(new File(basePath + File.separator+"FollettAgentAutoUpdate.log"));
                Process process = pb.start();
                // waitFor blocks the calling thread until the script ends.
                process.waitFor();
                                
			}catch(Exception e) {
				logger.error(logTraceId + " : Error in updateAgent request " + e);
			}
		
		}else {
			logger.info(logTraceId + " : unable to start updateAgent service, getConfig Flag is disabled");
		}
		logger.info(logTraceId + " : request to updateAgent on port " + port + " ENDS");
	}
	
}
