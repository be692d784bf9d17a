/*
 * Final step of the signature print flow: with both signature bitmaps in hand, it prints a
 * collection receipt made of header, order details, payment fields and the two signatures.
 * PrintOverCustomerSign supplies the record and the customer image, and the activity supplies the
 * payment values.
 */
package com.talvidor.crmv.activity

import android.graphics.Bitmap
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString

internal class PrintOverServiceSign(
    private val outer: PrintOverCustomerSign,
    private val customerSign: Bitmap) : ((Bitmap?) -> Unit) {

    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null) {

            // The payment fields are read by name from the live form, so they print whatever is
            // currently shown; a missing field prints as an empty string.
            val payModel = outer.activity.getFieldViewModel("extend17")
            val payType = payModel?.showString ?: ""

            val payMoneyModel = outer.activity.getFieldViewModel("extend50")
            val payMoney = payMoneyModel?.showString ?: ""

            try {

                // A dashed divider frames the receipt at both top and bottom.
                PrintUtil.printText(2, 3, false, false,
                        "------------------------------------------------------\n")

                PrintUtil.printText(2, 5, true, true,
                        "代收货款\n")

                PrintUtil.printLine(1)

                // Order number, customer name, address and phone are read from the nested objects
                // of the record held by PrintOverCustomerSign.
                PrintUtil.printText(1, 3, false, false,
                        "工单号:${outer.record.parseString("decode")}\n")
                PrintUtil.printText(1, 3, false, false,
                        "客户名称:${outer.record.parseJSONObject("customer").parseString("name")}\n")
                PrintUtil.printText(1, 3, false, false,
                        "安装地址:${outer.record.parseJSONObject("customerAddress").parseString("address")}\n")
                PrintUtil.printText(1, 3, false, false,
                        "电话:${outer.record.parseJSONObject("contact").parseString("mobile1")}\n")
                PrintUtil.printText(1, 3, false, false,
                        "收款方式:$payType\n")
                PrintUtil.printText(1, 3, false, false,
                        "实收金额:$payMoney\n")

                PrintUtil.printText(1, 3, false, false,
                        "客户签名:\n")

                // The customer signature, captured in the earlier step, prints before the
                // service-staff signature passed to this call.
                PrintUtil.printBitmap(customerSign)

                PrintUtil.printLine(1)

                PrintUtil.printText(1, 3, false, false,
                        "服务人员签名:\n")

                PrintUtil.printBitmap(bitmap)

                PrintUtil.printLine(1)

                PrintUtil.printText(2, 3, false, false,
                        "------------------------------------------------------\n")

                // Blank lines are fed after the content, and start() comes last, so nothing after
                // it is queued.
                PrintUtil.printLine(15)
                PrintUtil.start()
            } catch (e: Exception) {
                e.printStackTrace()
                Global.showMessage("打印失败")
            }

        } else {
            // Without the second bitmap nothing is printed, even though the customer signature
            // decoded.
            Global.showMessage("服务人员签名解析失败")
        }
    }

}
