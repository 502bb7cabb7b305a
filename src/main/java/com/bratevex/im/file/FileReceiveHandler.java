/*
 * Download handler: MessageThread passes DNL02 replies to onResponse2 and DNL04 chunks to
 * onReceive2.
 */
package com.bratevex.im.file;

import java.io.File;

public interface FileReceiveHandler {
	
	public void onResponse2(String type, int size);
	
	public void onReceive2(String filePath, int offset, byte[] data);

    public void sendRequest2(File file, String folder);
	
	public void transfer2();
	
}
