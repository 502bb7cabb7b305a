/*
 * Process-wide holder of one static map from a string key to a list of IMMessageVo. The map is
 * created when getIntance first builds the single instance, so getUnMap returns null before that
 * unless setUnMap has set one.
 */
package com.bratevex.xmds.android.vo.immessage;

import com.bratevex.xmds.android.command.BNLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 消息的缓冲
 * 它会有一个map，键对应一组IMMessageVo
 */
public class MessageCache {

    private static MessageCache cache;
    private static HashMap<String,LinkedList<IMMessageVo>> unMap ;

    private MessageCache(){
    	BNLog.e("消息缓存", "实例化");
    	unMap = new HashMap<String,LinkedList<IMMessageVo>>(); 
    };

    public static MessageCache getIntance(){
    	
    	if(cache == null){
        	cache = new MessageCache();
        }

    	return cache;
    }

	public static HashMap<String,LinkedList<IMMessageVo>> getUnMap() {
		return unMap;
	}

	/**
	 * If this is called before the first getIntance, the constructor later replaces the map with
	 * an empty one.
	 */
	public static void setUnMap(HashMap<String,LinkedList<IMMessageVo>> unMap) {
		MessageCache.unMap = unMap;
	}

}
