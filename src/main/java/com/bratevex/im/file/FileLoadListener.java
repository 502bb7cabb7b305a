/*
 * Receives a transfer's progress percentage, its final path on completion, or its error text.
 */
package com.bratevex.im.file;

public interface FileLoadListener {
	
	public void onProcess(String fileId, int percent);
	
	public void onComplete(String fileId, String filePath);

	public void onError(String fileId, String error);

}
