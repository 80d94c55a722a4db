/*
 * Registers AgentInterceptor for every request path except the executer status endpoint, which
 * therefore runs without the gateway auth check or the start and end log lines.
 */
package com.melletra.connectonce.agent.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfig implements WebMvcConfigurer{

 @Autowired
 private AgentInterceptor logInterceptor;
 
 @Override
 public void addInterceptors(InterceptorRegistry registry) {
     registry.addInterceptor(logInterceptor).addPathPatterns("/**").excludePathPatterns("/v1.0/agent/executerStatus");
 }

}
