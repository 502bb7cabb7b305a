/*
 * Public, mutable description of one outgoing message: type defaults to SIMPLE and level to
 * NORMAL, and every other field stays null until the caller sets it.
 */
package com.bratevex.im.message;

import com.bratevex.im.IMConstant;
import com.bratevex.im.file.FileLoadListener;

import java.io.File;

public class SendOption {
	
	public IMConstant.TYPE msgType = IMConstant.TYPE.SIMPLE;
	public String appId;
	public String msgTitle;
	public String msgContent;
	public String appDetail;
	public String targetType;
	public String targetId;
	public IMConstant.LEVEL level = IMConstant.LEVEL.NORMAL;
	public FileLoadListener fileLoadListener;
	public File file;
	public String receiver;
	public String folder;

}
