package com.xml.changebattery.http.bean

/**
 * 交易记录
 *
 */
class TransactionBean {
    var transType: String? = null //交易类型
    var transTypeName: String? = null //交易类型名称
    /**
     * Cost and time are kept as strings, so no number or date parsing happens here.
     */
    var transCost: String?= null //费用
    var transTime: String?= null //时间
    var payMsg: String?= null
    var color : String? = null //字体颜色
}
