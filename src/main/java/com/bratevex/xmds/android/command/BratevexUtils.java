/*
 * Static helpers with no shared state. length weighs characters for display width, replaceDate and
 * replaceDateShort turn yyyy/MM/dd strings into relative labels, and setValue appends one list
 * onto another.
 */
package com.bratevex.xmds.android.command;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class BratevexUtils {

    /**
     * 字串长度的个数
     */
    public static double length(String value) {
        // value must be non-null. Each char in U+4E00 to U+9FA5 adds 2 and any other char adds 1,
        // so "ab" plus one such character gives 4. The sum is always a whole number, so the ceil
        // leaves it unchanged.
        double valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
        for (int i = 0; i < value.length(); i++) {
            // 获取一个字符
            String temp = value.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches(chinese)) {
                // 中文字符长度为2
                valueLength += 2;
            } else {
                // 其他字符长度为1
                valueLength += 1;
            }
        }
        // 进位取整
        return Math.ceil(valueLength);
    }

    /**
     * 日期
     */
    public static String replaceDate(String date) {
        // Only the leading yyyy/MM/dd is parsed, and any text after it, such as a time, is ignored
        // by parse. A null or empty date returns "", and an unparsable one is returned as given.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String return_date = "";
        if (date != null && !"".equals(date)) {
            return_date = date;
            try {
                Date oldTime = format.parse(date);
                String todayStr = format.format(new Date());
                Date today = format.parse(todayStr);
                int year = 0;
                // Both values are midnights, so a difference of exactly one day selects the
                // yesterday label plus the text after the first space.
                if ((today.getTime() - oldTime.getTime()) > 0 && (today.getTime() - oldTime.getTime() <= 24 * 60 * 60 * 1000)) {
                    // 昨天
                    String[] ss = date.split(" ");
                    String ss_ = "";
                    if (ss != null && ss.length > 1 && ss[1] != null && !"".equals(ss[1])) {
                        ss_ = ss[1];
                    }
                    return_date = "昨天 " + ss_;
                } else if ((today.getTime() - oldTime.getTime()) <= 0) {
                    // 是今天
                    String[] ss = date.split(" ");
                    // Today or a future day gives the today label plus that time text, or the
                    // label alone when there is no space.
                    String ss_ = "";
                    if (ss != null && ss.length > 1 && ss[1] != null && !"".equals(ss[1])) {
                        ss_ = ss[1];
                    }
                    return_date = "今天 " + ss_;
                } else {
                    // 获取当前年份
                    year = Calendar.getInstance().get(Calendar.YEAR);
                    // 获取数据年份
                    String yearStr = date.substring(0, 4);
                    // A day older than yesterday but in the current year or later drops the first
                    // five characters, so "yyyy/MM/dd hh:mm" becomes "MM/dd hh:mm"; earlier years
                    // stay unchanged.
                    if (Integer.parseInt(yearStr) >= year) {
                        return_date = date.substring(5, date.length());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return return_date;
    }

    /**
     * 日期
     */
    public static String replaceDateShort(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String return_date = "";
        if (date != null && !"".equals(date)) {
            return_date = date;
            try {
                Date oldTime = format.parse(date);
                String todayStr = format.format(new Date());
                Date today = format.parse(todayStr);
                int year = 0;
                if ((today.getTime() - oldTime.getTime()) > 0 && (today.getTime() - oldTime.getTime() <= 24 * 60 * 60 * 1000)) {
                    // 昨天
                    String[] ss = date.split(" ");
                    String ss_ = "";
                    if (ss != null && ss.length > 1 && ss[1] != null && !"".equals(ss[1])) {
                        ss_ = ss[1];
                    }
                    return_date = "昨天 " + ss_;
                } else if ((today.getTime() - oldTime.getTime()) <= 0) {
                    // 是今天
                    String[] ss = date.split(" ");
                    String ss_ = "";
                    if (ss != null && ss.length > 1 && ss[1] != null && !"".equals(ss[1])) {
                        ss_ = ss[1];
                    }
                    // Unlike replaceDate, today yields just the time text, or "" when there is
                    // none; the other cases follow the same rules.
                    return_date = ss_;
                } else {
                    // 获取当前年份
                    year = Calendar.getInstance().get(Calendar.YEAR);
                    // 获取数据年份
                    String yearStr = date.substring(0, 4);
                    if (Integer.parseInt(yearStr) >= year) {
                        return_date = date.substring(5, date.length());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return return_date;
    }

    /**
     * Appends every element of frontList to backList in order; a null or empty frontList changes
     * nothing.
     */
    public static void setValue(LinkedList<Object> frontList, LinkedList<Object> backList) {
        if (frontList == null || frontList.size() == 0) {
            return;
        }
        if (backList == null) {
            backList = new LinkedList<Object>();
        }
        for (int i = 0; i < frontList.size(); i++) {
            backList.add(frontList.get(i));
        }
    }
}
