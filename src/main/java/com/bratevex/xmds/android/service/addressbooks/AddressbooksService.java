/*
 * Parses server XML replies into a Map using an Android pull parser. Both methods remember the
 * most recent start tag and assign each non-blank text to the field that tag names.
 * addressbooksList also builds one AddressBooks per closed Contacts element and puts the list
 * under "list" when an items element closes; common reads only code and message. On a parse error
 * the stack trace is printed and whatever was collected before the error is returned.
 */
package com.bratevex.xmds.android.service.addressbooks;

import android.util.Xml;

import com.bratevex.xmds.android.vo.user.AddressBooks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 通讯录服务层
 * 
 */
public class AddressbooksService {

    /**
     * 解析通讯录XML
     */
    public Map<String, Object> addressbooksList(String xml) {
        // Holds "code" and "message" as Strings and "list" as a LinkedList of AddressBooks; a key
        // is absent if its element never carried text.
        Map<String, Object> map = new HashMap<String, Object>();
        // 状态
        String tag;
        // 返回码
        String code = "";
        // 返回消息
        String message = "";
        LinkedList<AddressBooks> list = new LinkedList<AddressBooks>();
        // The contact being filled; it is replaced by a fresh object each time a Contacts element
        // closes.
        AddressBooks mAddressBooks = new AddressBooks();
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            // 实例化pull解析器
            XmlPullParser mPullXmlParser = Xml.newPullParser();
            // 进入工作状态,解析源文件,是UTF编码
            mPullXmlParser.setInput(is, "UTF-8");

            int evn = mPullXmlParser.getEventType();
            tag = "";
            // 如果没有读到XML尾部就一直查找
            while ((evn = mPullXmlParser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (evn) {
                case XmlPullParser.START_TAG:
                    // tag is not cleared at END_TAG, so text is matched against the last start tag
                    // seen.
                    tag = mPullXmlParser.getName();
                    break;
                // 开始读文本
                case XmlPullParser.TEXT:
                    // Whitespace-only text such as indentation is skipped, but kept text is stored
                    // untrimmed.
                    if (mPullXmlParser.getText() != null && !"".equals(mPullXmlParser.getText().trim())) {
                        // A repeated code or message element overwrites the earlier value in the
                        // map.
                        if ("code".equals(tag)) {
                            code = mPullXmlParser.getText();
                            map.put("code", code);
                        }
                        if ("message".equals(tag)) {
                            message = mPullXmlParser.getText();
                            map.put("message", message);
                        }
                        if ("id".equals(tag)) {
                            mAddressBooks.setId(mPullXmlParser.getText());
                        }
                        if ("mail".equals(tag)) {
                            mAddressBooks.setMail(mPullXmlParser.getText());
                        }
                        if ("mobile".equals(tag)) {
                            mAddressBooks.setMobile(mPullXmlParser.getText());
                        }
                        // The org_* elements fill the show_* fields: org_id goes to show_id,
                        // org_name to show_name and org_type to show_type.
                        if ("org_id".equals(tag)) {
                            mAddressBooks.setShow_id(mPullXmlParser.getText());
                        }
                        if ("org_name".equals(tag)) {
                            mAddressBooks.setShow_name(mPullXmlParser.getText());
                        }
                        if ("org_type".equals(tag)) {
                            mAddressBooks.setShow_type(mPullXmlParser.getText());
                        }
                        if ("user_id".equals(tag)) {
                            mAddressBooks.setUser_id(mPullXmlParser.getText());
                        }
                        if ("username".equals(tag)) {
                            mAddressBooks.setUsername(mPullXmlParser.getText());
                        }
                        if ("user_photo".equals(tag)) {
                            mAddressBooks.setUser_photo(mPullXmlParser.getText());
                        }
                    }
                    break;
                // 结束元素事件
                case XmlPullParser.END_TAG:
                    // Example: two Contacts blocks inside items yield a list of two objects; a
                    // Contacts element whose children are all blank still adds an empty object.
                    if (mPullXmlParser.getName().equals("Contacts")) {
                        list.add(mAddressBooks);
                        mAddressBooks = new AddressBooks();
                    }
                    if (mPullXmlParser.getName().equals("items")) {
                        // The list is stored only when items closes; without that closing tag the
                        // map has no "list" key, even if contacts were parsed.
                        map.put("list", list);
                    }
                    break;
                }
            }

        } catch (Exception e) {
            // A null xml argument or malformed XML ends the scan here, and the partial or empty
            // map is still returned.
            e.printStackTrace();
        } finally {
            // is stays null only when converting the string to bytes failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * 公共部分
     */
    public Map<String, Object> common(String xml) {
        // Runs the same event loop as addressbooksList but keeps only code and message, with no
        // contact objects or list.
        Map<String, Object> map = new HashMap<String, Object>();
        // 状态
        String tag;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            // 实例化pull解析器
            XmlPullParser mPullXmlParser = Xml.newPullParser();
            // 进入工作状态,解析源文件,是UTF编码
            mPullXmlParser.setInput(is, "UTF-8");

            int evn = mPullXmlParser.getEventType();
            tag = "";
            // 如果没有读到XML尾部就一直查找
            while ((evn = mPullXmlParser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (evn) {
                case XmlPullParser.START_TAG:
                    tag = mPullXmlParser.getName();
                    break;
                // 开始读文本
                case XmlPullParser.TEXT:
                    if (mPullXmlParser.getText() != null && !"".equals(mPullXmlParser.getText().trim())) {
                        if ("code".equals(tag)) {
                            map.put("code", mPullXmlParser.getText());
                        }
                        if ("message".equals(tag)) {
                            map.put("message", mPullXmlParser.getText());
                        }
                    }
                    break;
                // 结束元素事件
                case XmlPullParser.END_TAG:
                    // Closing tags are ignored, so tag keeps the last opened element's name.
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return map;
    }

}
