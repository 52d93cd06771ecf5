/*
 * Turns objects into Base64 text and back, using ObjectWriter to serialize and a keyed
 * ObjectReader to rebuild. There are two formats. encodeObjectToString and encodeObjectToStream
 * pass the serialized bytes through ByteScrambler.scramble before encoding, and
 * loadObjectFromString, loadObjectFromStream and loadObjectFromFile apply the same call after
 * decoding. writeObjectBase64 and loadObjectFromBase64 skip that step. Private helpers decode into
 * an in-memory ByteArrayInputStream that the reader then consumes, and every public method catches
 * all exceptions, returning null, false or an empty string instead of throwing.
 */
package com.calvitro.serial;

import com.calvitro.csvtokens.ByteScrambler;
import com.calvitro.app.data.objects.ObjectWriter;
import com.calvitro.app.data.objects.ObjectReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class Base64ObjectCodec 
    {

	/**
	 * Reads the scrambled stream format from a file; openFileStream decodes the whole file before
	 * the reader sees any byte.
	 */
	public Object loadObjectFromFile(File f, String key) 
	{
		try {
            ObjectReader o= new ObjectReader();
			o.setKey(key);
            return 
                o.readObject(openFileStream(f));
		} catch (Exception e) {
			return null;
		}

	}

	public Object loadObjectFromString(String s, String key) 
	{
		try {
			ObjectReader o= new ObjectReader();

			o.setKey(key);
			return o.readObject(decodeBase64Transformed(s));
		} catch (Exception e) {
			return null;
		}

	}
	private InputStream decodeBase64Stream(String text)
	{
		try {
			BASE64Decoder decoder=new BASE64Decoder();
			byte[] decodedBytes=decoder.decodeBuffer(text);
			return new ByteArrayInputStream(decodedBytes);
	
		} catch (Exception e) {
			return null;
		}

	}
	public Object loadObjectFromBase64(String text, String key) 
	{
	    // A null text returns null before any reader is created.
	    if (text==null) return null;

		try {
			ObjectReader o= new ObjectReader();
			o.setKey(key);
			return o.readObject(decodeBase64Stream(text));
		} catch (Exception e) {
			return null;
		}

	}
	
	public boolean writeObjectBase64(Object obj,OutputStream out)
	{
		try {
	
		
			ObjectWriter writer = new ObjectWriter();
	
			String text=writer.serialize(obj);
	
			BASE64Encoder encoder=new BASE64Encoder();
			// getBytes uses the platform default charset, so the decoding side must run with the
			// same charset to see the same text.
			encoder.encode(text.getBytes(), out);
			return true;
		} catch (Exception e1) {

			return false;
		}
	
	}

	public String encodeObjectToString(Object obj)
	{
		try {


			ObjectWriter writer = new ObjectWriter();
	
			String text=writer.serialize(obj);

			byte[] textBytes=text.getBytes();
			// Scrambles the full length of the serialized bytes before Base64 encoding; the
			// string, stream and file loaders run the same call after decoding.
			textBytes=ByteScrambler.scramble(textBytes,textBytes.length);
			BASE64Encoder encoder=new BASE64Encoder();

			return (encoder.encodeBuffer(textBytes));
	
		} catch (Exception e) {

			return "";

		}

	}
	
	public boolean encodeObjectToStream(Object obj,OutputStream out)
	{
		try {


			ObjectWriter writer = new ObjectWriter();
	
			String text=writer.serialize(obj);

			byte[] textBytes=text.getBytes();
			textBytes=ByteScrambler.scramble(textBytes,textBytes.length);
			BASE64Encoder encoder=new BASE64Encoder();

			encoder.encode(textBytes,out);
	
			return true;
	
		} catch (Exception e) {

			return false;

		}

	}
	/**
	 * Expects Base64 of scrambled bytes, the format encodeObjectToStream writes.
	 */
	public Object loadObjectFromStream(InputStream in, String key) 
	{
		try {
			ObjectReader o= new ObjectReader();
			o.setKey(key);

    		return o.readObject(decodeStreamTransformed(in));
			
	
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Hands the stream straight to the reader with no Base64 decoding or scrambling.
	 */
	public Object readObjectFromRawStream(InputStream in, String key) 
	{
		try {
			ObjectReader o= new ObjectReader();

			o.setKey(key);
    		return o.readObject(in);
			
	
		} catch (Exception e) {
			return null;
		}

	}

	private InputStream decodeBase64Transformed(String text)
	{        try {
			BASE64Decoder decoder=new BASE64Decoder();
			byte[] decodedBytes=decoder.decodeBuffer(text);
			decodedBytes=ByteScrambler.scramble(decodedBytes,decodedBytes.length);
			return new ByteArrayInputStream(decodedBytes);
	
	
		} catch (Exception e) {
			return null;
		}
	
	}
	private InputStream decodeStreamTransformed(InputStream in)
	{        try {
			BASE64Decoder decoder=new BASE64Decoder();
			byte[] decodedBytes=decoder.decodeBuffer(in);
			// Closes the caller's stream once the whole Base64 body has been read, so callers must
			// not reuse it afterwards.
			in.close();
			
			decodedBytes=ByteScrambler.scramble(decodedBytes,decodedBytes.length);
			
			return new ByteArrayInputStream(decodedBytes);
	
		} catch (Exception e) {
			return null;
		}
	
	}

	private InputStream openFileStream(File f)
	{        try {
			FileInputStream in=new FileInputStream(f);
			return decodeStreamTransformed(in);
	
		} catch (Exception e) {
			return null;
		}
	
	}

	
}
