/*
 * Holds the login reply fields, each a nullable string. The setters are private, so code outside
 * the class can only read these values.
 */
package com.xml.changebattery.http.bean

/**
 * 登录参数
 *
 */
class LoginBean {
    var depositFlag: String? = null //是否派发押金
        private set
    var checkFlag: String? = null //是否支持电池检测
        private set
    var powerFlag: String? = null //是否支持电池充电
        private set
    var userId: String? = null //商城用户ID
        private set
    var sessionId: String? = null //商城SessionId
        private set
    var useCardId: String? = null //电池租赁卡Id
        private set
    var useCardInvalidDate: String? = null //卡失效时间
        private set
}
