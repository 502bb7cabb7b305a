/*
 * Reads a GZIP stream to the end as UTF-8 text and returns it as one string; a null stream gives
 * null.
 */
package com.bratevex.xmds.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class UnGzip {

	/**
	 * 将GZIP压缩流解压并转成String
	 * 
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static String getInpustreamAsString(InputStream inputStream)
			throws IOException {

		if (inputStream != null) {
			GZIPInputStream gzin = new GZIPInputStream(inputStream);
			InputStreamReader isr = new InputStreamReader(gzin, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String tempbf;
			StringBuffer sb = new StringBuffer();
			// readLine drops each line ending and CRLF is appended instead, so all endings become
			// \r\n. The final trim removes the last one along with any leading or trailing
			// whitespace.
			while ((tempbf = br.readLine()) != null) {
				sb.append(tempbf);
				sb.append("\r\n");
			}
			isr.close();
			gzin.close();
			return sb.toString().trim();
		} else {
			return null;
		}
	}

}
