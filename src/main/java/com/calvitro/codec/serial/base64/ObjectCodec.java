/*
 * Turns objects into Base64 text and back, using ObjectWriter to serialize and ObjectReader, keyed
 * with a caller-given password, to rebuild them. Each read path first produces an InputStream of
 * decoded bytes from a file, a string or a caller's stream, then hands it to a fresh reader;
 * readStreamRaw skips decoding. Write paths serialize to a string, take its bytes in the platform
 * default charset and Base64-encode them to a string or a stream. No state is kept between calls,
 * and each public method reports failure as null, false or an empty string instead of throwing.
 */
package com.calvitro.codec.serial.base64;

import com.calvitro.licensing.core.ByteHelper;
import com.calvitro.licensing.serial.io.ObjectWriter;
import com.calvitro.licensing.serial.io.ObjectReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ObjectCodec {

	/**
	 * Decodes the file's whole Base64 content in memory before reading, and any failure, including
	 * a missing file, gives null.
	 */
	public Object readFile(File file, String pw) {
		Object r = null;
		try {
			ObjectReader reader = new ObjectReader();
			reader.setKey(pw);
			InputStream srcStream = openFileStream(file);
			r = reader.readObject(srcStream);
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	/**
	 * Unlike readBase64IfPresent, decodes through base64ToStream, which also passes the bytes
	 * through ByteHelper.copyBytes.
	 */
	public Object readBase64(String src, String pw) {
		Object r = null;
		try {
			ObjectReader reader = new ObjectReader();
			reader.setKey(pw);
			InputStream srcStream = base64ToStream(src);
			r = reader.readObject(srcStream);
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	/**
	 * Returns null rather than throwing when decoding fails.
	 */
	private InputStream decodeBase64ToStream(String base64) {
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] srcBytes = decoder.decodeBuffer(base64);
			ByteArrayInputStream srcStream = new ByteArrayInputStream(srcBytes);
			return srcStream;
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * A null source returns null at once, before any reader is built.
	 */
	public Object readBase64IfPresent(String src, String pw) {
		if (src == null) return null;
		Object r = null;
		try {
			ObjectReader reader = new ObjectReader();
			reader.setKey(pw);
			InputStream srcStream = decodeBase64ToStream(src);
			r = reader.readObject(srcStream);
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	/**
	 * Skips the ByteHelper.copyBytes step used by encodeToStream, and leaves the target stream
	 * open for the caller.
	 */
	public boolean writeBase64(Object o, OutputStream targetStream) {
		try {
			ObjectWriter writer = new ObjectWriter();
			String src = writer.writeToString(o);
			BASE64Encoder encoder = new BASE64Encoder();
			encoder.encode(src.getBytes(), targetStream);
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}


	/**
	 * Failure returns an empty string, not null, so callers must test for emptiness to detect an
	 * error.
	 */
	public String encodeToString(Object o) {
		try {
			ObjectWriter writer = new ObjectWriter();
			String byteList = writer.writeToString(o);
			byte dst[];
			dst = byteList.getBytes();
			dst = ByteHelper.copyBytes(dst, dst.length);

			BASE64Encoder encoder = new BASE64Encoder();
			return encoder.encodeBuffer(dst);
		}
		catch (Exception e) {
		}
		return "";
	}

	public boolean encodeToStream(Object o, OutputStream targetStream) {
		try {
			ObjectWriter writer = new ObjectWriter();
			String byteList = writer.writeToString(o);
			byte dst[];
			dst = byteList.getBytes();
			dst = ByteHelper.copyBytes(dst, dst.length);

			BASE64Encoder encoder = new BASE64Encoder();
			encoder.encode(dst, targetStream);
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reads the caller's stream to its end and closes it while decoding, so it can't be reused
	 * afterward.
	 */
	public Object readStream(InputStream ism, String pw) {
		Object r = null;
		try {
			ObjectReader reader = new ObjectReader();
			reader.setKey(pw);
			InputStream srcStream = decodeStream(ism);
			r = reader.readObject(srcStream);
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	/**
	 * Expects bytes that are not Base64-encoded; the stream goes straight to the reader and is not
	 * closed here.
	 */
	public Object readStreamRaw(InputStream ism, String pw) {
		Object r = null;
		try {
			ObjectReader reader = new ObjectReader();
			reader.setKey(pw);
			r = reader.readObject(ism);
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	private InputStream base64ToStream(String base64) {
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] srcBytes = decoder.decodeBuffer(base64);
			srcBytes = ByteHelper.copyBytes(srcBytes, srcBytes.length);
			ByteArrayInputStream srcStream = new ByteArrayInputStream(srcBytes);
			return srcStream;
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Buffers the whole stream in memory, and the close is reached only if decoding succeeds.
	 */
	private InputStream decodeStream(InputStream targetStream) {
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] srcBytes = decoder.decodeBuffer(targetStream);
			targetStream.close();
			ByteArrayInputStream retStream = new ByteArrayInputStream(ByteHelper.copyBytes(srcBytes, srcBytes.length));
			return retStream;
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * The opened FileInputStream is closed by decodeStream once decoding succeeds.
	 */
	private InputStream openFileStream(File f)   {
		try {
			FileInputStream srcStream = new FileInputStream(f);
			InputStream inStream  = decodeStream(srcStream);
			return inStream;
		}
		catch (Exception e) {
		}
		return null;
	}

}
