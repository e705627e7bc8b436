/*
 * Servlet filter that delegates all its work to two handlers. init runs a SafeConfigHandler built
 * from the FilterConfig once at startup. doFilter builds a fresh SafeFilterHandler for each
 * request, so only that handler gets the chain and decides whether the request continues.
 */
package com.renverix.safe.filter;

import com.renverix.safe.entity.SafeConfigHandler;
import com.renverix.safe.entity.SafeFilterHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @ClassName: CommSafeFilter 
 * @Description: 安全过滤器  
 *
 */
public class CommSafeFilter implements Filter{

	private static final Log log = LogFactory.getLog(CommSafeFilter.class);

	/**
	 * Empty, as the filter keeps no instance state to release.
	 */
	public void destroy(){
	
	}

	/**
	 * 
	 * @Title: doFilter 
	 * @Description: 对所有请求过滤 
	 *
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		// A new handler is built for each call rather than stored in a field of this filter
		// instance.
		SafeFilterHandler filterHandler = new SafeFilterHandler(
				request, response, filterChain);
		filterHandler.handle();

	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		log.info("-- 安全过滤器正在读取配置 -- ");
		SafeConfigHandler configHandler = new SafeConfigHandler(config);
		configHandler.handle();
		log.info("-- 安全过滤器完成配置读取 -- ");

	}

}
