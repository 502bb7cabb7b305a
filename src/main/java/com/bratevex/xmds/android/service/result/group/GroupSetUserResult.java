/*
 * Result object collecting GroupSetUserVO entries in a LinkedList on top of WSResult.
 */
package com.bratevex.xmds.android.service.result.group;

import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

import java.util.LinkedList;

/**
 * 返回值对象
 */
public class GroupSetUserResult extends WSResult {
    /**
     * Public as well as reachable through accessors; it stays null until setList runs or add first
     * creates it.
     */
    public LinkedList<GroupSetUserVO> list;

    public void add(GroupSetUserVO groupuser) {
        if (list == null) {
            list = new LinkedList<GroupSetUserVO>();
        }
        list.add(groupuser);
    }

    public LinkedList<GroupSetUserVO> getList() {
        return list;
    }

    public void setList(LinkedList<GroupSetUserVO> list) {
        this.list = list;
    }
}
