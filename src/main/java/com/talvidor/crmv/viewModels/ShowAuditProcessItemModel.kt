/*
 * Represents one row of an audit-process list. A row is either a process node built from JSON or a
 * header row built from a title alone, with isTitle marking which. The JSON constructor fills
 * summary texts: title, subtitle as "assignee-result", rightTitle as the formatted end time, and
 * content. It also fills label/value pairs whose labels come from LanguagesHelper and whose values
 * come from the node's fields. The title constructor leaves everything else empty.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class ShowAuditProcessItemModel {
    val data: JSONObject
    val title: String
    val subtitle: String
    val rightTitle: String
    val content: String
    val isTitle: Boolean

    val mingcheng: String
    val mingcheng_content: String
    val start: String
    val start_content: String
    val end: String
    val end_content: String
    val ren: String
    val ren_content: String
    val result: String
    val result_content: String
    val other: String
    val other_content: String

    constructor(data: JSONObject) {
        this.data = data
        this.title = data.parseString("name")
        // date is null when "endTime" is missing or does not parse, and that null also drives the
        // result text below.
        val date = data.parseString("endTime").toDateOfServiceFormat()
        this.rightTitle = date?.toStringOfDefaultPattern() ?: ""
        val assigneeName = data.parseString("assigneeName")
        var auditResult = data.parseString("auditResult")
        // With no end time, the node shows as pending even if auditResult is set. An ended node
        // with an empty result shows as not adopted. For example, assigneeName "A" with no endTime
        // gives "A-" followed by the pending text.
        if (date == null) {
            auditResult = LanguagesHelper.uiMyTaskWFToBeAudited
        } else if (auditResult.isEmpty()) {
            auditResult = LanguagesHelper.uiMyTaskWFNotAdopt
        }
        this.subtitle = "$assigneeName-$auditResult"
        // has() checks only that the key is present, so an empty "comment" still takes precedence
        // over "deleteReason".
        this.content = if (data.has("comment")) {
            data.parseString("comment")
        } else {
            data.parseString("deleteReason")
        }
        this.isTitle = false


        this.mingcheng = LanguagesHelper.mingcheng_new
        this.mingcheng_content = data.parseString("name")
        this.start = LanguagesHelper.start_new

        val startDate = data.parseString("startTime").toDateOfServiceFormat()
        this.start_content = startDate?.toStringOfDefaultPattern() ?: ""
        this.end = LanguagesHelper.end_new
        val endDate = data.parseString("auditTime").toDateOfServiceFormat()
        val end_content = data.parseString("auditTime")
        // Falls back to the raw "auditTime" string when it cannot be parsed as a date.
        this.end_content = endDate?.toStringOfDefaultPattern() ?: end_content
        this.ren = LanguagesHelper.ren_new
        this.ren_content = data.parseString("assigneeName")
        this.result = LanguagesHelper.result_new
        // Holds the raw auditResult, without the pending or not-adopted substitutions used in
        // subtitle.
        this.result_content = data.parseString("auditResult")
        val commentType = data.parseString("commentType")
        // For ordinary comments, a non-empty "comment" is used. Otherwise "deleteReason" is used,
        // unless it is empty, "completed" or "deleted". In that case the empty comment is read
        // again, so these status words are never shown.
        if (commentType != "inquiry" && commentType != "answer") {
            var other_content = data.parseString("comment")
            if (other_content.isEmpty()) {
                other_content = data.parseString("deleteReason")
                if (other_content.isEmpty() || other_content == "completed" || other_content == "deleted") {
                    other_content = data.parseString("comment")
                }
            }

            this.other = LanguagesHelper.yijian_new

            this.other_content = other_content
        } else {
            // Inquiry and answer entries use the inquiry label and the raw comment.
            this.other = LanguagesHelper.xunwen_new

            this.other_content = data.parseString("comment")
        }
    }

    /**
     * Header row: data is an empty JSONObject rather than null, so callers can still read it.
     */
    constructor(title: String) {
        this.data = JSONObject()
        this.title = title
        this.subtitle = ""
        this.rightTitle = ""
        this.content = ""
        this.isTitle = true

        this.mingcheng = ""
        this.mingcheng_content = ""
        this.start = ""
        this.start_content = ""
        this.end = ""
        this.end_content = ""
        this.ren = ""
        this.ren_content = ""
        this.result = ""
        this.result_content = ""
        this.other = ""
        this.other_content = ""
    }
}
