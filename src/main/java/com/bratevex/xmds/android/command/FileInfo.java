/*
 * Holds one entry of the file chooser: name, type, size text, path and icon. All are set once in
 * the constructor, and there are no setters.
 */
package com.bratevex.xmds.android.command;

import android.graphics.drawable.Drawable;

/**
 * 文件选择列表中的一项；fileType为""表示文件夹
 */
public class FileInfo {

	private String fileName;
	private String fileType;
	private String fileSize;
	private String filePath;
	private Drawable icon;

	public FileInfo(String fileName, String fileType, String fileSize, String filePath, Drawable icon) {
		this.fileName = fileName;
		this.fileType = fileType;
		this.fileSize = fileSize;
		this.filePath = filePath;
		this.icon = icon;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getFilePath() {
		return filePath;
	}
}
