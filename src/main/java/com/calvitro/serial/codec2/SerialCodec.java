/*
 * Converts objects to and from Base64 text by way of ObjectSerializer and a keyed
 * ObjectDeserializer, and catches every exception, returning null, false or an empty string
 * instead. Encoding serializes to a String, takes its bytes in the platform default charset and
 * Base64-encodes them. encodeToString and encodeToStream first pass the bytes through
 * StringUtil.resize, and decodeEncoded and decodeEncodedStream apply that same call after
 * decoding. So encodeToString output is read by loadEncoded, encodeToStream output by loadStream
 * or loadFile, and writeBase64 output by loadBase64.
 */
package com.calvitro.serial.codec2;

import com.calvitro.app.config.StringUtil;
import com.calvitro.app.serial.codec.ObjectSerializer;
import com.calvitro.app.serial.codec.ObjectDeserializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class SerialCodec {

	public SerialCodec() {
	}
	
	/**
	 * Reads the whole file as Base64 text through decodeEncodedStream, which also closes the file
	 * stream.
	 */
	public Object loadFile(File obj,String key){
		try{
			ObjectDeserializer decoder = new ObjectDeserializer();
			decoder.setKey(key);
			return (decoder.readObject(openEncodedFile(obj)));
		}catch(Exception exc){
			return null;
		}
	}
	
	public Object loadEncoded(String encoded,String key){
		try{
			ObjectDeserializer decoder = new ObjectDeserializer();
			decoder.setKey(key);
			return (decoder.readObject(decodeEncoded(encoded)));
		}catch(Exception exc){
			return null;
		}
	}
	
	private InputStream decodeBase64(String data){
		try{
			BASE64Decoder dec = new BASE64Decoder();
			return new ByteArrayInputStream(dec.decodeBuffer(data));
		}catch(Exception exc){
			return (null);
		}
	}
	
	/**
	 * A null value returns null before any deserializer is built; decoding errors inside
	 * decodeBase64 still yield a null stream passed on to readObject.
	 */
	public Object loadBase64(String value,String key){
		if (value == null)	return (null);
		try{
			ObjectDeserializer decoder = new ObjectDeserializer();
			decoder.setKey(key);
			return (decoder.readObject(decodeBase64(value)));
		}catch(Exception exc){
			return null;
		}
	}
	
	/**
	 * Convert the specified object to a BASE64 representation of that object.
	 * 
	 * @param obj				The java object to encode.
	 * @param out				The destination to write to.
	 * @return					True if no problems encountered.
	 */
	public boolean writeBase64(Object obj,OutputStream out){
		try{
			ObjectSerializer serializer = new ObjectSerializer();
			String text = serializer.serializeToString(obj);
						
			BASE64Encoder enc = new BASE64Encoder();
			// The bytes go to the encoder without StringUtil.resize, which is why only loadBase64,
			// skipping that step too, reads this output.
			enc.encode(text.getBytes(), out);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	public String encodeToString(Object obj){
		try{
			ObjectSerializer serializer = new ObjectSerializer();
			String text = serializer.serializeToString(obj);
			byte[] dat = text.getBytes();
						
			// The resize length equals the current length, so the call keeps the byte count given
			// to the encoder unchanged.
			dat = StringUtil.resize(dat, dat.length);
			BASE64Encoder enc = new BASE64Encoder();
			// encodeBuffer may insert line breaks in long output; BASE64Decoder.decodeBuffer on
			// the load side accepts them.
			return enc.encodeBuffer(dat);
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Convert the specified object to a BASE64 representation of that object,
	 * transforming the serialized bytes before encoding.
	 * 
	 * @param obj				The java object to encode.
	 * @param out				The destination to write to.
	 * @return					True if no problems encountered.
	 */
	public boolean encodeToStream(Object obj,OutputStream out){
		try{
			ObjectSerializer serializer = new ObjectSerializer();
			String text = serializer.serializeToString(obj);
			byte[] dat = text.getBytes();
						
			dat = StringUtil.resize(dat, dat.length);
			BASE64Encoder enc = new BASE64Encoder();
			enc.encode(dat, out);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	public Object loadStream(InputStream inp,String key){
		try{
			ObjectDeserializer decoder = new ObjectDeserializer();
			decoder.setKey(key);
			return (decoder.readObject(decodeEncodedStream(inp)));
		}catch(Exception exc){
			return null;
		}
	}
	
	public Object loadRawStream(InputStream inp,String key){
		try{
			ObjectDeserializer decoder = new ObjectDeserializer();
			decoder.setKey(key);
			// Unlike loadStream, no Base64 decoding or resize is applied, and the caller's stream
			// is left open.
			return (decoder.readObject(inp));
		}catch(Exception exc){
			return null;
		}
	}
	
	// BASE64-decodes the data and reverses the byte transformation applied on encoding.
	private InputStream decodeEncoded(String data){
		try{
			BASE64Decoder dec = new BASE64Decoder();
			byte[] dat = dec.decodeBuffer(data);
			dat = StringUtil.resize(dat, dat.length);
			return new ByteArrayInputStream(dat);
		}catch(Exception exc){
			return null;
		}
	}
	
	private InputStream decodeEncodedStream(InputStream inp){
		try{
			BASE64Decoder dec = new BASE64Decoder();
			byte[] buf = dec.decodeBuffer(inp);
			// The stream is fully consumed by decodeBuffer, so closing it here is safe for callers
			// that hand over ownership, such as openEncodedFile.
			inp.close();
			inp = new ByteArrayInputStream(StringUtil.resize(buf, buf.length));
			return inp;
		}catch(Exception exc){
			return null;
		}
	}
	
	private InputStream openEncodedFile(File f){
		try{
			FileInputStream inp = new FileInputStream(f);
			return decodeEncodedStream(inp);
		}catch(Exception exc){
			return (null);
		}
	}
}
