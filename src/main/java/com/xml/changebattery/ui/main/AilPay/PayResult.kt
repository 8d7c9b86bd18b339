package com.xml.changebattery.ui.main.AilPay

/**
 * The Alipay SDK's payV2 answer: resultStatus ("9000" paid, "8000" being confirmed, anything else
 * not paid), result (the signed reply to verify) and memo (the message to show).
 */
class PayResult(rawResult: Map<String, String>?) {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    init {
        if (rawResult != null) {
            resultStatus = rawResult["resultStatus"]
            result = rawResult["result"]
            memo = rawResult["memo"]
        }
    }

}
