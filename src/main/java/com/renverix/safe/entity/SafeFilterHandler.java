package com.renverix.safe.entity;

import com.renverix.safe.config.Constant;
import com.renverix.safe.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter处理类
 * <br>关于配置文件解析请参考类
 * @see SafeConfigHandler
 * @see SafeConfig
 */
public class SafeFilterHandler
{    
    /**
     * 日志记录器
     */
    private Log log = LogFactory.getLog(SafeFilterHandler.class);
    
    /**
     * HttpServletRequest
     */
    private HttpServletRequest request = null;
    
    /**
     * HttpServletResponse
     */
    private HttpServletResponse response = null;
    
    /**
     * FilterChain
     * @see FilterChain
     */
    private FilterChain filterChain = null;
    
    /**
     * 特殊字符列表
     */
    private List<String> specialCharList = null;
    
    /**
     * 全局白名单列表
     */
    private Map<String, List<String>> globalWhiteMap = null;
    
    /**
     *当前URL忽略参数列表
     */
    private Map<String, List<String>> whiteUrlMap = null;
    
    /**
     * <p>初始化
     * <br>初始化 request、response、filterChain、specialCharList<br>
     * 、globalWhiteMap、whiteUrlMap
     * @param request HttpServletRequest请求
     * @param response HttpServletResponse请求
     * @param filterChain FilterChain链
     */
    public SafeFilterHandler(ServletRequest request, ServletResponse response,
            FilterChain filterChain) 
    {
        // Assumes HTTP. Any other request type throws ClassCastException.
        this.request  = (HttpServletRequest)request;
        this.response = (HttpServletResponse)response;
        this.filterChain = filterChain;
        //从Constant中得到一些必要的配置信息
        //整个安全过滤器全局共享数据
        this.specialCharList = Constant.safeConfig.getSpecialCharList();
        this.globalWhiteMap = Constant.safeConfig.getGlobalWhiteMap();
        
        //得到当前过滤的URL
        String url = this.request.getRequestURL().toString();
        
        String[] urlSplit = url.split(";", 2);
        
        if(urlSplit.length > 0)
        {
            url = urlSplit[0];
        }
        
        log.info("-- 安全过滤器  本次 URL --" + url);
        
        Map<String, Map<String, List<String>>> map = Constant.safeConfig.getWhiteUrlMap();
        //根据URL设置whiteUrlMap
        if(map != null && map.size() > 0)
        {
            // This is an exact string match. With no entry, whiteUrlMap stays null and only the
            // global whitelist applies.
            this.whiteUrlMap = map.get(url);
        }
    }
    
    /**
     * <p>安全过滤器步骤
     * <br>1.如果 container 为 omp时 执行：<br>
     *          1.1 设置 P3P<br>
     *          1.2 判定是否可访问当前URL,若不能,则不能访问
     * <br>2.设置 HttpOnly
     * <br>3.处理URL中的JSESSIONID
     * <br>4.处理参数中的特殊字符
     * @throws IOException
     * @throws ServletException
     */
    public void handle() throws IOException, ServletException 
    {        
        // 如果 container 为 omp 时， 设置 P3P 和可访问性
        containerHandle();

        // 设置 HttpOnly
        setHttpOnly();

        // 对 JSESSIONID的处理，不允许通过URL传递JSESSIONID
        jsessionidFilter();

        // 对参数URL中特殊字符的处理
        specialCharFilter();
        
        // 已拦截的请求不再交给下一个filter
        if(!this.response.isCommitted())
        {
            // 交给下一个filter进行处理
            this.filterChain.doFilter(request, response);
        }
    }
    
    /**
     * <p>处理不同的容器<br>
     * <br>如 omp,则调用 omp() 设置 P3P
     * @see omp()
     */
    private void containerHandle() throws IOException
    {
        // Read on each request from the shared config, so a later handle() takes effect for new
        // requests.
        String container = Constant.safeConfig.getWebContainer();
        if(Constant.WEB_CONTAINER_OMP.equals(container))
        {
            omp();
        }
    }
    
    /**
     * <p>如果是omp环境下,设置 P3P<br>
     * <br>设置 P3P： response.setHeader("P3P",
     * "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
     * @throws IOException 
     */
    private void omp() throws IOException
    {
        //设置  P3P
        this.response.setHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
        
        //设置是否可访问当前URL，若不能，则不能访问
        disableDirAccess();
    }
    
    /**
     * <p>禁止访问目录
     * @throws IOException 
     */
    private void disableDirAccess() throws IOException 
    {
        //取得相对URL(不含应用路径, 已解码)
        String uri = this.request.getServletPath();
        
        // Non-null under prefix mappings. It is appended so that the full path is resolved.
        if(this.request.getPathInfo() != null)
        {
            uri += this.request.getPathInfo();
        }
        
        String[] aryUri = uri.split(";");
        
        if(aryUri.length > 0)
        {
            uri = aryUri[0];
        }
        
        // getSession() creates a session if none exists.
        ServletContext context = this.request.getSession().getServletContext();
        
        //取得相对URL对应的绝对路径
        String path = context.getRealPath(uri);
        
        //未解压的包中没有对应的绝对路径, 无法判断是否为目录
        if(path == null)
        {
            return;
        }
        
        // "/" is excluded from the check because the application root always resolves to a
        // directory.
        File file = new File(path);
        
        //判断是否为目录,同时排除当前URL为  / 的情况
        if(!"/".equals(uri) && file.isDirectory())
        {
            //404
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        
        return;
        
    }

    
    /**
     * <p>对URL中特殊字符的处理
     * @see this.isValidChar(String name, String value)
     */
    private void specialCharFilter() throws IOException
    {
        //判断是否有特殊字符，如果有，则判断是否是白名单中参数的特殊字符，如果存在也是在白名单中的，则可以通过
        if(this.specialCharList == null || this.specialCharList.size() == 0) 
        {
            // With no special strings configured, parameters are not checked.
            return;
        }
    
        //取出参数列表，然后遍历处理
        Enumeration params = this.request.getParameterNames(); 
        
        while (params.hasMoreElements())
        {
            String name = params.nextElement().toString();
            
            String[] values = this.request.getParameterValues(name);
            
            // Every value of a multi-valued parameter is checked. The first invalid one ends the
            // check.
            for(String value : values)
            {
                boolean flag = this.isValidChar(name, value);
                if(!flag)
                {
                    log.info("-- 安全过滤器  拦截参数： " + name + " --");
                    // sendError commits the response, so handle() does not pass the request down
                    // the chain.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
            } 
        }
    }
    
    /**
     * <p>判定是否存在特殊字符，并是否非法
     * @param name 表示当前参数的名<br>
     * @param value 表示当前参数的值
     * @return 合法的，则返回true，不合法则返回false;<br>
     * 该参数无值或者参数存在白名单内，则合法,其他则非法
     * @see StringUtil#isEmpty(String str)
     * @see this.isWhiteList(Map<String, List<String>> map, String name, String chr)
     */
    private boolean isValidChar(String name, String value)
    {
        //若值为空，直接返回true
        if(StringUtil.isEmpty(value)) 
        {
            // An empty value always passes.
            return true;
        }
        
        //转换为小写
        value = value.toLowerCase();
        
        // Each configured string is a substring test on the lowercased value, e.g. "A<B" becomes
        // "a<b", which contains "<". The value passes only if every string it contains is
        // whitelisted for this name, either globally or for this URL.
        for(String chr : this.specialCharList)
        {
            int index = value.indexOf(chr);
            if(index > -1)
            {   
                //判断全局白名单中是否存在
                boolean flag = this.isWhiteList(this.globalWhiteMap, name, chr);
                //若全局白名单中不存在，则测试URL白名单中是否存在
                if(!flag)
                {
                    boolean bool = this.isWhiteList(this.whiteUrlMap, name, chr);
                    
                    if(!bool)
                    {
                        return false;
                    }
                }
            }
            
        }
        return true;
    }
    
    /**
     * <p>判定参数名和对应的值，在白名单Map中是否存在
     * @param Map<String, List<String>> map 表示白名单Map<br>
     * @param name 为参数的名<br>
     * @param chr  为参数值中的某一字符<br>
     * @return 合法的，则返回true，不合法则返回false;<br>
     * 该参数白名单中有且相匹配，则合法，其他则非法
     */
    private boolean isWhiteList(Map<String, List<String>> map, String name, String chr)
    {
        // A null or empty map never whitelists.
        if(map == null || map.size() == 0)
        {
            return false;
        }
        
        List<String> list = map.get(name);
        //验证是否有值以及值中是否含有特殊字符
        if(list != null && list.size() != 0)
        {
            // The string must equal a configured entry exactly.
            if(list.contains(chr))
            {
                return true;
            }
        }
        return false;
    }
    

    /**
     * <p>验证，对 JSESSIONID的处理, 不允许通过 URL 传递 jsessionid
     * @throws IOException
     */
    private void jsessionidFilter() throws IOException
    {
        String uri = request.getRequestURI();
        String indexJsessionId = "jsessionid=";
        // The search is case-insensitive. getRequestURI excludes the query string, so only the
        // path form ";jsessionid=" is seen.
        int index = uri.toLowerCase().indexOf(indexJsessionId);
        if(index != (-1))
        {
            // Everything up to the end of the URI is taken, e.g. "/app/a.do;jsessionid=AB12" gives
            // "AB12".
            String jsessionId = uri.substring(index + indexJsessionId.length());
            
            if(!StringUtil.isEmpty(jsessionId))
            {
                String sessionId = request.getSession().getId();
                // The current session's id passes unchecked. Any other id only has to match
                // [0-9a-zA-Z]*, so "AB-12" is rejected while "XY99" passes.
                if(!sessionId.equals(jsessionId))
                {
                    boolean flag = this.isValidJsessionid(jsessionId);
                    if(!flag)
                    {
                        // The committed response makes handle() skip the chain.
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                }
            }    
        } 
    }
    
    /**
     * <p>
     * 验证JSESSIONID 是否符合匹配规则[0-9a-zA-Z]*
     * @param jsessionid 以URL传递进来的JSESSIONID
     * @return true符合或false不符合
     * @see String 
     */
    private boolean isValidJsessionid(String jsessionid) 
    {
        // matches() tests the whole string, not a substring.
        if(!jsessionid.matches(Constant.JSESSIONID_MATCHES))
        {
            return false;
        }
        return true;
        
    }
    
    /**
     * <p>设置 HttpOnly<br>
     * 验证SESSIONID 是否符合匹配规则[0-9a-zA-Z\-\_\!]*
     * @see String
     */
    private void setHttpOnly()
    {
        // getSession() creates a session when none exists, so the cookie is written on every
        // request that passes through.
        String sessionid = this.request.getSession().getId();
        //regex 匹配 /^[0-9a-zA-Z\-\_\!]*$/, 不匹配时保留容器自身的会话Cookie
        if(!sessionid.matches(Constant.SESSIONID_MATCHES))
        {
            return ;
        } 
        
        //Path为应用路径, 否则浏览器只在当前目录下带回该Cookie
        response.setHeader("Set-Cookie", "JSESSIONID=" + sessionid + ";Path=" + this.request.getContextPath() + "/;HttpOnly");
        return ;       
        
    }

}
