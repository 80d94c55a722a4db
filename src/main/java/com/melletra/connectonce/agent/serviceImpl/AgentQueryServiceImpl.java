/*
 * Runs one SQL statement per call against the database named by the System.Jdbc settings in the
 * Spring environment and wraps the outcome in a MessageDTO. On failure it also leaves an EnvsDTO
 * in AgentUtils.errorMap, which is where the executor status later finds the last error.
 */
package com.melletra.connectonce.agent.serviceImpl;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.melletra.connectonce.agent.connectivity.MeasuringNamedParameterJdbcTemplate;
import com.melletra.connectonce.agent.dto.EnvsDTO;
import com.melletra.connectonce.agent.dto.MessageDTO;
import com.melletra.connectonce.agent.dto.QueryDTO;
import com.melletra.connectonce.agent.util.AgentUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Service;

/**
 * Runs SQL on the data set that this instance's service file configures.
 */
@Service
public class AgentQueryServiceImpl {

	private final Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	@Autowired
	private Environment environment;

	/**
	 * No default is given, so the context fails to start without agent.query.warnThreshold; both
	 * thresholds go only to the measuring template.
	 */
	@Value("${agent.query.warnThreshold}")
	private long warnThreshold;

	@Value("${agent.query.errorThreshold}")
	private long errorThreshold;

	/**
	 * Runs the query; "success" with the rows (column to value) as data, or "failed" with the
	 * message, the error then being recorded for the executor status.
	 */
	public MessageDTO selectDbAndExecute(QueryDTO queryDetails, String logTraceId) {
		MessageDTO messageDTO = new MessageDTO();
		try {
			// A new data source is built on every call from the current settings, and
			// DriverManagerDataSource opens a fresh connection for each use, with no pool.
			DriverManagerDataSource dataSource = new DriverManagerDataSource(
					environment.getProperty("System.Jdbc.Url"), environment.getProperty("System.Jdbc.Username"),
					environment.getProperty("System.Jdbc.Password"));
			dataSource.setDriverClassName(environment.getProperty("System.Jdbc.Driver"));
			// Each row becomes a map from column label to value, so "SELECT X FROM SYSTEM_RANGE(1,
			// 3)" gives three maps, each with the single key X.
			List<Map<String, Object>> rows = new MeasuringNamedParameterJdbcTemplate(dataSource, warnThreshold,
					errorThreshold).query(queryDetails.getQuery(),
							new RowMapperResultSetExtractor<>(new ColumnMapRowMapper()));
			messageDTO.setStatus("SUCCESS".toLowerCase());
			messageDTO.setData(rows);
		} catch (Exception e) {
			logger.error(logTraceId + " : Error in executeQuery request", e);
			// Walks the cause chain for the first SQLException, so a Spring wrapper around a
			// driver error still yields the driver's SQLState. If none is found, the code is
			// empty.
			SQLException sqlException = Iterables.getFirst(
					Iterables.filter(Throwables.getCausalChain(e), SQLException.class), null);
			EnvsDTO envsDTO = new EnvsDTO();
			envsDTO.setTrace_id(logTraceId);
			envsDTO.setError_code(null == sqlException ? "" : sqlException.getSQLState());
			envsDTO.setError_msg(e.getMessage());
			envsDTO.setData_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(new Date()));
			// Every failure writes the same key, so only the latest error is kept, and a later
			// success leaves it in place.
			AgentUtils.errorMap.put("error_key", envsDTO);
			messageDTO.setStatus("FAILED".toLowerCase());
			messageDTO.setData(e.getMessage());
		}
		return messageDTO;
	}
}
