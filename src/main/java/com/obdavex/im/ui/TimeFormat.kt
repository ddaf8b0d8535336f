/*
 * Turns ISO-8601 instant strings into Chinese-style labels for conversation lists, bubble times
 * and date dividers. Every public function first calls parse, which gives null for null, blank or
 * unparseable input. The function then returns an empty string, or true in shouldShowDivider. Day
 * comparisons use local dates in the given zone, which defaults to the system zone. Callers can
 * pass now to get repeatable results.
 */
package com.obdavex.im.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * 会话 / 消息的时间格式化。
 *
 * 输入均为 ISO-8601 时间字符串。
 */
object TimeFormat {
    /**
     * DateTimeFormatter is immutable, so one shared instance per pattern serves every call.
     */
    private val clockFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val dateFormatter = DateTimeFormatter.ofPattern("MM-dd")
    private val fullFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    /**
     * The divider patterns use unpadded M and d, so the third month's fifth day renders as 3月5日,
     * while dateFormatter gives 03-05.
     */
    private val dividerFormatter = DateTimeFormatter.ofPattern("M月d日")
    private val dividerYearFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日")

    /**
     * Instant.parse needs a Z or offset suffix; a local date-time string without one throws and
     * becomes null here.
     */
    private fun parse(iso: String?, zone: ZoneId): Instant? =
        if (iso.isNullOrBlank()) null else try { Instant.parse(iso) } catch (e: Exception) { null }

    /** 会话列表 / 消息时间标签：今天 → 时:分；昨天 → 昨天；2～6 天前 → 星期几；本年 → 月-日；跨年 → 年-月-日。 */
    fun listTime(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso, zone) ?: return ""
        val time = instant.atZone(zone)
        // Days are compared as calendar dates in zone, not as 24-hour spans, so a message sent at
        // 23:50 shows 昨天 just ten minutes later.
        val today = now.atZone(zone).toLocalDate()
        val date = time.toLocalDate()
        return when {
            date == today -> time.format(clockFormatter)
            date == today.minusDays(1) -> "昨天"
            // This branch is reached only when the gap is not 0 or 1 days. For example, if today
            // is Thursday and date is Monday, diff is 3, dayOfWeek is 1, and the label is 周一.
            // Future dates give a negative diff and fall through to the year rules.
            ChronoUnit.DAYS.between(date, today).let { diff -> diff in 2L..6L } -> chineseWeekday(date.dayOfWeek.value)
            date.year == today.year -> time.format(dateFormatter)
            else -> "${date.year}-${time.format(dateFormatter)}"
        }
    }

    /** 气泡内的具体时间：只显示 时:分。 */
    fun clock(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso, zone) ?: return ""
        return instant.atZone(zone).format(clockFormatter)
    }

    /** 完整日期时间：`yyyy-MM-dd HH:mm`。 */
    fun full(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso, zone) ?: return ""
        return instant.atZone(zone).format(fullFormatter)
    }

    /** 聊天区日期分隔条：今天 / 昨天 / M月d日 / yyyy年M月d日。 */
    fun divider(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso, zone) ?: return ""
        val date = instant.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return when {
            date == today -> "今天"
            date == today.minusDays(1) -> "昨天"
            date.year == today.year -> date.format(dividerFormatter)
            else -> date.format(dividerYearFormatter)
        }
    }

    /** 两条相邻消息之间是否显示日期分隔条：任一时间无法解析、跨天，或间隔不少于 5 分钟。 */
    fun shouldShowDivider(previousIso: String?, currentIso: String?, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        // A timestamp that cannot be parsed always gets a divider.
        val previous = parse(previousIso, zone) ?: return true
        val current = parse(currentIso, zone) ?: return true
        if (previous.atZone(zone).toLocalDate() != current.atZone(zone).toLocalDate()) return true
        // The gap is counted in whole minutes, rounded down. A gap of 4 min 59 s gives 4 and no
        // divider; exactly 5 min gives true. If current is earlier than previous, the count is
        // negative and returns false.
        return ChronoUnit.MINUTES.between(previous, current) >= 5
    }

    /**
     * day is the ISO day of the week, 1 for Monday through 7 for Sunday; 7 and any other value map
     * to 周日.
     */
    private fun chineseWeekday(day: Int): String = when (day) {
        1 -> "周一"
        2 -> "周二"
        3 -> "周三"
        4 -> "周四"
        5 -> "周五"
        6 -> "周六"
        else -> "周日"
    }
}
