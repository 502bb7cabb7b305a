/*
 * Parses the XML reply returned after a picture upload into a map with up to three keys: code,
 * message and photo. An XmlPullParser remembers the most recent start tag and files each non-blank
 * text run under that tag. Any error is printed and swallowed, so the caller gets whatever entries
 * were read before the failure, which may be an empty map.
 */
package com.bratevex.xmds.android.service.uploadpic;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 名称：上传图片到文件服务器的服务层类
 */
public class UploadPicService {

    /**
     * @param xml 上传图片后的返回结果的xml格式
     * @return HashMap<String, Object> 处理后的返回结果
     */
    public HashMap<String, Object> getResult(String xml){
        InputStream is = null;
        HashMap<String, Object> resMap = new HashMap<String, Object>();
        try {
            is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            // Never reset at end tags, so non-blank text after a child's end tag still counts
            // toward the last opened element.
            String nodeName = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // Blank text such as indentation is skipped. Only code is stored trimmed,
                        // while message and photo keep surrounding whitespace, and a repeated tag
                        // overwrites the earlier value.
                        if(parser.getText().trim()!=null&&!"".equals(parser.getText().trim())){
                            if (nodeName.equals("code")) {
                                resMap.put("code", parser.getText().trim());
                            }
                            if (nodeName.equals("message")) {
                                resMap.put("message", parser.getText());
                            }
                            if(nodeName.equals("photo")){
                                resMap.put("photo", parser.getText());
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(is!=null){
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resMap;
    }
}
