/*
 * Result object holding a list of Calendar entries on top of WSResult.
 */
package com.bratevex.xmds.android.service.result.calendar;

import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.vo.calendar.Calendar;

import java.util.LinkedList;

public class CalendarResult extends WSResult {
    private LinkedList<Calendar> list;   //Calender对象列表

    /**
     * The list is created on first add, so getList returns null until add or setList is called.
     */
    public void add(Calendar calendar) {
        if (list == null) {
            list = new LinkedList<Calendar>();
        }
        list.add(calendar);
    }

    public LinkedList<Calendar> getList() {
        return list;
    }

    public void setList(LinkedList<Calendar> list) {
        this.list = list;
    }
}
