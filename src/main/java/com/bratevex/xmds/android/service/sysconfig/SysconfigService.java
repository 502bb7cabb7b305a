/*
 * Parses a system configuration reply into a SysconfigResult: the string's UTF-8 bytes feed an
 * Android pull parser, and the text after each code, message and value start tag goes to the
 * matching setter.
 */
package com.bratevex.xmds.android.service.sysconfig;

import android.util.Xml;

import com.bratevex.xmds.android.service.result.sysconfig.SysconfigResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class SysconfigService {

    public SysconfigResult getSysconfig(String str) {
        SysconfigResult sysResult = new SysconfigResult();
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(str.getBytes("UTF-8"));
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(input, "UTF-8");//设置输入流的编码和内容
            int event = xmlParser.getEventType();

            // The walk starts on START_DOCUMENT and advances at the bottom of the loop, so each
            // START_TAG is examined once.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (xmlParser.getName().equals("code")) {
                            // This next() is not stored in event; the bottom next() then moves
                            // past the text just read. A repeated tag overwrites the earlier
                            // value.
                            xmlParser.next();
                            sysResult.setCode(xmlParser.getText());
                        } else if (xmlParser.getName().equals("message")) {
                            xmlParser.next();
                            sysResult.setMessage(xmlParser.getText());
                        } else if (xmlParser.getName().equals("value")) {
                            xmlParser.next();
                            sysResult.setValue(xmlParser.getText());
                        }
                        break;
                }
                event = xmlParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sysResult;
    }
}
