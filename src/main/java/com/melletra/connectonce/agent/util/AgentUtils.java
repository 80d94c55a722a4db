/*
 * Static helpers and shared state, all rooted in the install folder named by the Base_Directory
 * system property. storePortServiceMapping scans that folder's service files into portEnvMap, and
 * readEnvironmentDetailsFromProperties turns that map into per-environment ports. It also copies
 * AGENT_ID, so getAgentIdFromProperties must run first for the details to carry the id. The HTTP
 * helpers build GET requests and decode status replies, while the database and certificate checks
 * report failure by their return value.
 */
package com.melletra.connectonce.agent.util;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.melletra.connectonce.agent.dto.EnvDetailsDTO;
import com.melletra.connectonce.agent.dto.EnvsDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

/**
 * What every job of the agent shares: the install folder's files, the port to service map, the
 * calls to the gateway and to the executors, the database check and the agent's certificate.
 */
public final class AgentUtils {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(AgentUtils.class);

	/** The agent's properties file in the install folder, holding its id. */
	public static final String AGENT_PROPERTIES = "agent.properties";

	/** The agent's certificate in the install folder. */
	public static final String AGENT_CERTIFICATE = "agent.crt";

	/** A service file: {@code <name>_<port>_<env>.properties}. */
	private static final Pattern SERVICE_FILE = Pattern.compile("([^_]+)_(\\d+)_([^_]+)\\.properties");

	/**
	 * Null until getAgentIdFromProperties first runs; as a plain static it is shared by every
	 * caller.
	 */
	public static String AGENT_ID;

	/** port to service name, the service name being its file's name without ".properties". */
	public static final Hashtable<String, String> portEnvMap = new Hashtable<>();

	/** The last error recorded by a query, under "error_key", reported by the executor status. */
	public static final Map<String, Object> errorMap = new ConcurrentHashMap<>();

	private AgentUtils() {
	}

	/**
	 * @return the given trace id, or a new unique one when none is given.
	 */
	public static String getUniqueLogTraceId(String logTraceId) {
		// An empty string counts as missing too, so "" also gets a fresh random UUID.
		return Strings.isNullOrEmpty(logTraceId) ? UUID.randomUUID().toString() : logTraceId;
	}

	/**
	 * Reads the agent's id from its properties file in the install folder and keeps it in AGENT_ID.
	 */
	public static String getAgentIdFromProperties(String logTraceId) {
		// With Base_Directory unset the parent is null, and the file resolves against the working
		// directory.
		File file = new File(System.getProperty("Base_Directory"), AGENT_PROPERTIES);
		try (InputStream input = new FileInputStream(file)) {
			Properties prop = new Properties();
			prop.load(input);
			AGENT_ID = prop.getProperty("agentId", "");
		} catch (IOException e) {
			logger.error(logTraceId + " : agent id not read from " + file, e);
			AGENT_ID = "";
		}
		return AGENT_ID;
	}

	/**
	 * Maps each port to its service from the service files in the install folder; a service whose
	 * file is gone drops out.
	 */
	public static void storePortServiceMapping(String logTraceId) {
		Map<String, String> found = new Hashtable<>();
		File[] files = new File(System.getProperty("Base_Directory")).listFiles();
		// listFiles answers null when the folder is missing or unreadable; treating that as empty
		// clears the whole map.
		for (File file : null == files ? new File[0] : files) {
			Matcher matcher = SERVICE_FILE.matcher(file.getName());
			// Example: name_8444_prod.properties matches with port 8444 and maps to
			// name_8444_prod. A fourth underscore-separated part or a non-numeric port fails the
			// match, and the file is ignored. When two files share a port, the one later in the
			// listing wins, and that order is not fixed.
			if (file.isFile() && matcher.matches()) {
				found.put(matcher.group(2), file.getName().substring(0, file.getName().lastIndexOf(".properties")));
			}
		}
		// Stale ports are removed and the rest overwritten in place rather than clearing first, so
		// ports that stay valid never vanish from the shared map during a refresh.
		portEnvMap.keySet().retainAll(found.keySet());
		portEnvMap.putAll(found);
		logger.debug(logTraceId + " : port to service map " + portEnvMap);
	}

	/**
	 * Collects what the agent knows of itself and its environments, and logs it.
	 */
	public static EnvDetailsDTO readEnvironmentDetailsFromProperties(String logTraceId) {
		EnvDetailsDTO details = new EnvDetailsDTO();
		details.setId(AGENT_ID);
		for (Map.Entry<String, String> entry : portEnvMap.entrySet()) {
			String port = entry.getKey();
			// The pattern guarantees three underscore-free parts, so index 2 is always the
			// environment, e.g. "control" for x_1_control. If two services share an environment,
			// the one met last in the iteration wins.
			switch (entry.getValue().split("_")[2]) {
			case "prod":
				details.setPort_prod(port);
				break;
			case "qa":
				details.setPort_qa(port);
				break;
			case "dev":
				details.setPort_dev(port);
				break;
			case "test":
				details.setPort_test(port);
				break;
			case "mock":
				details.setPort_mock(port);
				break;
			case "control":
				details.setControlPort(port);
				break;
			default:
				logger.warn(logTraceId + " : unknown environment of service " + entry.getValue());
			}
		}
		Runtime runtime = Runtime.getRuntime();
		details.setPlatform(System.getProperty("os.name"));
		details.setJava_version(System.getProperty("java.version"));
		// Integer division turns bytes into whole megabytes, e.g. 268435456 gives "256MB";
		// totalMemory is the heap currently reserved, not its maximum.
		details.setMemory(runtime.totalMemory() / (1024 * 1024) + "MB");
		details.setFree_memory(runtime.freeMemory() / (1024 * 1024) + "MB");
		details.setCpu(String.valueOf(runtime.availableProcessors()));
		details.setSystlInd(System.getProperty("SYSTEMCTL_IND"));
		details.setAgentInstallationPath(new File(System.getProperty("Base_Directory")).getParent());
		logger.info(logTraceId + " : environment details " + details);
		return details;
	}

	/**
	 * @return a builder on the url with the token (when asked for) and the trace id as parameters.
	 */
	public static URIBuilder getRequestedUrl(String auth, String logTraceId, String url, boolean withAuth)
			throws URISyntaxException {
		URIBuilder builder = new URIBuilder(url);
		if (withAuth) {
			builder.addParameter("auth", auth);
		}
		return builder.addParameter("logTraceId", logTraceId);
	}

	/**
	 * @return the body of a GET on the builder's address.
	 */
	public static String getRequestedResponseString(URIBuilder builder) throws IOException, URISyntaxException {
		// A new client is made and closed on every call, and the status code is not checked, so an
		// error page's body is returned like any other.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpGet(builder.build()))) {
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * @return a builder on an executor's status url with the port and the trace id as parameters.
	 */
	public static URIBuilder getRequestedStatusUrl(String port, String url, String logTraceId)
			throws URISyntaxException {
		return new URIBuilder(url).addParameter("port", port).addParameter("logTraceId", logTraceId);
	}

	/**
	 * @return the executor status that a GET on the builder's address answers; errors reach the
	 *         caller.
	 */
	public static EnvsDTO getRestResponseForStatusAsString(URIBuilder builder) throws IOException, URISyntaxException {
		return new ObjectMapper().readValue(getRequestedResponseString(builder), EnvsDTO.class);
	}

	/**
	 * @return true when the service's properties file exists.
	 */
	public static boolean checkActiveServices(String servicePropertiesFile) {
		// A directory at that path gives false, and a relative path resolves against the working
		// directory.
		return new File(servicePropertiesFile).isFile();
	}

	/**
	 * @return true when a connection to the database opens with these settings.
	 */
	public static boolean checkDBConnection(String url, String driver, String username, String password,
			String logTraceId) {
		try {
			// Loading the class registers the driver with DriverManager. An unknown driver, a null
			// setting, a refused connection or one that fails its validity check within 5 seconds
			// all give false.
			Class.forName(driver);
			try (Connection connection = DriverManager.getConnection(url, username, password)) {
				return connection.isValid(5);
			}
		} catch (Exception e) {
			logger.error(logTraceId + " : DB connection to " + url + " failed", e);
			return false;
		}
	}

	/**
	 * Looks for the agent's certificate in the trust store this JVM uses and, when asked, imports a
	 * missing one. Never throws: a failure answers "FAILED".
	 */
	public static String importCrtInJDKSystem(boolean insert) {
		// The path is read on each call, so a trustStore property changed at runtime is used by
		// the next call; without the property, the JRE's own cacerts file is used.
		String trustStore = System.getProperty("javax.net.ssl.trustStore", System.getProperty("java.home")
				+ File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		// The certificate is read before the store, so a missing certificate file answers "FAILED"
		// even when the store is fine.
		try (InputStream input = new FileInputStream(new File(System.getProperty("Base_Directory"), AGENT_CERTIFICATE))) {
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
			// This overload detects the store type from the file; a missing store, an unreadable
			// store or a wrong password throws and answers "FAILED".
			KeyStore keyStore = KeyStore.getInstance(new File(trustStore), password);
			// The lookup matches the certificate itself under any alias, so a copy imported
			// earlier under another alias also counts as present.
			if (null != keyStore.getCertificateAlias(certificate)) {
				return "CERTIFICATE_EXISTS";
			}
			if (!insert) {
				return "CERTIFICATE_NOT_EXISTS";
			}
			// The alias is fixed, so this replaces any entry already stored under it.
			keyStore.setCertificateEntry("connectonce-agent", certificate);
			// Rewriting the file in place needs write access to it; without that the answer is
			// "FAILED".
			try (OutputStream output = new FileOutputStream(trustStore)) {
				keyStore.store(output, password);
			}
			logger.info("Agent certificate imported into " + trustStore);
			return "CERTIFICATE_IMPORTED";
		} catch (Exception e) {
			logger.error("Agent certificate not checked or imported in " + trustStore, e);
			return "FAILED";
		}
	}
}
