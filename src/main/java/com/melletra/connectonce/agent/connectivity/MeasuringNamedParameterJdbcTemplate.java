/*
 * Times each named-parameter query that goes through the ResultSetExtractor overload and logs its
 * duration at error, warn or trace level by comparing it with two millisecond thresholds. The
 * thresholds are fixed at construction, and every completed query also stores the current time in
 * an atomic reference.
 */
package com.melletra.connectonce.agent.connectivity;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public final class MeasuringNamedParameterJdbcTemplate extends NamedParameterJdbcTemplate {

	private final Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	private final long warnThreshold;
	private final long errorThreshold;
	/**
	 * Holds the time of the most recent query that returned without throwing; the atomic reference
	 * lets concurrent queries overwrite it without locking.
	 */
	private final AtomicReference<DateTime> lastCustomerDataSetConnectionSuccess = new AtomicReference<>();

	public MeasuringNamedParameterJdbcTemplate(DataSource dataSource, long warnThreshold, long errorThreshold) {
		super(dataSource);
		// The error threshold must not be below the warn threshold; if both are equal, no query is
		// ever logged at warn.
		Preconditions.checkArgument(errorThreshold >= warnThreshold);
		this.warnThreshold = warnThreshold;
		this.errorThreshold = errorThreshold;
	}

	@Override
	public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
		long queryTime = System.currentTimeMillis();
		T result = super.query(sql, rse);
		// If the query throws, this line is never reached, so failed queries are neither timed nor
		// stamped.
		logTime(sql, System.currentTimeMillis() - queryTime);
		return result;
	}

	private void logTime(String sql, long queryTime) {
		this.lastCustomerDataSetConnectionSuccess.set(DateTime.now());
		// Comparisons are strict: with warn 1000 and error 5000, a 3000 ms query logs at warn,
		// 5000 ms still logs at warn and 5001 ms logs at error.
		if (queryTime > errorThreshold) {
			logger.error("Query {} took {} ms", sql, queryTime);
		} else if (queryTime > warnThreshold) {
			logger.warn("Query {} took {} ms", sql, queryTime);
		} else {
			logger.trace("Query {} took {} ms", sql, queryTime);
		}
	}

}
