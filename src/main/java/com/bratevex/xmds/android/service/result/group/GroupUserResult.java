/*
 * Result object carrying a LinkedList of GroupUserInfo on top of WSResult.
 */
package com.bratevex.xmds.android.service.result.group;

import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.vo.group.GroupUserInfo;

import java.util.LinkedList;

public class GroupUserResult extends WSResult {
    /**
     * There is no add method, so this stays null until setList or a direct assignment fills it.
     */
    public LinkedList<GroupUserInfo> list;

    public LinkedList<GroupUserInfo> getList() {
        return list;
    }

    public void setList(LinkedList<GroupUserInfo> list) {
        this.list = list;
    }
}
