package com.talvidor.crmv.viewModels

/**
 * 样式
 */
enum class WorkbenchItemStyle {
    PLAIN, // 纯文本 包含列表
    LIST, // 列表 大标题 副标题 单一数据
    /**
     * WorkbenchItemProportionModel always reports this style, whichever DataType it holds.
     */
    PROPORTION, // 本月统计 自定义统计
    BAR_CHART, // 柱状图
    GAUGES_CHART, // 仪表盘
    LINE_CHART, // 折线图
    FUNNEL_CHART, // 漏斗图
    WEB_CHART, // 图表 内嵌 web
    NEW_BULLETIN // 公告
}
