/*
 * Carries a Group, a GroupUsre and a list of GroupLabelInfo as a WSResult subclass, each read and
 * written through a plain getter and setter pair.
 */
package com.bratevex.xmds.android.service.result.group;

import com.bratevex.xmds.android.service.entity.GroupLabelInfo;
import com.bratevex.xmds.android.service.entity.GroupUsre;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.vo.group.Group;

import java.util.List;

/**
 * 网络传递数据结束的类
 */
public class GroupDetailResult extends WSResult {
    /**
     * None of the three fields is initialized, so each getter returns null until its setter runs;
     * setters keep the reference they are given.
     */
    private Group group;

    private GroupUsre groupUsre;

    private List<GroupLabelInfo> list;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public GroupUsre getGroupUsre() {
        return groupUsre;
    }

    public void setGroupUsre(GroupUsre groupUsre) {
        this.groupUsre = groupUsre;
    }

    public List<GroupLabelInfo> getList() {
        return list;
    }

    public void setList(List<GroupLabelInfo> list) {
        this.list = list;
    }
}
