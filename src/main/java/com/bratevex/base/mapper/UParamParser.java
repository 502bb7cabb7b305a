/*
 * Converts between XML text and the container tree in both directions. For parsing, this class
 * serves as the SAX handler. It keeps a stack of open elements in step with a stack of containers,
 * and creates a new child container only when an element turns out to have child elements. Text
 * inside a leaf element becomes a typed value stored under that element's name. For serializing,
 * it walks a container recursively and writes scalars as elements with a type attribute, strings
 * as plain text or in CDATA, and nested containers as elements. List entries become Data elements
 * inside a DataList element.
 */
package com.bratevex.base.mapper;

import com.bratevex.base.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UParamParser extends DefaultHandler
{
	/**
	 * Set once the first element, which must be ROOT, has been seen; later start tags take the
	 * nesting branch.
	 */
	private boolean hasRoot = false;
	private Stack<UParamImpl> upStack = null;
	/**
	 * Each entry is {element name, type attribute or null, parsed value or null}; the value slot
	 * stays null for an element that received no text.
	 */
	private Stack<Object[]> nodeStack = null;
	/**
	 * The container that receives values for the current element. After the ROOT end tag it is the
	 * root container that getUParam returns.
	 */
	private UParamImpl curUP = null;

	/**parse XML to UParam Object
	 * @param xml String XML
	 * @return UParam
	 */
	public UParam XmlToUParam( final String xml )
	{
		// A fresh handler is used for each call, so this instance's stacks are not touched. Any
		// failure, including a null xml, is printed and rethrown as a RuntimeException that
		// carries the cause's message.
		SAXParserFactory spf = SAXParserFactory.newInstance();

		InputStream in = null;
		try
		{
			in = new ByteArrayInputStream( xml.toString().getBytes( "UTF-8" ) );
			//不加载外部实体和外部DTD
			spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			// Both external entity kinds and the external DTD are switched off before the parser
			// is created, because features set afterwards would not apply to it.
			spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			spf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			SAXParser sp = spf.newSAXParser();
			UParamParser parser = new UParamParser();
			// Blocks until the whole document has been handled; the handler callbacks build the
			// tree during this call.
			sp.parse( in, parser );
			return parser.getUParam();
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
			throw new RuntimeException( "The given xml is not correct,parse failed for [" + e.getLocalizedMessage() + "]" );
		}
		finally
		{
			// Runs on both success and failure; an error while closing is only printed.
			if ( in != null )
			{
				try
				{
					in.close();
				}
				catch ( final IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**convert UParam to XML
	 * @param up UParam
	 * @return xml String
	 */
	public String UParamToXml( final UParam up )
	{
		// The recursive overload takes UParamImpl, so any other implementation is rejected before
		// the cast.
		if ( !( up instanceof UParamImpl ) )
		{
			throw new RuntimeException( "UParam is not an instance" );
		}

		UParamImpl upImpl = ( UParamImpl ) up;
		StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		sb.append( "<" ).append( UParam.ROOT ).append( ">" );
		sb.append( UParamToXml( upImpl ) );
		sb.append( "</" ).append( UParam.ROOT ).append( ">" );

		return sb.toString();
	}

	/**
	 * Writes the map entries first and then the list. Entry order follows HashMap iteration, so
	 * the output order of sibling elements is not guaranteed to match insertion order.
	 */
	private StringBuilder UParamToXml( final UParamImpl upImpl )
	{
		Map<String, Object> dataMap = upImpl.dataMap();
		List<UParam> dataList = upImpl.list();

		StringBuilder sb = new StringBuilder();

		if ( !dataMap.isEmpty() )
		{
			Set<Map.Entry<String, Object>> entrySet = dataMap.entrySet();
			for ( final Map.Entry<String, Object> en : entrySet )
			{
				String tagName = en.getKey();
				Object val = en.getValue();

				//检测值的加载方式
				String valType = getTypeByVal( val );

				// The Number check in getTypeByVal comes before the specific numeric checks, so
				// Integer, Long, Double and Float values all get type number here.
				String valStr = null;
				// A container that is also in dataList is skipped here because the DataList
				// section writes it. contains uses identity, since UParamImpl does not override
				// equals. For example, a map of {item:A} with a list of [A, B] writes A and B only
				// as Data entries.
				if ( UParam.ATTR_TYPE_VAL_NODE.equalsIgnoreCase( valType ) )
				{
					//子节点
					if ( dataList != null && dataList.contains( val ) )
					{
						continue;
					}
					// Any other nested container becomes an element named by its key, wrapping
					// that container's recursive output.
					sb.append( "<" ).append( tagName ).append( ">" ).append( UParamToXml( ( UParamImpl ) val ) ).append( "</" ).append( tagName ).append( ">" );
					continue;
				}
				else
				{
					//根据数据指定的数据类型  转换为字符串
					valStr = getStrValByType( valType, val );
				}

				// Strings carry no type attribute, which matches the parser's default of string
				// for untyped text. A value containing <, >, a newline or & is wrapped in CDATA;
				// any other value is written as is.
				if ( UParam.ATTR_TYPE_VAL_STRING.equalsIgnoreCase( valType ) )
				{
					//String类型的特殊处理
					if ( valStr.indexOf( "<" ) < 0 && valStr.indexOf( ">" ) < 0 && valStr.indexOf( "\n" ) < 0 && valStr.indexOf( "&" ) < 0 )
					{
						//简化处理String不含有特殊字符的值
						sb.append( "<" ).append( tagName ).append( ">" ).append( valStr ).append( "</" ).append( tagName ).append( ">" );
					}
					else
					{
						sb.append( "<" ).append( tagName ).append( "><![CDATA[" ).append( valStr ).append( "]]></" ).append( tagName ).append( ">" );
					}
					continue;
				}
				else
				{
					// Non-string scalars carry the type attribute so the parser can rebuild the
					// value; for example, an Integer 5 under key k becomes <k type="number">5</k>.
					sb.append( "<" ).append( tagName ).append( " " ).append( UParam.ATTR_TYPE ).append( "=" ).append( "\"" ).append( valType ).append( "\">" )
							.append( valStr ).append( "</" ).append( tagName ).append( ">" );
				}

			}
		}

		// Each list entry is serialized recursively inside a Data element; an empty list still
		// produces <DataList></DataList>.
		if ( dataList != null )
		{
			//子节点
			sb.append( "<DataList>" );

			for ( final UParam up : dataList )
			{
				sb.append( "<" ).append( "Data" ).append( ">" ).append( UParamToXml( ( UParamImpl ) up ) ).append( "</" ).append( "Data" ).append( ">" );
			}
			sb.append( "</DataList>" );
		}
		else
		{
			return sb;
		}
		return sb;

	}

	// -------------------Override Method for SAX----------------------------//

	@Override
	public void startElement( final String uri, final String localName, final String qName, final Attributes attrs ) throws SAXException
	{

		// The first element opens both stacks with one entry each, so later size comparisons start
		// out equal.
		if ( !this.hasRoot )
		{
			if ( !UParam.ROOT.equals( qName ) )
			{
				throw new RuntimeException( "Root element must be [" + UParam.ROOT + "]" );
			}

			this.hasRoot = true;

			this.nodeStack = new Stack<Object[]>();
			this.nodeStack.push( new Object[] { qName, attrs.getValue( UParam.ATTR_TYPE ), null } );

			this.upStack = new Stack<UParamImpl>();

			this.curUP = new UParamImpl();

			this.upStack.push( this.curUP );
		}
		else
		{
			//比较stack size判断是否需要增加UParamImpl
			int nl = this.nodeStack.size();
			int ul = this.upStack.size();
			// le is positive when the element on top of nodeStack has no container yet, which
			// means this start tag is its first child. For ROOT > b > c, at <c> the node stack
			// holds 2 entries and the container stack 1, so a container is made for b. Equal sizes
			// mean the parent element already has a container.
			int le = nl - ul;

			if ( le != 0 )
			{
				if ( le > 0 )
				{
					//新增节点时建立新的UParam
					this.curUP = new UParamImpl();
					// The new container is registered in the enclosing container under the parent
					// element's name through addObject, so repeated names end up in that
					// container's dataList.
					this.upStack.peek().addObject( ( String ) this.nodeStack.peek()[ 0 ], this.curUP );
					this.upStack.push( this.curUP );
				}
			}

			this.nodeStack.push( new Object[] { qName, attrs.getValue( UParam.ATTR_TYPE ), null } );
		}
	}

	@Override
	public void characters( final char[] ch, final int start, final int length ) throws SAXException
	{
		Object[] curNode = this.nodeStack.peek();
		String str = new String( ch, start, length );

		String attrType = ( String ) curNode[ 1 ];
		// Elements with no type attribute default to string, and the default is written back into
		// the node entry for later chunks.
		if ( attrType == null )
		{
			attrType = UParam.ATTR_TYPE_VAL_STRING;
			curNode[ 1 ] = attrType;
		}

		// Only string chunks are joined to the earlier value; for other types each call parses
		// just its own chunk.
		if ( UParam.ATTR_TYPE_VAL_STRING.equalsIgnoreCase( attrType ) && curNode[ 2 ] != null )
		{
			str = curNode[ 2 ] + str;
		}
		// A conversion failure, such as non-numeric text for type int, throws here and ends the
		// parse.
		curNode[ 2 ] = this.getValByType( attrType, str );

		// SAX may deliver one text node in several calls; string chunks are joined into one value.
		this.curUP.addObject( ( String ) curNode[ 0 ], curNode[ 2 ] );
	}

	@Override
	public void endElement( final String uri, final String localName, final String qName ) throws SAXException
	{
		// A container is closed only when this element received no text and the container stack is
		// at least as deep as the node stack. This holds for an element whose container was
		// created when its first child started. A leaf element with text leaves curUP unchanged.
		// Popping the root container empties the stack, and curUP keeps that container.
		if ( this.nodeStack.peek()[ 2 ] == null && this.upStack.size() >= this.nodeStack.size() )
		{
			UParamImpl popped = this.upStack.pop();
			this.curUP = this.upStack.isEmpty() ? popped : this.upStack.peek();
		}
		this.nodeStack.pop();
	}

	/**
	 * Meaningful only after a parse has finished; before the first start tag it is null.
	 */
	UParam getUParam()
	{
		return this.curUP;
	}

	/**
	 * Turns element text into a Java value according to the type attribute, compared without case.
	 * Type number gives a BigDecimal. Type time uses the date-only pattern for 10-character text
	 * and the date-time pattern otherwise. Type node and any unlisted type throw.
	 */
	private Object getValByType( final String type, final String val )
	{
		Object obj = val;
		if ( UParam.ATTR_TYPE_VAL_STRING.equalsIgnoreCase( type ) )
		{
			obj = val;
		}
		else if ( UParam.ATTR_TYPE_VAL_NUMBER.equalsIgnoreCase( type ) )
		{
			obj = new BigDecimal( val );
		}
		else if ( UParam.ATTR_TYPE_VAL_INT.equalsIgnoreCase( type ) )
		{
			obj = new Integer( val );
		}
		else if ( UParam.ATTR_TYPE_VAL_TIME.equalsIgnoreCase( type ) )
		{
			if ( val.length() == 10 )
			{
				obj = DateUtil.parse( val, "yyyy-MM-dd" );
			}
			else
			{
				obj = DateUtil.parse( val, "yyyy-MM-dd HH:mm:ss" );
			}
		}
		else if ( UParam.ATTR_TYPE_VAL_NODE.equalsIgnoreCase( type ) )
		{
			throw new RuntimeException( "Can not get a value from type node" );
		}
		else if ( UParam.ATTR_TYPE_VAL_LONG.equalsIgnoreCase( type ) )
		{
			obj = new Long( val );
		}
		else if ( UParam.ATTR_TYPE_VAL_DOUBLE.equalsIgnoreCase( type ) )
		{
			obj = new Double( val );
		}
		else if ( UParam.ATTR_TYPE_VAL_FLOAT.equalsIgnoreCase( type ) )
		{
			obj = new Float( val );
		}
		else
		{
			throw new RuntimeException( "UParam type must be in(\"" + UParam.ATTR_TYPE_VAL_NODE + "\",\"" + UParam.ATTR_TYPE_VAL_STRING + "\",\""
					+ UParam.ATTR_TYPE_VAL_INT + "\",\"" + UParam.ATTR_TYPE_VAL_DOUBLE + "\",\"" + UParam.ATTR_TYPE_VAL_FLOAT + "\",\""
					+ UParam.ATTR_TYPE_VAL_LONG + "\",\"" + UParam.ATTR_TYPE_VAL_TIME + "\")" );
		}
		return obj;
	}

	/**
	 * Chooses the type attribute for serialization by testing the value's class in the order
	 * shown; null and any unsupported class throw.
	 */
	private String getTypeByVal( final Object obj )
	{
		String t = null;
		if ( obj instanceof String )
		{
			t = UParam.ATTR_TYPE_VAL_STRING;
		}
		else if ( obj instanceof UParam )
		{
			t = UParam.ATTR_TYPE_VAL_NODE;
		}
		else if ( obj instanceof Number )
		{
			//按照数字处理BigDecimal Byte Short Double Float Integer Long
			t = UParam.ATTR_TYPE_VAL_NUMBER;
		}
		else if ( obj instanceof Integer )
		{
			t = UParam.ATTR_TYPE_VAL_INT;
		}
		else if ( obj instanceof Long )
		{
			t = UParam.ATTR_TYPE_VAL_LONG;
		}
		else if ( obj instanceof Double )
		{
			t = UParam.ATTR_TYPE_VAL_DOUBLE;
		}
		else if ( obj instanceof Date )
		{
			t = UParam.ATTR_TYPE_VAL_TIME;
		}
		else if ( obj instanceof Float )
		{
			t = UParam.ATTR_TYPE_VAL_FLOAT;
		}
		else
		{
			throw new RuntimeException( "UParam type must be in(\"" + UParam.ATTR_TYPE_VAL_NODE + "\",\"" + UParam.ATTR_TYPE_VAL_STRING + "\",\""
					+ UParam.ATTR_TYPE_VAL_NUMBER + "\",\"" + UParam.ATTR_TYPE_VAL_INT + "\",\"" + UParam.ATTR_TYPE_VAL_DOUBLE + "\",\""
					+ UParam.ATTR_TYPE_VAL_FLOAT + "\",\"" + UParam.ATTR_TYPE_VAL_LONG + "\",\"" + UParam.ATTR_TYPE_VAL_TIME + "\")" );
		}
		return t;
	}

	/**
	 * Produces element text for writing: the numeric types use toString, date uses the date-only
	 * pattern and time the date-time pattern. Type node and any unlisted type throw.
	 */
	private String getStrValByType( final String type, final Object obj )
	{
		String str = null;
		//参数是通过对应的type与attr type比较转换成对应的值的
		if ( UParam.ATTR_TYPE_VAL_STRING.equalsIgnoreCase( type ) )
		{
			str = ( String ) obj;
		}
		else if ( UParam.ATTR_TYPE_VAL_NUMBER.equalsIgnoreCase( type ) )
		{
			str = obj.toString();
		}
		else if ( UParam.ATTR_TYPE_VAL_INT.equalsIgnoreCase( type ) )
		{
			str = obj.toString();
		}
		else if ( UParam.ATTR_TYPE_VAL_DATE.equalsIgnoreCase( type ) )
		{
			str = DateUtil.format( ( Date ) obj, "yyyy-MM-dd" );
		}
		else if ( UParam.ATTR_TYPE_VAL_TIME.equalsIgnoreCase( type ) )
		{
			//优先按照指定的时间格式类型进行转换
			str = DateUtil.format( ( Date ) obj, "yyyy-MM-dd HH:mm:ss" );
		}
		else if ( UParam.ATTR_TYPE_VAL_NODE.equalsIgnoreCase( type ) )
		{
			throw new RuntimeException( "Can not get a value from type node" );
		}
		else if ( UParam.ATTR_TYPE_VAL_LONG.equalsIgnoreCase( type ) )
		{
			str = obj.toString();
		}
		else if ( UParam.ATTR_TYPE_VAL_DOUBLE.equalsIgnoreCase( type ) )
		{
			str = String.valueOf( ( Double ) obj );
		}
		else if ( UParam.ATTR_TYPE_VAL_FLOAT.equalsIgnoreCase( type ) )
		{
			str = String.valueOf( ( Float ) obj );
		}
		else
		{
			throw new RuntimeException( "UParam type must be in(\"" + UParam.ATTR_TYPE_VAL_NODE + "\",\"" + UParam.ATTR_TYPE_VAL_STRING + "\",\""
					+ UParam.ATTR_TYPE_VAL_NUMBER + "\",\"" + UParam.ATTR_TYPE_VAL_INT + "\",\"" + UParam.ATTR_TYPE_VAL_DOUBLE + "\",\""
					+ UParam.ATTR_TYPE_VAL_FLOAT + "\",\"" + UParam.ATTR_TYPE_VAL_LONG + "\",\"" + UParam.ATTR_TYPE_VAL_TIME + "\",\""
					+ UParam.ATTR_TYPE_VAL_DATE + "\")" );
		}
		return str;
	}

	public static void main( final String[] args ) throws UnsupportedEncodingException
	{
	}

	public static void main2( final String[] args ) throws UnsupportedEncodingException
	{
	}

	public static void main22( final String[] args ) throws UnsupportedEncodingException
	{
	}

	/**
	 * Throws the given throwable without the caller declaring it; the unchecked cast to the type
	 * variable lets a checked exception pass through.
	 */
	private static <E extends Throwable> RuntimeException rethrow( Throwable throwable ) throws E
	{
		throw ( E ) throwable;
	}

}
