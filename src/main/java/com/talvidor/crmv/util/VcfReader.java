/*
 * Converts the text of a vCard into a JSONObject keyed with the names the contact form uses.
 * vcfToJson walks the card line by line and picks lines by property prefix. It pulls each value
 * through getVcfValue, which drops the property name and cleans the value.
 */
package com.talvidor.crmv.util;

import org.json.JSONException;
import org.json.JSONObject;

public class VcfReader {
    private static String BEGIN = "BEGIN:VCARD";
    private static String END = "END:VCARD";
    private static String[] keys = {"VERSION", "N", "FN", "TEL;CELL", "TEL;WORK", "TEL;WORK;FAX", "EMAIL;WORK", "URL;WORK", "ADR;WORK", "ORG;PREF;WORK", "TITLE", "ORG;WORK"};
    private static String[] valuekeys = {"VERSION", "name", "fullName", "phone", "phone", "fax", "email", "index", "address", "companyInfo", "job", "company"};

    public static JSONObject vcfToJson(String vcf) {
        JSONObject json = new JSONObject();
        // Lines are split on CRLF only; when a property repeats, the later line overwrites the
        // value already stored under its key.
        String[] list = vcf.split("\r\n");
        for (String line : list) {
            try {
                if (line.startsWith("FN")) {
                    json.put("name", getVcfValue(line));
                }
                if (line.startsWith("TEL")) {
                    // CELL takes priority over the other TEL types, and a TEL line that mentions
                    // none of CELL, FAX or WORK is dropped.
                    if (line.indexOf("CELL") >= 0) {
                        json.put("mobile1", getVcfValue(line));
                    } else if (line.indexOf("FAX") >= 0) {
                        json.put("fax", getVcfValue(line));
                    } else if (line.indexOf("WORK") >= 0 && !line.contains("FAX")) {
                        json.put("phone", getVcfValue(line));
                    }
                }
                if (line.startsWith("EMAIL")) {
                    json.put("email", getVcfValue(line));
                }
                if (line.startsWith("NICKNAME")) {
                    json.put("ailas", getVcfValue(line));
                }
                if (line.startsWith("URL")) {
                    json.put("website", getVcfValue(line));
                }
                if (line.startsWith("ADR")) {
                    // ADR and TITLE are stored only when the value's first character code lies
                    // between 913 and 65509 inclusive; an empty value yields 0 and is skipped.
                    char c = getVcfValue(line).isEmpty() ? 0 : getVcfValue(line).charAt(0);
                    if (c >= 913 && c <= 65509)
                        json.put("address", getVcfValue(line));
                }
                if (line.startsWith("TITLE")) {
                    char c = getVcfValue(line).isEmpty() ? 0 : getVcfValue(line).charAt(0);
                    if (c >= 913 && c <= 65509)
                        json.put("role", getVcfValue(line));
                }
                if (line.startsWith("ORG")) {
                    json.put("cname", getVcfValue(line));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    private static String getVcfValue(String line) {
        // 只按第一个冒号分割，值中可能含有冒号（如网址）
        String value = line.split(":", 2)[1];
        // ORG values keep only the text before the first semicolon. Other values lose every
        // semicolon and space and have ext turned into a hyphen, so "123 ext 45" becomes "123-45".
        // A matched line with no colon throws ArrayIndexOutOfBoundsException, which passes through
        // vcfToJson.
        return line.startsWith("ORG") ? value.split(";")[0] : value.replace(";", "").replace(" ", "").replace("ext", "-");
    }
}
