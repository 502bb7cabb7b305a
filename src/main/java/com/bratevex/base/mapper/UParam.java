/*
 * Declares a keyed value container that is read from and written to XML, with typed add and get
 * methods for each value kind, a list of repeated child containers, and direct access to the
 * backing map. The constants fix the root element name, the type attribute and that attribute's
 * allowed values, which the implementation and the parser share.
 */
package com.bratevex.base.mapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface UParam {
	
	/**
	 * Every document the parser accepts or emits must have this as its outermost element.
	 */
	static final String ROOT = "ROOT";
	static final String ATTR_TYPE = "type";//属性类型
	
	static final String ATTR_TYPE_VAL_NODE = "node";
	static final String ATTR_TYPE_VAL_STRING = "string";
	
	static final String ATTR_TYPE_VAL_TIME = "time";
	static final String ATTR_TYPE_VAL_DATE = "date";
	
	static final String ATTR_TYPE_VAL_INT = "int";
	static final String ATTR_TYPE_VAL_LONG = "long";
	
	static final String ATTR_TYPE_VAL_DOUBLE = "double";
	static final String ATTR_TYPE_VAL_FLOAT = "float";
	/**
	 * When serialized, any Number subclass is written with this type value.
	 */
	static final String ATTR_TYPE_VAL_NUMBER = "number";
	
	static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	//----------------- default data style -----------------//
	void addDouble(String key, Double value);
	
	void addFloat(String key, Float value);
	
	void addInt(String key, Integer value);
	
	void addLong(String key, Long value);
	
	void addObject(String key, Object value);
	
	void addString(String key, String value);
	
	void addTime(String key, Date value);
	
	Object getObject(String key);
	
	Double getDouble(String key);
	
	Float getFloat(String key);
	
	Integer getInt(String key);
	
	Long getLong(String key);
	
	String getString(String key);
	
	Date getTime(String key);
	
	
	//----------------- LIST data style -----------------//

	List<UParam> list();
	
	//----------------- Map data access -----------------//
	Map<String,Object> dataMap();
	

}
