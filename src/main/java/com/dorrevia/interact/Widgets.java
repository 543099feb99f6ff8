/*
 * Serves two web-module AJAX endpoints that write JavaScript object literals straight to the
 * response. getTasks reads schedule rows from a ResultSet the caller placed in the request under
 * "query". For each row it finds the first of the next seven days on which the row occurs, orders
 * the entries and writes one requested page of them. getWeather fetches a weather XML document for
 * the city in the "query.WEATHER_CITY" attribute and parses it with external entities disabled. It
 * then uses the two private helpers to pull the current conditions and each forecast day into the
 * reply.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.CollectUtil;
import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * web模块相关ajax标准接口
 */
public class Widgets {

    /**
     * 获取日程提醒
     */
    public void getTasks(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Labels for offsets of 0, 1 and 2 days from now; offsets 3 to 6 get the one-week label
        // instead.
        String[] dayLabel = {"今天", "明天", "后天"};
        Date now = new Date();
        boolean isFirst = true;
        // The two tag flags only test that the attributes are present. When set, columns 6 and 7
        // are read and appended as WB_TAG1 and WB_TAG2 fields; otherwise those columns are never
        // read.
        boolean hasTag1 = request.getAttribute("hasTag1") != null;
        boolean hasTag2 = request.getAttribute("hasTag2") != null;
        // Keys are the finished entry texts, and values are the time of the matching day, or
        // Long.MAX_VALUE for rows with no match in the window. Two rows that render to the same
        // text collapse into one entry.
        TreeMap<String, Long> map = new TreeMap<String, Long>();
        StringBuilder buf = new StringBuilder();
        ResultSet rs = (ResultSet) request.getAttribute("query");
        // 生成Map
        while (rs.next()) {
            Date start = rs.getTimestamp(1);
            String title = rs.getString(2);
            Date end = rs.getTimestamp(3);
            String priority = StringUtil.toExpress(rs.getString(4));
            String interval = StringUtil.toExpress(rs.getString(5));
            String tag1, tag2;
            if (hasTag1)
                tag1 = ",WB_TAG1:\"" + StringUtil.toExpress(rs.getString(6)) + "\"";
            else
                tag1 = "";
            if (hasTag2)
                tag2 = ",WB_TAG2:\"" + StringUtil.toExpress(rs.getString(7)) + "\"";
            else
                tag2 = "";
            // An empty interval means type 0 (non-recurring); text that is not an integer makes
            // parseInt throw and ends the whole request.
            int intervalType = !StringUtil.isEqual(interval, "") ? Integer.parseInt(interval) : 0;
            Date tempDate = now;
            boolean isShow = false;
            // Checks today (k=0) and the next six days, stopping at the first day the row occurs
            // on. tempDate keeps the current time of day, so case 0 compares exact instants, not
            // whole days.
            for (int k = 0; k < 7; k++) {
                if (k > 0) tempDate = DateUtil.incDay(tempDate, 1);
                long tempTime = tempDate.getTime();
                // A type outside 0 to 4 matches no case, so isShow stays false for every day and
                // the row lands in the unmatched group.
                switch (intervalType) {
                    case 0: // 不循环
                        isShow = (start.getTime() <= tempTime) && (end.getTime() >= tempTime);
                        break;
                    case 1: // 每天
                        isShow = true;
                        break;
                    case 2: // 每周
                        int startDay, endDay, checkDay;
                        startDay = DateUtil.dayOfWeek(start); // 开始日星期
                        endDay = DateUtil.dayOfWeek(end); // 结束日星期
                        checkDay = DateUtil.dayOfWeek(tempDate); // 循环日星期
                        // Handles a weekly span that wraps past the week end by moving it into a
                        // second week. Example: startDay=5, endDay=1 gives endDay=8. Then checkDay=6
                        // or checkDay=1 (shifted to 8) shows, and checkDay=2 (shifted to 9) does not.
                        if (startDay > endDay) {
                            if (checkDay < startDay) checkDay += 7;
                            endDay += 7;
                        }
                        isShow = (startDay <= checkDay && endDay >= checkDay);
                        break;
                    case 3: // 每月
                        int prevMonthDays;
                        startDay = DateUtil.dayOfMonth(start); // 开始日在月中的日期
                        endDay = DateUtil.dayOfMonth(end); // 结束日在月中的日期
                        checkDay = DateUtil.dayOfMonth(tempDate); // 循环日在月中的日期
                        prevMonthDays = DateUtil.daysInMonth(DateUtil.incMonth(tempDate, -1));
                        // Handles a monthly span that wraps into the next month. Example: start
                        // day 25, end day 5, previous month of 28 days, check day 3. Then
                        // checkDay=31 and endDay=33, so it shows. For check day 27, endDay becomes
                        // 5 plus the current month's length.
                        if (startDay > endDay) {
                            if (checkDay < startDay) {
                                checkDay += prevMonthDays;
                                endDay += prevMonthDays;
                            } else
                                endDay += DateUtil.daysInMonth(tempDate);
                        }
                        isShow = (startDay <= checkDay && endDay >= checkDay);
                        break;
                    case 4: // 每年
                        // Shifts the span into the check day's year, stepping back one year when
                        // the shifted start falls after the check day. For a span starting late in
                        // one year and ending early in the next, checked early in a later year,
                        // the plain year difference overshoots by one; after the decrement the
                        // shifted span covers the check day.
                        int years = DateUtil.yearOf(tempDate) - DateUtil.yearOf(start);
                        if (DateUtil.incYear(start, years).getTime() > tempTime)
                            years--;
                        isShow = (DateUtil.incYear(start, years).getTime() <= tempTime
                                && DateUtil.incYear(end, years).getTime() >= tempTime);
                }
                if (!isShow) continue;
                // Only the first matching day is recorded: k of 3 or more gets the one-week label,
                // TD holds that day and the map value is its time. The break then leaves the day
                // loop with isShow still true.
                map.put("{DT:\"" + (k > 2 ? "一周内" : dayLabel[k]) + "\",TITLE:\"" + StringUtil.toExpress(title) +
                        "\",START_DATE:\"" + DateUtil.dateToString(start) +
                        "\",END_DATE:\"" + DateUtil.dateToString(end) +
                        "\",PRIORITY:\"" + priority +
                        "\",INTERVAL_TYPE:\"" + interval +
                        "\",TD:\"" + DateUtil.dateToString(tempDate) + "\"" +
                        tag1 + tag2 + "}",
                        tempTime);
                break;
            }
            // No day in the window matched, yet the row is still listed, with empty DT and TD and
            // the largest possible value.
            if (!isShow)
                map.put("{DT:\"\",TITLE:\"" + StringUtil.toExpress(title) +
                        "\",START_DATE:\"" + DateUtil.dateToString(start) +
                        "\",END_DATE:\"" + DateUtil.dateToString(end) +
                        "\",PRIORITY:\"" + priority +
                        "\",INTERVAL_TYPE:\"" + interval +
                        "\",TD:\"\"" +
                        tag1 + tag2 + "}",
                        Long.MAX_VALUE);
        }
        // total counts every entry in the map, not only the page written below.
        buf.append("{total:" + map.size());
        buf.append(",row:[");
        int st, lmt;
        // start is a zero-based offset turned into a one-based first index, and lmt is the first
        // index past the page. For example, start=10 and limit=5 give st=11 and lmt=16, so entries
        // 11 to 15 are written. Without limit, every entry from st on is written.
        if (request.getParameter("start") == null) st = 1;
        else
            st = Integer.parseInt(request.getParameter("start")) + 1;
        if (request.getParameter("limit") == null)
            lmt = Integer.MAX_VALUE - st;
        else
            lmt = st + Integer.parseInt(request.getParameter("limit"));
        int i = 0;
        // Entries are written in the order CollectUtil.getSortedList returns for the map; the
        // counter i is one-based to match st.
        List<Map.Entry<String, Long>> list = CollectUtil.getSortedList(map);
        for (Map.Entry<String, Long> e : list) {
            if (++i < st) continue;
            if (i >= lmt) break;
            // Commas go only between written entries, so the first entry on the page has none
            // before it.
            if (isFirst)
                isFirst = false;
            else
                buf.append(",");
            buf.append(e.getKey());
        }
        buf.append("]}");
        response.getWriter().print(buf.toString());
    }

    /**
     * 根据标准气象xml接口取得天气预报
     */
    public void getWeather(HttpServletRequest request, HttpServletResponse response) throws Exception {

        StringBuilder buf = new StringBuilder();
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Also stops the parser loading an external DTD, which the two entity switches above do
        // not cover; all three must be set before read is called.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        String city = (String) request.getAttribute("query.WEATHER_CITY");
        boolean isFirst = true;
        // With no city, an empty result in the same shape is written and no remote request is
        // made.
        if (StringUtil.isEmpty(city)) {
            response.getWriter().print("{total:0,row:[]}");
            return;
        }
        URL url = new URL("http://www.google.com/ig/api?hl=zh_cn&weather=" + URLEncoder.encode(city, "utf-8"));
        URLConnection uc = url.openConnection();
        // The reply is decoded with the charset in the sys.charset attribute, not one taken from
        // the HTTP headers. The reader is closed in finally even when parsing fails.
        InputStreamReader input = new InputStreamReader(uc.getInputStream(), (String) request.getAttribute("sys.charset"));
        BufferedReader in = new BufferedReader(input);
        Document doc;
        try {
            doc = reader.read(in);
        } finally {
            in.close();
        }
        doc.setXMLEncoding("utf-8");
        buf.append("{current:{condition:\"");
        // The current block joins the label, condition, Celsius temperature, humidity and wind
        // into one condition string, with the icon as a separate field.
        buf.append(request.getAttribute("query.WEATHER_LABEL").toString() + "当前： ");
        buf.append(getCondition(doc, "condition"));
        buf.append("  ");
        buf.append(getCondition(doc, "temp_c"));
        buf.append("°C  ");
        buf.append(getCondition(doc, "humidity"));
        buf.append("  ");
        buf.append(getCondition(doc, "wind_condition"));
        buf.append("\",icon:\"");
        buf.append(getCondition(doc, "icon"));
        buf.append("\"},row:[");
        Element element = (Element) doc.selectSingleNode("/xml_api_reply/weather");
        // Only forecast_conditions children of the weather element become rows, and the others are
        // skipped. The element variable is reused as the loop cursor once the parent has handed
        // over its iterator.
        for (Iterator<?> iterator = element.elementIterator(); iterator.hasNext();) {
            element = (Element) iterator.next();
            if (StringUtil.isSame(element.getName(), "forecast_conditions")) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append(",");
                buf.append("{day:\"");
                buf.append(getAttr(element.element("day_of_week")));
                // low and high are written without quotes, so they appear in the output as bare
                // values.
                buf.append("\",low:");
                buf.append(getAttr(element.element("low")));
                buf.append(",high:");
                buf.append(getAttr(element.element("high")));
                buf.append(",icon:\"");
                buf.append(getAttr(element.element("icon")));
                buf.append("\",condition:\"");
                buf.append(getAttr(element.element("condition")));
                buf.append("\"}");
            }
        }
        buf.append("]}");
        response.getWriter().print(buf.toString());
    }

    /**
     * 取得当前气象数据
     */
    private String getCondition(Document doc, String name) {
        // Reads the data attribute of the named current_conditions child by XPath; getText is
        // called on the result directly, so the node is expected to exist.
        return StringUtil.toExpress(doc.selectSingleNode("/xml_api_reply/weather/current_conditions/" + name + "/@data").getText());
    }

    /**
     * 取得预报气象数据
     */
    private String getAttr(Element element) {
        // Same data-attribute read for one forecast child element, which must also have that
        // attribute.
        return StringUtil.toExpress(element.attribute("data").getText());
    }
}
