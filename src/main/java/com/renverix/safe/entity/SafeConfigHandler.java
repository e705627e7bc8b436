/*
 * Reads the filter's XML configuration from a web-application resource and turns it into a
 * SafeConfig that SafeFilterHandler consults on every request. The constructor parses the document
 * at once and keeps its root element, and handle() then fills the object one section at a time
 * before publishing it through Constant.safeConfig. A missing or childless list or map section
 * leaves the matching field null, which the request filter reads as nothing configured. Child
 * elements are read by position and not by element name, and their text is trimmed.
 */
package com.renverix.safe.entity;

import com.renverix.safe.config.Constant;
import com.renverix.safe.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 解析过滤器配置XML文件,存于SafeConfig实体类中
 * <br>关于XML配置文件请参考自定义的XML格式
 * @see SafeConfig
 * @see com.renverix.safe.config.Constant
 */
public class SafeConfigHandler
{
    /**
     * 日志记录器
     */
    private static final Log log = LogFactory.getLog(SafeConfigHandler.class);
    
    /**
     * 安全过滤器配置对象
     * @see SafeConfig
     */
    private SafeConfig safeConfig = new SafeConfig();
    
    /**
     * XML配置根节点
     */
    private Element root = null;
    
    /**
     * Filter配置对象
     */
    private FilterConfig config = null;
    
    /**
     * <p>初始化Filter配置对象, 并换取XML配置根节点
     * @param config Filter配置对象
     */
    public SafeConfigHandler(FilterConfig config)
    {
        // Must be set before configRoot(), which reads both the init parameter and the servlet
        // context from it.
        this.config = config;
        
        // Parsing happens here, so if it fails root stays null and handle() has no document to
        // read.
        configRoot();

    }
    
    /**
     * <p>开始解析Filter配置文件
     */
    public void handle()
    {
        setSafeConfig();
        
        // Publishes only after all four sections are read; until then Constant.safeConfig keeps
        // its previous object, which starts out empty.
        Constant.safeConfig = this.safeConfig;
    }
    
    /**
     * <p>对配置信息类逐个赋值
     */
    private void setSafeConfig()
    {
        // Each step reads root directly, so this sequence needs the constructor's parse to have
        // succeeded; the order itself does not matter, since each step writes a different field.
        baseSafeConfig();

        specialCharList();
        
        globalWhiteMap();
        
        whiteUrlMap();    
        
    }
    
    /**
     * <p>取得XmL配置根节点
     */
    private void configRoot()
    {
        // The init parameter names a path inside the web application, and if no resource exists
        // there the stream is null.
        String path = config.getInitParameter(Constant.CONFIG_FILE_PATH);
        ServletContext context = config.getServletContext();
        InputStream in = context.getResourceAsStream(path);
        SAXBuilder builder = new SAXBuilder();
        // 不解析外部实体
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {
            Document document = builder.build(in);
            root = document.getRootElement();
        }
        catch(Exception e)
        {
            // Only the message is logged, and root remains null.
            log.error(e.getMessage());
        }
        finally
        {
            // The stream is closed whether or not parsing succeeded, and a failure while closing
            // is ignored.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    ;
                }
            }
        }
    }
    
    /**
     * <p>得到容器名
     */
    private void baseSafeConfig()
    {
        Element e = null;
        // webContainer
        e = root.getChild(Constant.XML_WEB_CONTAINER);
        if(e != null)
        {
            // The text is trimmed, so " 0 " matches Constant.WEB_CONTAINER_OMP; a missing element
            // leaves webContainer null, and the P3P and directory checks are then skipped.
            String webContainer = e.getTextTrim();
            log.info("-- 安全过滤器配置读取   容器 --" + webContainer);
            this.safeConfig.setWebContainer(webContainer);
        }
    }
    
    /**
     * <p>得到特殊字符列表
     */
    @SuppressWarnings("unchecked")
    private void specialCharList()
    {
        // specialCharList
        Element eSpecialCharList = root.getChild(Constant.XML_SPEC_CHAR_LIST);
        if(eSpecialCharList != null)
        {
            // getChildren() returns every child element whatever its name, so each child adds one
            // entry in document order.
            List list = eSpecialCharList.getChildren(); 
            if(list != null)
            {
                int size = list.size();
                if(size > 0)
                {
                    List<String> specialCharList = new ArrayList<String>();
                    log.info("-- 安全过滤器配置读取   特殊字符列表 --");
                    for(int i = 0; i < size; i++)
                    {
                        Element e = (Element)list.get(i);
                        String chr = e.getTextTrim();
                        log.info(chr);
                        specialCharList.add(chr);
                    }
                    // Set only when at least one child exists; otherwise the field stays null and
                    // SafeFilterHandler skips the character checks entirely.
                    this.safeConfig.setSpecialCharList(specialCharList);
                }
            }
        }
    }
    
    /**
     * <p>得到全局白名单Map
     */
    @SuppressWarnings("unchecked")
    private void globalWhiteMap()
    {
        // globalWhiteMap
        Element eGlobalParamWhiteList = root.getChild(Constant.XML_GOL_PARAM_LIST);
        if(eGlobalParamWhiteList != null)
        {
            List paramList = eGlobalParamWhiteList.getChildren(); 
            
            int paramSize = paramList.size();
            
            if(paramSize > 0)
            {
                Map<String, List<String>> globalWhiteMap = new HashMap<String, List<String>>();
                log.info("-- 安全过滤器配置读取   全局白名单 --");
                for(int i = 0; i < paramSize; i++)
                {
                    Element e = (Element)paramList.get(i);
                    // The name attribute is trimmed, so name=" q " becomes the key "q"; a blank
                    // name is logged and then skipped.
                    String key = e.getAttributeValue(Constant.XML_ATTR_NAME).trim();
                    
                    log.info("-- 全局白名单 参数名 --" + key);
                    
                    if(!StringUtil.isEmpty(key))
                    {
                        // A named entry with no children maps to an empty list, which isWhiteList
                        // treats as allowing nothing.
                        List<String> charList = new ArrayList<String>();    
                        
                        List eCharList = e.getChildren(); 
                        
                        int charSize = eCharList.size();
                        
                        log.info("-- " + key + " 对应的忽略字符 --");
                        for(int j = 0; j < charSize; j++)
                        {
                            Element eChar = (Element)eCharList.get(j);
                            String chr = eChar.getTextTrim();
                            log.info(chr);
                            charList.add(chr);
                        }
                        // A repeated name replaces the earlier list rather than merging with it.
                        globalWhiteMap.put(key, charList);
                    }
                }
                // For a section with one child name="q" holding two children with the texts "<"
                // and ">", the result is {q=[<, >]}.
                this.safeConfig.setGlobalWhiteMap(globalWhiteMap);
            }
        }
    }
    
    /**
     * <p>得到白名单URLMap
     */
    @SuppressWarnings("unchecked")
    private void whiteUrlMap()
    {
        // whiteUrlMap
        Element eWhiteUrlList = root.getChild(Constant.XML_WHITE_URL_LIST);
        if(eWhiteUrlList != null)
        {
            List urlList = eWhiteUrlList.getChildren(); 
            
            if(urlList != null)
            {
                int urlSize = urlList.size();
                if(urlSize > 0)
                {
                    Map<String, Map<String, List<String>>> whiteUrlMap = new HashMap<String, Map<String, List<String>>>();
                    log.info("-- 安全过滤器配置读取   URL白名单 --");
                    for(int i = 0; i < urlSize; i++)
                    {
                        Element e = (Element)urlList.get(i);
                        String key = e.getAttributeValue(Constant.XML_ATTR_URL).trim();
                        
                        log.info("-- URL白名单  URL --" + key);
                        
                        if(!StringUtil.isEmpty(key))
                        {
                            List paramList = e.getChildren();
                            if(paramList != null)
                            {
                                int paramSize = paramList.size();
                                
                                // A URL with no parameter children is not added at all.
                                if(paramSize > 0)
                                {
                                    Map<String, List<String>> paramMap = new HashMap<String, List<String>>();
                                    
                                    for(int j = 0; j < paramSize; j++)
                                    {
                                        Element eParam = (Element)paramList.get(j);
                                        
                                        String subKey = eParam.getAttributeValue(Constant.XML_ATTR_NAME).trim();
                                        
                                        log.info("--URL " + key + " 对应的忽略参数 --" + subKey);
                                        
                                        if(!StringUtil.isEmpty(subKey))
                                        {
                                            List eCharList = eParam.getChildren();
                                            if(eCharList != null)
                                            {
                                                int charSize = eCharList.size();
                                                // Unlike the global list, a parameter with no
                                                // character children is left out of paramMap instead
                                                // of mapping to an empty list.
                                                if(charSize > 0)
                                                {
                                                    List<String> charList = new ArrayList<String>();
                                                    
                                                    log.info("--参数  " + subKey + " 对应的忽略字符 --"+subKey);
                                                    
                                                    for(int k = 0; k < charSize; k++)
                                                    {
                                                        Element eChar = (Element)eCharList.get(k);
                                                        if(eChar != null)
                                                        {
                                                            String chr = eChar.getTextTrim(); 
                                                            log.info(chr);
                                                            charList.add(chr);
                                                        }
                                                    }
                                                    // A repeated parameter name under the same URL
                                                    // replaces the earlier list.
                                                    paramMap.put(subKey, charList);
                                                }
                                            }
                                        }
                                    }
                                    // Added even when every parameter was skipped, which leaves an
                                    // empty map for that URL; a repeated URL replaces the earlier
                                    // map.
                                    whiteUrlMap.put(key, paramMap);
                                }
                            }
                        }
                    }
                    // Set whenever the section had at least one child, even if no entry survived
                    // the checks.
                    this.safeConfig.setWhiteUrlMap(whiteUrlMap);
                }
            }        
        }

    }
    
}
