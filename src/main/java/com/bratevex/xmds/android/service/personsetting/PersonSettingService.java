/*
 * Turns a personal account settings reply into a PersonSettingResult: the string is parsed as
 * UTF-8 with an Android pull parser, and the text following each code, message and photo start tag
 * goes into the matching field.
 */
package com.bratevex.xmds.android.service.personsetting;

import android.util.Xml;

import com.bratevex.xmds.android.service.result.personset.PersonSettingResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 个人账户设置业务
 */
public class PersonSettingService {

    public PersonSettingResult myPerSetUser(String xmlStr){
        PersonSettingResult ret = new PersonSettingResult();
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(input, "UTF-8");//设置输入流的编码和内容
            int event = xmlParser.getEventType();

            // The first event is START_DOCUMENT, so calling next() before the end check loses no
            // tag; the value read from getEventType is never examined.
            while(true){
                event = xmlParser.next();
                if(event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch(event){
                    case XmlPullParser.START_TAG:
                        if(xmlParser.getName().equals("code")){
                            // Only one next() is taken, so the text stored is whatever event
                            // directly follows the start tag; a repeated tag overwrites the
                            // earlier value.
                            xmlParser.next();
                            ret.setCode(xmlParser.getText());
                        }else if(xmlParser.getName().equals("message")){
                            xmlParser.next();
                            ret.setMessage(xmlParser.getText());
                        }else if(xmlParser.getName().equals("photo")){
                            xmlParser.next();
                            ret.setPhoto(xmlParser.getText());
                        }
                        break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
