/*
 * Builds an XML tree from an object with JDOM by reflecting on its public get methods, and
 * recurses into objects returned by indexed getters. toXmlString renders the tree as a string in
 * the encoding from ReportInitPathFactory.xmlEncode, or GB2312 when that is null or empty. writeTo
 * writes it to a stream in gb2312. Only values whose class lies in java.lang become text,
 * sub-elements or attributes.
 */
package com.calvitro.data.xml.serial;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Writes a Java object to an XML document
 * using reflection on its public getters.
 */
public class XmlObjectWriter
{
	/**
	 * 生成xml文件。
	 */
	public void writeTo(Object o,OutputStream out) throws IOException{
		writeDocument(o,out);
	}
	/**
	 * 获得xml字串。
	 */
	public String toXmlString(Object o) throws IOException{
		Element e = buildElement(o);
		Document document = new Document(e);
		String encoding = ReportInitPathFactory.xmlEncode ;
		if(encoding==null||encoding.length()<=0){
			encoding = "GB2312";
		}
		XMLOutputter outp = new XMLOutputter();
		try{
			// Catching Throwable also covers a NoSuchMethodError for this constructor; the
			// fallback outputter then uses no indent or explicit encoding.
			outp= new XMLOutputter ( "  " , true , encoding ) ;
		}catch (Throwable ex){
			outp = new XMLOutputter ( ) ;
		}
		return outp.outputString(document) ;
	}
 	
	/**
	 * Writes a Document to the given OutputStream.
	 */	
	private void writeDocument (Object o, OutputStream out) 
		throws IOException
	{

		Element e = buildElement(o);
		Document document = new Document(e);
		XMLOutputter outp = new XMLOutputter();
		try{
			outp= new XMLOutputter ( "  " , true , "gb2312" ) ;
		}catch (Throwable ex){
			outp = new XMLOutputter ( ) ;
		}
		
		outp.output(document,out) ;
	}
	/**
	 * Builds the element for an object: getters with a lower-case
	 * fourth letter become child elements, others attributes, and
	 * getters that need an index are called with 1, 2, ... until null.
	 *@return  xml element.
	 */
	private Element buildElement(Object o) throws IOException{
		Class c = o.getClass() ;
		String s = NameUtils.decapitalize(c.getName()) ;
		int i = -1 ;
		// Given s = a.b.OrderTypeImpl, the cut at TypeImpl gives a.b.Order, no Impl remains, and
		// the loop keeps only the part after the last dot, Order.
		if((i=s.indexOf("TypeImpl"))!=-1){
			s = s.substring(0,i) ;
		}
		if((i=s.indexOf("Impl"))!=-1){
			s = s.substring(0,i) ;
		}
		String objName = s ;
		while((i=objName.indexOf("."))!=-1){
			objName = objName.substring(i+1) ;
		}
		Element e = new Element(objName);
		Method[] m = c.getMethods();
		for( int j = 0 ; j < m.length ; j++ ){
			Method method = m[j];
			// getClass is excluded because every object has it, and get_$ methods are skipped.
			if(method.getName().startsWith("get")&&
				!method.getName().equals("getClass") && 
				!method.getName().startsWith("get_$")){
				try{
					Object param  = null;
					Object returnObj = null;
					try{
						// Any exception from the no-argument call, including a wrong argument
						// count, switches to the indexed path. Each non-null result is built
						// recursively into a nested element whose errors are only printed, while
						// an exception from an indexed call itself leaves this method.
						returnObj = method.invoke(o,new Object[]{});
					}catch(Exception e1){
						Object sobj = null ;
						int cti = 1 ;
						while(true){
							sobj = Integer.valueOf(Integer.toString(cti));
							param = method.invoke(o, new Object[]{sobj});	
							cti++ ;
							if(param!=null){
								// returnObj ends as the last non-null indexed item, so if that
								// item is a java.lang value the checks below emit it once more.
								returnObj = param ;
								try{
									e.addContent(buildElement(returnObj) ) ;
								}catch(Exception e2){
									e2.printStackTrace();
								}
								
							}else{
								break ;
							}
						}
					}
					
					String name = NameUtils.decapitalize(
							method.getName().substring(3));
					//暂时只处理属性不为对象的情况
					if(returnObj!=null&&returnObj.getClass().getName().
						startsWith("java.lang.")){
						String methodStr = method.getName() ;
						if(methodStr.startsWith("get_")){
							// get_ values become the element text only when no child exists yet,
							// so the result depends on the order in which getMethods lists the
							// methods.
							if(e.getChildren().size()==0){
								e.setText(returnObj.toString() ) ;
							}
						}else{
							byte b = (byte)methodStr.toCharArray()[3] ;
							if(b>='a'&&b<='z'){
								Element sub = new Element(name);
								sub.addContent(returnObj.toString()) ;
								e.addContent(sub);
							}else{
								try{
									e.setAttribute(name, returnObj.toString());
								}catch(NoSuchMethodError ex){
									// Falls back to addAttribute when setAttribute is not present
									// at runtime.
									e.addAttribute(name, returnObj.toString());
								}	
							}
						}
					}
				}catch (IllegalAccessException ex) {
					// Reflection failures surface as IOException carrying only the message.
					throw new IOException(ex.getMessage());
				} catch (InvocationTargetException ex) {
					throw new IOException(ex.getMessage());
				}
			}	
		}
		return e ;
	}
}
