/*
 * Holds the names of the XML elements and attributes that SafeConfigHandler looks up, the
 * session-id patterns that SafeFilterHandler checks, and the one public, mutable SafeConfig that
 * every request reads. That SafeConfig starts out empty, and SafeConfigHandler.handle() replaces
 * it with a whole new object.
 */
package com.renverix.safe.config;

import com.renverix.safe.entity.SafeConfig;

/**
 * 定义常量
 */
public class Constant
{
    /**
     * Name of the filter init parameter whose value is the resource path of the XML file, not the
     * path itself.
     */
    public static final String CONFIG_FILE_PATH = "CONFIG_FILE_PATH";
    
    /**
     * Compared with the trimmed WebContainer text, and SafeFilterHandler adds the P3P header and
     * rejects directory URLs only on an exact match.
     */
    public static final String WEB_CONTAINER_OMP = "0";
    
    //*************************XML配置相关常量定义--start*******************************
    /**
     * XML节点名--WebContainer
     */
    public static final String XML_WEB_CONTAINER = "WebContainer";
    
    /**
     * XML节点名--SpecialCharList
     */
    public static final String XML_SPEC_CHAR_LIST = "SpecialCharList";
    
    /**
     * XML节点名--GlobalParamWhiteList
     */
    public static final String XML_GOL_PARAM_LIST = "GlobalParamWhiteList";
    
    /**
     * XML节点名--WhiteUrlList
     */
    public static final String XML_WHITE_URL_LIST = "WhiteUrlList";
    
    /**
     * XML属性名--name
     */
    public static final String XML_ATTR_NAME = "name";
    
    /**
     * XML属性名--url
     */
    public static final String XML_ATTR_URL = "url";
    //****************************XML配置相关常量定义--end**************************/
    
    /**
     * 正则表达式--用来验证JSESSIONID
     */
    public static final String JSESSIONID_MATCHES = "[0-9a-zA-Z]*";
    
    /**
     * 正则表达式--用来验证SESSIONID
     */
    public static final String SESSIONID_MATCHES = "[0-9a-zA-Z\\-\\_\\!]*";
    
    /**
     * SafeConfig安全过滤器XML配置对象
     * @see com.renverix.safe.entity.SafeConfig
     */
    public static SafeConfig safeConfig = new SafeConfig();
    
    
}
