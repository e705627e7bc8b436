/*
 * Plain holder for the parsed filter settings: SafeConfigHandler fills it and SafeFilterHandler
 * reads it through Constant.safeConfig. Setters keep the passed reference as it is, and a field
 * whose section was absent or had no children stays null.
 */
package com.renverix.safe.entity;

import java.util.List;
import java.util.Map;

/**
 * 定义安全过滤器的参数配置
 * <br>相当于配置XML文件的实体类--配置文件
 */
public class SafeConfig
{
    /**
     * 配置XML--WebContainer节点
     */
    private String webContainer;
    
    /**
     * 配置XML--SpecialCharList节点List
     */
    private List<String> specialCharList;
    
    /**
     * 配置XML--GlobalParamWhiteList节点Map
     */
    private Map<String, List<String>> globalWhiteMap;
    
    /**
     * 配置XML--WhiteUrlList节点Map
     */
    private Map<String, Map<String, List<String>>> whiteUrlMap;

    public String getWebContainer()
    {
        return webContainer;
    }

    public void setWebContainer(String webContainer)
    {
        this.webContainer = webContainer;
    }

    public List<String> getSpecialCharList()
    {
        return specialCharList;
    }

    public void setSpecialCharList(List<String> specialCharList)
    {
        this.specialCharList = specialCharList;
    }

    /**
     * Keyed by request-parameter name, and each list holds the special-character entries that
     * parameter may contain on any URL.
     */
    public Map<String, List<String>> getGlobalWhiteMap()
    {
        return globalWhiteMap;
    }

    public void setGlobalWhiteMap(Map<String, List<String>> globalWhiteMap)
    {
        this.globalWhiteMap = globalWhiteMap;
    }

    /**
     * Keyed by full request URL and then by parameter name, giving the entries that one parameter
     * may contain only on that URL.
     */
    public Map<String, Map<String, List<String>>> getWhiteUrlMap()
    {
        return whiteUrlMap;
    }

    public void setWhiteUrlMap(Map<String, Map<String, List<String>>> whiteUrlMap)
    {
        this.whiteUrlMap = whiteUrlMap;
    }
    
    
    
}
