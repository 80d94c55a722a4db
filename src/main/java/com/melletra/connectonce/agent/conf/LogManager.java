/*
 * Changes and reports the level of the logger at the root of the agent's package, and remembers
 * under each key the last level set for it. All keys share that one logger level, so the key set
 * last decides what is actually written.
 */
package com.melletra.connectonce.agent.conf;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the log level of the agent's log in force: the level set for a key is the one the agent's
 * events are written at, and the level of the agent's loggers.
 */
@Component
public class LogManager {

	private final Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	private final Logger agentLogger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("com.melletra");

	private final Map<String, Level> logLevels = new ConcurrentHashMap<>();

	/**
	 * Puts the named level in force for the given key; a name that is no log level is refused.
	 */
	public void updateLogLevelInCore(String logTraceId, String key, String logLevel) {
		// Logback matches the name without regard to case, so "debug" gives DEBUG. An unknown name
		// or null yields the null default and is refused before anything changes.
		Level level = Level.toLevel(logLevel, null);
		if (null == level) {
			throw new IllegalArgumentException("Unknown log level " + logLevel);
		}
		logLevels.put(key, level);
		agentLogger.setLevel(level);
		logger.info(logTraceId + " : log level of " + key + " is now " + level);
	}

	public Level getLogLevel(String key) {
		// A key never set answers the logger's effective level, which is inherited from its
		// parents when it has none of its own.
		return logLevels.getOrDefault(key, agentLogger.getEffectiveLevel());
	}

	/**
	 * @return "ENABLE" when the agent's log writes debug events, else "DISABLE".
	 */
	public String getLoggerEnableDisable() {
		return agentLogger.isDebugEnabled() ? "ENABLE" : "DISABLE";
	}
}
