package com.renverix.safe.util;

/**
 * 字符串工具类
 */
public class StringUtil
{
    /**
     * <p>判定字符串是否为空
     * @param str 待判定的字符串
     * @return 为null或空字符串时返回true，否则返回false
     */
    public static boolean isEmpty(String str)
    {
        // Null is tested first; a string of only spaces is not empty.
        return str == null || str.length() == 0;
    }
}
