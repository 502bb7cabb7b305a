/*
 * Upload handler: MessageThread passes UPL02 replies to onResponse and UPL04 acknowledgements to
 * onReceive.
 */
package com.bratevex.im.file;

import java.io.File;

public interface FileSendHandler {
	
	public void onResponse(String fileId, String message);
	
	public void onReceive(int offset, String message);
	
	public void sendRequest(File file, String folder);
	
	public void transfer();

}
