/*
 * Process-wide mutable store for the token, device identity, bind time and server time, starting
 * empty, zero, or at the time of first access.
 */
package com.cyralor.core

import java.util.Date

object LocalData
{
    /**
     * token 时间
     */
    @JvmStatic
    var tokenTime = 0L
    /**
     * token
     */
    @JvmStatic
    var token = ""
    /**
     * 设备id
     */
    @JvmStatic
    var deviceId = ""
    /**
     * 设备编号
     */
    @JvmStatic
    var deviceNo = ""
    /**
     * 绑定时间字符串
     */
    @JvmStatic
    var bindTime = ""
    /**
     * 服务器时间
     */
    @JvmStatic
    var serverNowDate = Date()
}
