/*
 * Converts objects to and from text using ObjectSerializer and ObjectDeserializer, optionally
 * base64-encoding the serialized bytes and passing them through Scrambler.scramble. Writers
 * serialize to a String, take its bytes, optionally scramble them and base64-encode the result;
 * loaders pick a private helper that undoes those layers into an InputStream for the deserializer.
 * Every public method catches all exceptions and reports failure as null, false or an empty
 * string. Each call builds its own serializer or deserializer, so the codec keeps no state.
 */
package com.calvitro.serial.codec;

import com.calvitro.serial.codec.format.ObjectSerializer;
import com.calvitro.serial.codec.format.ObjectDeserializer;
import com.calvitro.serial.util.Scrambler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ObjectCodec{
    // Reads base64 text from the stream, closes it and unscrambles the decoded bytes.
    private InputStream transformStream(InputStream is){
		try{
			BASE64Decoder bd = new BASE64Decoder();
			byte[] buf = bd.decodeBuffer(is);
			is.close();

			buf = Scrambler.scramble(buf,buf.length);

			InputStream in = new ByteArrayInputStream(buf);
			return in;
		}
		catch(Exception e){
			return null;
		}
    }

    /**
     * Does what transformStream does, but reads the base64 text from a String and closes nothing;
     * loadString is its only caller.
     */
    private InputStream decodeScrambled(String value){
		try{
			BASE64Decoder bd = new BASE64Decoder();
			byte[] buf = bd.decodeBuffer(value);

			buf = Scrambler.scramble(buf,buf.length);

			InputStream in = new ByteArrayInputStream(buf);
			return in;
		}
		catch(Exception e){
			return null;
		}
    }

    /**
     * Plain base64 with no scrambling, matching the layout writeBase64 produces.
     */
    private InputStream base64Stream(String value){
		try{
			BASE64Decoder bd = new BASE64Decoder();
			byte[] buf = bd.decodeBuffer(value);
			InputStream in = new ByteArrayInputStream(buf);
			return in;
		}
		catch(Exception e){
			return null;
		}
    }

    /**
     * The file must hold scrambled base64 text; transformStream closes the file stream after
     * reading it.
     */
    private InputStream fileStream(File f) {
		try{
			FileInputStream is = new FileInputStream(f);
			return transformStream(is);
		}
		catch(Exception e){
			return null;
		}
	}

	public Object loadStream(InputStream is, String password) {
		try{
			ObjectDeserializer dser = new ObjectDeserializer();
			dser.setPassword(password);
			// A decode failure makes transformStream return null, and that null is passed to
			// deserialize unchecked.
			Object o = dser.deserialize(transformStream(is));
			return o;
		}
		catch(Exception e){
			return null;
		}
	}

	public Object loadRawStream(InputStream is, String password) {
		try{
			ObjectDeserializer dser = new ObjectDeserializer();
			dser.setPassword(password);
			// No base64 or scrambling is undone here, and the caller's stream is left open.
			Object o = dser.deserialize(is);
			return o;
		}
		catch(Exception e){
			return null;
		}

	}

	public Object loadFile(File f, String password) {

		try{
			ObjectDeserializer dser = new ObjectDeserializer();
			dser.setPassword(password);
			Object o = dser.deserialize(fileStream(f));
			return o;
		}
		catch(Exception e){
			return null;
		}
	}


	public Object loadBase64(String value, String password) {
		if (value == null) {
			return null;
		}
		try{
			ObjectDeserializer dser = new ObjectDeserializer();
			dser.setPassword(password);
			Object o = dser.deserialize(base64Stream(value));
			return o;
		}
		catch(Exception e){
			return null;
		}
	}

	public boolean writeScrambled(Object o, OutputStream out){
		try{
			ObjectSerializer sz = new ObjectSerializer();
			String s = sz.serialize(o);
			// getBytes uses the platform default charset, so writer and reader must run with the
			// same one.
			byte[] buf = s.getBytes();
			buf = Scrambler.scramble(buf,buf.length);
			BASE64Encoder e = new BASE64Encoder();
			e.encode(buf,out);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}

	public String encodeToString(Object o){
		try{
			ObjectSerializer sz = new ObjectSerializer();
			String s = sz.serialize(o);
			byte[] buf = s.getBytes();
			buf = Scrambler.scramble(buf,buf.length);
			BASE64Encoder e = new BASE64Encoder();
			return e.encodeBuffer(buf);
		}
		catch(Exception e){
			// Failure yields an empty string, unlike the loaders, which return null.
			return "";
		}
	}

	public boolean writeBase64(Object o, OutputStream out){
		try{
			ObjectSerializer sz = new ObjectSerializer();
			String s = sz.serialize(o);
			byte[] buf = s.getBytes();
			BASE64Encoder e = new BASE64Encoder();
			e.encode(buf,out);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}

	public Object loadString(String s, String password) {
		try{
			ObjectDeserializer dser = new ObjectDeserializer();
			dser.setPassword(password);
			Object o = dser.deserialize(decodeScrambled(s));
			return o;
		}
		catch(Exception e){
			return null;
		}
	}

}
