/*
 * Holds the switches that Spring Boot binds from the "endpoint" settings, which the agent's calls
 * consult before acting. The four call flags are kept as the raw setting strings, so deciding "Y"
 * or "N" is a string check left to the caller, while scheduled is a real boolean.
 */
package com.melletra.connectonce.agent.conf;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Flags that enable or disable the agent's endpoints ("Y"/"N"), bound from the settings under
 * "endpoint"; the defaults stand in application.properties.
 */
@Component
@ConfigurationProperties(prefix = "endpoint")
public class EndPointValidationConfiguration {

	/**
	 * A flag left out of the settings stays null here, and scheduled then stays false.
	 */
	private String start;
	private String stop;
	private String updateConfig;
	private String getConfig;
	private boolean scheduled;

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getStop() {
		return stop;
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public String getUpdateConfig() {
		return updateConfig;
	}

	public void setUpdateConfig(String updateConfig) {
		this.updateConfig = updateConfig;
	}

	public String getGetConfig() {
		return getConfig;
	}

	public void setGetConfig(String getConfig) {
		this.getConfig = getConfig;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}
}
