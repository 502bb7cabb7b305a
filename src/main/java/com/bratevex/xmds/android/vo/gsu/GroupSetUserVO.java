/*
 * A user that can be added, filled by getSetQuanziUserList from an item's user_id, realname and
 * photo. checked isn't in the reply; it starts false and holds the tick state set through
 * setChecked.
 */
package com.bratevex.xmds.android.vo.gsu;

/**
 * 可加入群的用户，checked 为列表中的勾选状态。
 */
public class GroupSetUserVO {
	private String userId;
	private String realName;
	private String photo;
	private boolean checked;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
