/*
 * Guards every mapped request with a remote authorization check and logs the start and end of each
 * request under a trace id. preHandle creates the trace id and stores it as the logTraceId request
 * attribute. It then builds the gateway auth URL from the configured base and an environment
 * segment chosen by getRPEnv, and lets the request through only when the gateway answers
 * Authorized. afterCompletion reads that attribute back to tag its log line, logging at error
 * level when the handler threw.
 */
package com.melletra.connectonce.agent.interceptor;

import ch.qos.logback.classic.Logger;

import com.melletra.connectonce.agent.util.AgentUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriUtils;

@Configuration
public class AgentInterceptor implements HandlerInterceptor {

	private final Logger log = (Logger) LoggerFactory.getLogger(this.getClass());

	/**
	 * Base of the auth URL; nothing is inserted between it and the environment segment, so it must
	 * end with its own path separator.
	 */
	@Value("${agent.gateway.url}")
	private String gatewayUrl;

	/**
	 * Allowed values for the cov2Env request parameter; any other value falls back to prod in
	 * getRPEnv.
	 */
	@Value("${agent.gateway.envs}")
	private List<String> gatewayEnvs;

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// The exception is handed to the logger so its stack trace is kept with the request URL.
		if (null != ex) {

			// handle error & return
			if (null != request) {
				// The attribute is absent when preHandle never reached its setAttribute call, so
				// the line is then logged without a trace id.
				if (null != request.getAttribute("logTraceId")) {
					log.error(request.getAttribute("logTraceId")
							+ " : Inside preHandle (afterCompletion) Handler execution is complete with error for request ==> "
							+ request.getRequestURL().toString(), ex);
				} else {
					log.error(
							"Inside preHandle (afterCompletion) Handler execution is complete for request:"
									+ request.getRequestURL().toString(),
							ex);
				}
			}

		} else {
			// handle completion code & return to caller
			if (null != request) {
				if (null != request.getAttribute("logTraceId")) {
					log.info(request.getAttribute("logTraceId")
							+ " : Inside preHandle (afterCompletion) Handler execution is complete for request ==> "
							+ request.getRequestURL().toString());
				} else {
					log.info(
							"Inside preHandle (afterCompletion) Handler execution is complete for request:"
									+ request.getRequestURL().toString());
				}
			}
		}

	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object) throws Exception {

		// read log trace id
		String logTraceId = AgentUtils.getUniqueLogTraceId(request.getParameter("logTraceId"));

		log.info(logTraceId + " : Inside preHandle Handler execution is started for request ===>"
				+ request.getRequestURL().toString());

		// Keep log trace id in request context
		request.setAttribute("logTraceId", logTraceId);

		// read auth-token from request
		String auth = request.getParameter("auth");

		// get auth service url
		String isAuthorizedUrl = gatewayUrl
				+ UriUtils.encodePathSegment(getRPEnv(request), StandardCharsets.UTF_8)
				+ "/v1.0/security/auth";

		// creating uri builder from url
		URIBuilder builder = AgentUtils.getRequestedUrl(auth, logTraceId, isAuthorizedUrl, true);

		// get response from builder
		String authResponse = AgentUtils.getRequestedResponseString(builder);

		// Compared ignoring case, so authorized or AUTHORIZED also pass; any other body blocks the
		// request.
		if (!authResponse.equalsIgnoreCase("Authorized")) {
			response.getWriter().write("unauthorized");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			// Returning false stops the handler chain, so the controller never runs and the client
			// gets the 401 with the unauthorized body.
			return false;
		}

		// default return true and pass controll to controller
		return true;
	}

	/**
	 * Returns the cov2Env parameter only when it is present, is not a dot segment and is listed in
	 * agent.gateway.envs. For example, with envs [qa, uat], cov2Env=qa yields qa, while
	 * cov2Env=dev, an empty value or a missing one yields prod.
	 */
	private String getRPEnv(HttpServletRequest request) {
		String env = "prod";
		try {
			log.debug("logTraceId : " + request.getParameter("logTraceId")
					+ " Getting Rev. Proxy environment from request." + request.getParameter("cov2Env"));
			String requestedEnv = request.getParameter("cov2Env");
			if (null == requestedEnv || requestedEnv.isEmpty() || ".".equals(requestedEnv)
					|| "..".equals(requestedEnv) || !gatewayEnvs.contains(requestedEnv)) {
				return env;
			}
			return request.getParameter("cov2Env");
		} catch (Exception ex) {
			// Any failure while checking, such as an unset envs list, also falls back to prod
			// rather than failing the request.
			log.error(request.getParameter("logTraceId") + " : Exception. returning prod env.", ex);
			return env;
		}
	}
}
