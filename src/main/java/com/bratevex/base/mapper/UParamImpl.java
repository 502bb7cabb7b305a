/*
 * Holds one level of XML data as a key-to-value map, plus a list of child containers for repeated
 * elements. Scalar adds simply overwrite the map entry. addObject with a container value decides
 * between the map and the list. The typed getters cast stored values back and throw on a mismatch.
 * The package-level methods let the parser attach lists, and faultXML builds a small error reply
 * under the shared root element.
 */
package com.bratevex.base.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UParamImpl implements UParam {
	
	/**
	 * Keyed by element name; nested containers sit here beside scalar values.
	 */
	private Map<String, Object> dataMap = null; //map type result data 
	/**
	 * Created empty in the constructor and only ever replaced by a non-null list, so list()
	 * returns non-null and serialization writes a DataList section for every instance.
	 */
	private List<UParam> dataList = null; //array type result data 
	
	/**
	 * 对外控制构造器
	 */
	UParamImpl(){
		dataMap = new HashMap<String, Object>();
		dataList = new ArrayList<UParam>();
	}
	
	//----------------- override method -----------------//
	
	@Override
	public void addDouble(String key, Double value) {
		dataMap.put(key, value);
	}
	
	@Override
	public void addFloat(String key, Float value) {
		dataMap.put(key, value);
	}
	
	@Override
	public void addInt(String key, Integer value) {
		dataMap.put(key, value);
	}
	
	@Override
	public void addLong(String key, Long value) {
		dataMap.put(key, value);
	}
	
	@Override
	public void addObject(String key, Object value) {
		// A container value under a key that already holds a container is appended to dataList,
		// and the map keeps the first one. A container whose key holds no container is put in the
		// map, and it is also appended to dataList if the map was empty at that moment. For
		// example, adding A and then B under item on an empty instance leaves the map as {item:A}
		// and the list as [A, B].
		if (value instanceof UParam) {
			Object old = dataMap.get(key);
			if (old instanceof UParam) {
				if (old == null) {
					dataMap.put(key, value);
				} else {
					if (dataList == null) {
						//if old is an single type,transfer it to dataList
						dataList = new ArrayList<UParam>();
						dataList.add((UParam) old);
						dataList.add((UParam) value);
					} else {
						//simple add to the dataList
						dataList.add((UParam) value);
					}
				}
			}else{
				//first time must be single object!!!
				if (dataMap.isEmpty()) {
					//prepare for sync 
					if (dataList == null) {
						dataList = new ArrayList<UParam>();
						dataList.add((UParam) value);
					} else {
						dataList.add((UParam) value);
					}
				}
				// Replaces any non-container value stored under the same key.
				dataMap.put(key, value);
			}
		}else{
			//simply add common
			dataMap.put(key, value);
		}
	}
	
	@Override
	public void addString(String key, String value) {
		dataMap.put(key, value);
	}
	
	@Override
	public void addTime(String key, Date value) {
		dataMap.put(key, value);
	}
	
	@Override
	public Object getObject(String key) {
		return dataMap.get(key);
	}
	
	/**
	 * Returns null when the key is absent or mapped to null. Any other stored type throws, with a
	 * message naming the type attribute the XML element needed. The other typed getters follow the
	 * same pattern with their own type.
	 */
	@Override
	public Double getDouble(String key){
		Object obj = getObject(key);
		Double result = null;
		if (obj!=null) {
			if (obj instanceof Double) {
				result = (Double)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:double. eg.:type=\"double\"");
			}
		}
		return result;
	}

	@Override
	public Float getFloat(String key) {
		Object obj = getObject(key);
		Float result = null;
		if (obj!=null) {
			if (obj instanceof Float) {
				result = (Float)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:float. eg.:type=\"float\"");
			}
		}
		return result;
	}

	@Override
	public Integer getInt(String key) {
		Object obj = getObject(key);
		Integer result = null;
		if (obj!=null) {
			if (obj instanceof Integer) {
				result = (Integer)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:int. eg.:type=\"int\"");
			}
		}
		return result;
	}

	@Override
	public Long getLong(String key) {
		Object obj = getObject(key);
		Long result = null;
		if (obj!=null) {
			if (obj instanceof Long) {
				result = (Long)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:long. eg.:type=\"long\"");
			}
		}
		return result;
	}

	@Override
	public String getString(String key) {
		Object obj = getObject(key);
		String result = null;
		if (obj!=null) {
			if (obj instanceof String) {
				result = (String)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:string. eg.:type=\"string\"");
			}
		}
		return result;
	}

	@Override
	public Date getTime(String key) {
		Object obj = getObject(key);
		Date result = null;
		if (obj!=null) {
			if (obj instanceof Date) {
				result = (Date)obj;
			}else{
				throw new RuntimeException("Element["+key+"] of XML needs type:time. eg.:type=\"time\"");
			}
		}
		return result;
	}

	
	@Override
	public List<UParam> list(){
		return dataList;
	}

	@Override
	public Map<String, Object> dataMap() {
		return dataMap;
	}
	
	//----------------- package method -----------------//

	void setDataList(List<UParam> lst) {
		// A null argument leaves the current list in place.
		if (lst!=null) {
			this.dataList = lst;
		}
	}
	
	void addUparam(List<UParam> lst) {
		// Null or empty lists are ignored; otherwise the elements are appended in order after any
		// existing entries.
		if (lst != null && lst.size()>=1) {
			if (this.dataList == null) {
				this.dataList = new ArrayList<UParam>();
			}
			this.dataList.addAll(lst);
		}
	}
	
	void addUParam(UParam up) {
		if (up != null) {
			if (this.dataList == null) {
				this.dataList = new ArrayList<UParam>();
			}
			this.dataList.add(up);
		}
	}
	
	
	
	/**
	 * Builds a complete reply with the XML declaration, whose root holds RETURN_CODE and
	 * RETURN_MSG; a null message becomes "Unknown error".
	 */
	static String faultXML(short code, String msg) {
		StringBuilder sb = new StringBuilder(XML_HEADER);
		sb.append("<").append(ROOT).append(">")
		.append("<RETURN_CODE>").append(code).append("</RETURN_CODE>")
		.append("<RETURN_MSG>").append(msg==null?"Unknown error":msg).append("</RETURN_MSG>")
		.append("</").append(ROOT).append(">");
		return sb.toString();
	}


}
