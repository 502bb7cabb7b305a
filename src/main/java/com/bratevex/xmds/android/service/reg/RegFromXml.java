/*
 * Converts an XML reply into a map with the keys code, message and yzm, reading the XML with
 * UParamParser and each value with UParam's getString.
 */
package com.bratevex.xmds.android.service.reg;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;

import java.util.HashMap;

public class RegFromXml {
    public HashMap<String, Object> getResult(String xmlStr) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            //UParam比较方便的get取出值
            UParamParser pp = new UParamParser();
            UParam param = pp.XmlToUParam(xmlStr);
            // If the parser returns null or anything throws, the returned map is empty, never
            // null.
            if (param != null) {
                String code = param.getString("code");
                String message = param.getString("message");
                String yzm = param.getString("yzm");
                map.put("code", code);
                map.put("message", message);
                map.put("yzm", yzm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
