/*
 * Reads a status value from an XML reply: the string's UTF-8 bytes go to an Android pull parser,
 * which is walked to the end while the text after each code start tag is kept.
 */
package com.bratevex.xmds.android.service.org;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetDefxml {
    /**
     * Returns "" if no code tag appears, the last one's text if several do, and what was found so
     * far on a parse error; a null str throws NullPointerException, which none of the catches
     * handle.
     */
    public String getState(String str) {
        String state = "";
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(str.getBytes("UTF-8"));
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(input, "UTF-8");//设置输入流的编码和内容
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("code".equals(xmlParser.getName())) {
                            // Storing this in event makes the loop's next() step past the text
                            // node rather than re-examining it.
                            event = xmlParser.next();
                            state = xmlParser.getText();//状态
                        }
                        break;
                }
                event = xmlParser.next();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
        return state;
    }
}
