/*
 * Converts objects to and from base64-encoded XML. Writers serialize with XmlObjectWriter and
 * base64-encode the XML bytes, and some of them pass those bytes through ByteTransform.transform
 * first. Readers base64-decode their input and apply the transform where needed, then pass the
 * stream to ObjectReader with the caller's encoding. The readers differ by source (file, string or
 * stream) and by which steps they apply: readFile, readString and readStream both decode and
 * transform, readBase64 only decodes, and readRawStream does neither. Exceptions are absorbed:
 * readers return null, and writers return false or an empty string.
 */
package com.calvitro.data.xml.codec;

import com.calvitro.report.codec.ByteTransform;
import com.calvitro.data.xml.serial.ObjectReader;
import com.calvitro.data.xml.serial.XmlObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ObjectStreamCodec {

	
	/**
	 * An exception while opening, decoding or parsing the file leaves the result null instead of
	 * propagating.
	 */
	public Object readFile(File file,String encoding){
		Object obj = null ;
		try{
			ObjectReader reader = new ObjectReader();
			reader.setEncoding(encoding);
			try {
				obj = reader.readObject(openFileStream(file));
			} catch (Exception e) {
				obj = null;
			}		
		}catch(Exception e){}
		return obj ;
	}

	public Object readString(String content,String encoding){
		Object obj = null ;
		try{
			ObjectReader reader = new ObjectReader();
			reader.setEncoding(encoding);
			obj = reader.readObject(decodeBase64Stream(content));
		}catch(Exception ex){
			obj = null ;
		}
		return obj ;
	}
	
	
	/**
	 * Decodes base64 only, with no ByteTransform step, and returns null if decoding throws.
	 */
	private InputStream base64ToStream(String content){
		try{
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] buff = decoder.decodeBuffer(content);
			InputStream in = new ByteArrayInputStream(buff);
			return in ;
		}catch(Exception ex){
			return null ;
		}
	}
	public Object readBase64(String content,String encoding){
		// Null content returns null before any reader is created.
		if(content==null){
			return null ;
		}
		Object obj = null ;
		try{
			ObjectReader reader = new ObjectReader();
			reader.setEncoding(encoding);
			obj = reader.readObject(base64ToStream(content));
		}catch(Exception ex){
			obj = null ;
		}
		return obj ;
	}
	
	public boolean writeBase64(Object object,OutputStream out){
		try{
			XmlObjectWriter writer = new XmlObjectWriter() ;
			String str = writer.toXmlString(object) ;
		
			BASE64Encoder encoder = new BASE64Encoder() ;
			// The XML text is encoded with the platform default charset and base64-encoded
			// directly into out, with no ByteTransform step.
			encoder.encode(str.getBytes(), out);
			return true ;
		}catch(Exception e1){
			return false ;
		}
	}
	
	public String toBase64String(Object object){
		try{
			XmlObjectWriter writer = new XmlObjectWriter() ;
			String str = writer.toXmlString(object) ;
			byte[] bytes = str.getBytes();
			// The whole array is transformed before encoding, while decodeBase64Stream, used by
			// readString, applies the same transform after decoding.
			byte[] value = ByteTransform.transform(bytes, bytes.length) ;
			BASE64Encoder encoder = new BASE64Encoder() ;		
			return encoder.encodeBuffer(value) ;
		}catch(Exception e1){
			// Exceptions give an empty string rather than null, so callers cannot tell failure
			// from empty output by a null check.
			return "" ;
		}
	} 
	
	public boolean writeBase64Bytes(Object object,OutputStream out){
		try{
			XmlObjectWriter writer = new XmlObjectWriter() ;
			String str = writer.toXmlString(object) ;
			byte[] bytes = str.getBytes();
			byte[] value = ByteTransform.transform(bytes, bytes.length) ;
			BASE64Encoder encoder = new BASE64Encoder() ;		
			encoder.encode(value, out) ;
			return true ;
		}catch(Exception e1){
			return false ;
		}
	}
	public Object readStream(InputStream in_value,String encoding){
		Object obj = null ;
		try{
			ObjectReader reader = new ObjectReader();
			reader.setEncoding(encoding);
			obj = reader.readObject(decodeStream(in_value));
		}catch(Exception e3){
			obj = null ;
		}
		return obj ;
	}
	
	/**
	 * The stream goes straight to ObjectReader, with no base64 decoding and no transform, so it
	 * must already hold the XML.
	 */
	public Object readRawStream(InputStream in_value,String encoding){
		Object obj = null ;
		try{
			ObjectReader reader = new ObjectReader();
			reader.setEncoding(encoding);
			obj = reader.readObject(in_value);
		}catch(Exception e3){
			obj = null ;
		}
		return obj ;
	}
	
	private InputStream decodeBase64Stream(String valueString) {
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] value = decoder.decodeBuffer(valueString);
			value = ByteTransform.transform(value, value.length);
			InputStream in = new ByteArrayInputStream(value);
			return in;
		} catch (Exception e1) {
			return null;
		}
	}
	private InputStream decodeStream(InputStream in_value){
 		try{
			BASE64Decoder decoder = new BASE64Decoder();
			// The whole stream is read into memory and then closed, so on success the caller's
			// stream is consumed and closed here.
			byte[] value = decoder.decodeBuffer(in_value);
			in_value.close();
			in_value = new ByteArrayInputStream(ByteTransform.transform(value, value.length));
			return in_value;
		}catch(Exception e2){
			return null;
		}
	}
	
	private InputStream openFileStream(File file){
		FileInputStream in4 = null;
        try{
        	in4 = new FileInputStream(file);
        }catch(Exception e1){
        	// A file that cannot be opened gives null. Otherwise decodeStream decodes the file and
        	// closes it.
        	return null;
        }
		return decodeStream(in4);
	}
	
}
