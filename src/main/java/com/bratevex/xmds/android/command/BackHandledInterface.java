/*
 * Declares one method that receives a BackHandledFragment from its callers.
 */
package com.bratevex.xmds.android.command;

public interface BackHandledInterface {
    /*
     * 该方法，主要用于传递当前选中 fragment 的引用
	 */
    public abstract void setSelectedFragment(BackHandledFragment backHandledFragment);
}
