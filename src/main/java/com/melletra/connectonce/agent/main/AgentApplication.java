/*
 * Starts the agent as a Spring Boot application after fixing the JVM time zone and the
 * Base_Directory and agentId system properties. Both properties are set before the context starts.
 * The running context is kept in a static field so restart can close it and launch a new one with
 * the same command-line arguments. After startup it stores the port to service mapping and, when
 * endpoint validation is scheduled, reads environment details.
 */
package com.melletra.connectonce.agent.main;

import com.melletra.connectonce.agent.conf.EndPointValidationConfiguration;
import com.melletra.connectonce.agent.util.AgentUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.env.Environment;

@SpringBootApplication
@ComponentScan(basePackages = { "com.melletra" })
public class AgentApplication extends SpringBootServletInitializer {

	private static final Logger logger = LoggerFactory.getLogger(AgentApplication.class);

	@Autowired
	Environment environment;

	private static ConfigurableApplicationContext context;

	public static void main(String[] args) {

		// set default system timezone
		SimpleDateFormat dateFormat = new SimpleDateFormat("zXXX");
		// getTimeZone returns the zone the formatter was built with, which is the JVM default, so
		// the pattern does not change which zone is picked; this step copies that zone's ID into
		// user.timezone.
		TimeZone tz = dateFormat.getTimeZone();
		System.setProperty("user.timezone", tz.getID());
		TimeZone.setDefault(tz);
		try {
			logger.info("Time zone : " + tz.getDisplayName());
		} catch (Exception e) {
		}

		// Only the presence of the update system property matters, not its value.
		if (null != System.getProperty("update")) {
			dateFormat = new SimpleDateFormat("z");
			tz = dateFormat.getTimeZone();
			System.setProperty("user.timezone", tz.getID());
			TimeZone.setDefault(tz);
		}

		// Unlike the update branch, this resets only the default zone and leaves user.timezone
		// unchanged.
		if (null != System.getProperty("force-update")) {
			dateFormat = new SimpleDateFormat("z");
			TimeZone.setDefault(dateFormat.getTimeZone());
		}

		String logTraceId = AgentUtils.getUniqueLogTraceId(null);

		// Takes the text after the first comma up to the last file separator; for example,
		// x,/opt/agent/agent.jar gives /opt/agent. With no comma the start index is 0, and with no
		// arguments this throws.
		System.setProperty("Base_Directory",
				args[0].substring(args[0].indexOf(",") + 1, args[0].lastIndexOf(File.separator)));

		// Retrieve the agentId
		System.setProperty("agentId", AgentUtils.getAgentIdFromProperties(logTraceId));

		// Start the server
		context = SpringApplication.run(AgentApplication.class, args);

		// store port to service mapping
		AgentUtils.storePortServiceMapping(logTraceId);

		if (null != context) {
			EndPointValidationConfiguration endPointValidationConfiguration = context
					.getBean(EndPointValidationConfiguration.class);
			// Environment details are read only when validation is scheduled, and only after the
			// server is up and the port mapping is stored.
			if (endPointValidationConfiguration.isScheduled()) {
				logger.info("Testing agent auto update .........................");
				AgentUtils.readEnvironmentDetailsFromProperties(logTraceId);
			}
		}

	}

	// Must only run after main has started the context, since it reads the original command-line
	// arguments from that context's ApplicationArguments bean.
	public static void restart() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("z");
		TimeZone tz = dateFormat.getTimeZone();
		System.setProperty("user.timezone", tz.getID());
		TimeZone.setDefault(tz);
		ApplicationArguments args = context.getBean(ApplicationArguments.class);
		System.setProperty("Base_Directory",
				args.getSourceArgs()[0].substring(args.getSourceArgs()[0].indexOf(",") + 1,
						args.getSourceArgs()[0].lastIndexOf(File.separator)));
		// Retrieve the agentId
		System.setProperty("agentId",
				AgentUtils.getAgentIdFromProperties(AgentUtils.getUniqueLogTraceId(null)));
		// close the current context and start a new one on a non-daemon thread
		Thread thread = new Thread(() -> {
			context.close();
			context = SpringApplication.run(AgentApplication.class, args.getSourceArgs());
		});

		// A non-daemon thread keeps the JVM alive while the old context closes and before the new
		// one has started.
		thread.setDaemon(false);
		thread.start();
	}

}
