/*
 * Adds String extensions: an MD5 hex digest, the pixel width of text at a given size, and the
 * conversion of a numeric string into Chinese uppercase currency wording built from four-digit
 * groups.
 */
package com.talvidor.crmv.helper

import android.graphics.Paint
import android.graphics.Rect

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * An empty string yields null; any other input gives 32 lowercase hex characters of its UTF-8
 * bytes.
 */
fun String.toMD5(): String? {
    return if (isEmpty()) null
    else try {
        var md5: String? = ""
        val instance = MessageDigest.getInstance("MD5")
        val bs = instance.digest(this.toByteArray(Charsets.UTF_8))
        for (i in bs.indices) {
            // Bytes below 16 give one hex digit and are padded, e.g. 0x0A becomes "0a".
            var tmp = Integer.toHexString(bs[i].toInt() and 0xFF)
            if (tmp.length == 1) {
                tmp = "0$tmp"
            }
            md5 += tmp
        }
        md5
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        null
    }
}

fun String.strWidth(textSize: Float): Int {
    val rect = Rect()
    val paint = Paint()
    paint.textSize = textSize
    // The result is the width of the tight bounding box of the glyphs, measured with a new default
    // Paint on each call.
    paint.getTextBounds(this, 0, this.length, rect)
    return rect.width()
}

fun String.toChineseCapital(): String {
    // Text that does not parse as a number is returned unchanged.
    val number = toDoubleOrNull() ?: return this
    // The amount is rounded to whole cents, e.g. "3.456" becomes 346 cents, giving 3 yuan and 46
    // cents.
    var numberOfCents = Math.round(number * 100)
    var integerPart = numberOfCents / 100
    val decimalPart = (numberOfCents % 100).toInt()

    val chineseDigits = listOf("零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖")
    // Converts one group of 0 to 9999, inserting 零 for zero gaps. For example 1005 gives 壹仟零伍,
    // while 5 gives 零伍, and that leading 零 is removed at the end when nothing comes before it.
    fun chineseDigits(n: Int): String {
        if (n >= 10000) return ""
        var sb = ""
        val thousands = n / 1000
        if (thousands != 0) {
            sb += chineseDigits[thousands]
            sb += "仟"
        } else
            if (n / 100 != 0)
                sb += "零"
        val belowThousand = n % 1000
        val hundreds = belowThousand / 100
        if (hundreds != 0) {
            sb += chineseDigits[hundreds]
            sb += "佰"
        } else if (belowThousand / 10 != 0)
            sb += "零"
        val belowHundred = belowThousand % 100
        val tens = belowHundred / 10
        if (tens != 0) {
            sb += chineseDigits[tens]
            sb += "拾"
        } else if (belowHundred != 0)
            sb += "零"
        val ones = belowHundred % 10
        if (ones != 0)
            sb += chineseDigits[ones]
        return sb
    }
    var unitPart = ""
    if (number > 1000000000000) return "大于万亿"
    if (integerPart >= 100000000) {
        // Example: 10005 builds 零壹万 and then 零伍元, which becomes 壹万零伍元 once the leading 零 is
        // stripped.
        unitPart += chineseDigits((integerPart / 100000000).toInt())
        unitPart += "亿"
        integerPart %= 100000000
    }
    if (integerPart >= 10000) {
        unitPart += chineseDigits((integerPart / 10000).toInt())
        unitPart += "万"
        integerPart %= 10000
    }
    if (integerPart >= 1) {
        unitPart += chineseDigits(integerPart.toInt())
        unitPart += "元"
    }
    if (decimalPart != 0) {
        // 小数点
        unitPart += "零"
        val tenths = decimalPart / 10
        if (tenths != 0) {
            unitPart += chineseDigits[tenths]
            unitPart += "角"
        }
        val hundredths = decimalPart % 10
        if (hundredths != 0) {
            unitPart += chineseDigits[hundredths]
            unitPart += "分"
        }
    }
    // Leading 零 characters are removed. "0.5" gives 伍角, and zero gives
    // an empty string.
    while (unitPart.startsWith("零"))
        unitPart = unitPart.removePrefix("零")
    return unitPart
}
