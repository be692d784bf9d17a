/*
 * Validates strings against fixed regular expressions for numbers, letters, passwords, phone and
 * fax numbers, email, URLs and server timestamps, and against patterns supplied by the caller.
 * Every public check goes through match, which compiles the pattern and requires it to cover the
 * whole input.
 */
package com.talvidor.crmv.helper

object PatternMatchHelper {

    /**
     * Uses "*", so an empty string passes; the letter and number-or-letter patterns below behave
     * the same way.
     */
    private const val numberPattern: String = "^\\d*$"

    private const val letterPattern: String = "^[a-zA-Z]*$"

    private const val numberOrLetterPattern:String = "^[a-z0-9A-Z]*$"

    /**
     * Requires at least eight characters, including a digit, a letter and a character that is
     * neither a digit, a letter nor whitespace.
     */
    private const val passwordPattern:String = "^(?=.*\\d)(?=.*[a-zA-Z])(?=.*[^\\da-zA-Z\\s]).{8,}$"

    private const val mobilePhonePattern:String = "^(0{0,1}1[0-9]{10}\$)|(1\\d{10}\$)\$"

    private const val telephonePattern:String = "^(([0\\+]\\d{2,3}[-_－—]?)?(0\\d{2,3})[-_－—]?)(\\d{7,8})(-(\\d{3,5}))?\$"

    private const val faxPattern:String = "^([(]?\\d{3,4}[-,),\\s]?)?\\d{7,8}$"

    private const val emailPattern:String = "^([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})\$"

    private const val urlPattern:String = "^(https?:\\/\\/)?([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w \\.-]*)*\\/?\$"

    private const val serverDatePattern = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$"

    fun matchPhoneNumber(string: String): Boolean {
        // True when the input passes either the mobile pattern or the landline pattern.
        return this.match(mobilePhonePattern, string) || this.match(telephonePattern, string)
    }

    fun matchMobilePhone(string: String): Boolean {
        return this.match(mobilePhonePattern, string)
    }

    fun matchTelephone(string: String): Boolean {
        return this.match(telephonePattern, string)
    }

    fun matchFax(string: String): Boolean {
        return this.match(faxPattern, string)
    }

    fun matchEmail(string: String): Boolean {
        return this.match(emailPattern, string)
    }

    fun matchURL(string: String): Boolean {
        return this.match(urlPattern, string)
    }

    fun matchServerDate(string: String): Boolean {
        return this.match(serverDatePattern, string)
    }


    fun matchNumber(string: String): Boolean {
        return this.match(numberPattern, string)
    }

    fun matchLetter(string: String): Boolean {
        return this.match(letterPattern, string)
    }

    fun matchNumberOrLetter(string: String): Boolean {
        return this.match(numberOrLetterPattern, string)
    }

    fun matchPassword(string: String): Boolean {
        return this.match(passwordPattern, string)
    }

    /**
     * Strips one leading and one trailing "/", so a literal written as "/^a+$/" runs as "^a+$". A
     * lone "/" is kept as it is, because both strips require a length above one.
     */
    fun matchRegex(pattern: String, string: String): Boolean {
        var pattern = pattern
        if(pattern.startsWith("/") && pattern.length > 1){
            pattern = pattern.substring(1)
        }
        if(pattern.endsWith("/") && pattern.length > 1){
            pattern = pattern.substring(0,pattern.length-1)
        }
        return this.match(pattern,string)
    }

    private fun match(pattern: String, string: String): Boolean {
        // The pattern is compiled on every call, and an invalid pattern passed through matchRegex
        // throws PatternSyntaxException instead of returning false.
        return pattern.toRegex().matches(string)
    }

}
