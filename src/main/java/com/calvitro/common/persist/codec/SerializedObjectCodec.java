/*
 * Turns objects into Base64 text via ObjectSerializer and reads them back through
 * SecureObjectReader, with or without a StringUtil.xorBytes pass. Writers serialize to a string,
 * take its bytes, optionally pass them through xorBytes, then Base64-encode. Readers undo the same
 * steps in reverse through private helpers that return a ByteArrayInputStream, and each reader
 * sets the expected type before calling readObject. Every public method catches all exceptions and
 * reports failure only through its return value: null, false or an empty string.
 */
package com.calvitro.common.persist.codec;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.StringUtil;
import com.calvitro.common.persist.serial.ObjectSerializer;
import com.calvitro.common.persist.serial.SecureObjectReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Serialized object Base64 codec.
 * 序列化对象Base64编解码器.
 */
public class SerializedObjectCodec {

  /**
   * Reads object from file.
   * 从文件读取对象.
   */
  public Object readObjectFromFile(File reader, String str) {
    // Stays null if opening, decoding or reading the file throws.
    Object obj = null;
    try {
      SecureObjectReader objectReader = new SecureObjectReader();
      // The type must be set before readObject, since each call builds a fresh reader.
      objectReader.setExpectedType(str);
      obj = objectReader.readObject(openFileStream(reader));
    } catch (Exception e) {
    }
    return obj;
  }

  /**
   * Reads encoded object.
   * 读取编码的对象.
   */
  public Object readObjectFromBase64(String data, String str) {
    Object obj = null;
    try {
      SecureObjectReader objectReader = new SecureObjectReader();
      objectReader.setExpectedType(str);
      // Expects the xor-then-Base64 form that toEncodedString produces.
      obj = objectReader.readObject(decodeBase64Decrypted(data));
    } catch (Exception e) {
    }
    return obj;
  }

  /**
   * Gets input stream for encoded data.
   * 获取编码数据的输入流.
   */
  private InputStream decodeBase64Stream(String data) {
    try {
      BASE64Decoder decoder = new BASE64Decoder();
      byte[] bytes = decoder.decodeBuffer(data);
      return new ByteArrayInputStream(bytes);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Reads encoded object.
   * 读取编码的对象.
   */
  public Object readBase64ObjectChecked(String data, String str) {
    Object obj = null;
    // Unlike the other readers, null input returns here before any reader is built.
    if (data == null) {
      return null;
    }
    try {
      SecureObjectReader objectReader = new SecureObjectReader();
      objectReader.setExpectedType(str);
      // Skips xorBytes, so it matches the plain Base64 output of writeBase64Object.
      obj = objectReader.readObject(decodeBase64Stream(data));
    } catch (Exception e) {
    }
    return obj;
  }


  /**
   * Writes Base64 encoded serialized object to output stream.
   * 将Base64编码的序列化对象写入输出流.
   */
  public boolean writeBase64Object(Object obj, OutputStream os) {
    boolean flag = false;
    try {
      ObjectSerializer serializer = new ObjectSerializer();
      String data = serializer.serialize(obj);
      BASE64Encoder encoder = new BASE64Encoder();
      // getBytes uses the platform default charset, so text read back on a machine with a
      // different default may not match.
      encoder.encode(data.getBytes(), os);
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  /**
   * String that encoded serialized object.
   * 编码的序列化对象字符串.
   */
  public String toEncodedString(Object obj) {
    try {
      ObjectSerializer serializer = new ObjectSerializer();
      String data = serializer.serialize(obj);
      byte[] bytes = data.getBytes();
      // The length argument is the full array, so every serialized byte goes through xorBytes.
      byte[] encrypted = StringUtil.xorBytes(bytes, bytes.length);
      BASE64Encoder encoder = new BASE64Encoder();
      // encodeBuffer breaks its output into lines, and decodeBuffer on the read side accepts those
      // line breaks.
      data = encoder.encodeBuffer(encrypted);
      return data;
    } catch (Exception e) {
    }
    // An empty string, not null, signals failure, so callers must check for emptiness.
    return "";
  }

  /**
   * Writes xor encrypted, Base64 encoded serialized object to output stream.
   * 将xor加密并Base64编码的序列化对象写入输出流.
   */
  public boolean writeEncodedObject(Object obj, OutputStream os) {
    boolean flag = false;
    try {
      ObjectSerializer serializer = new ObjectSerializer();
      String data = serializer.serialize(obj);
      byte[] bytes = data.getBytes();
      // Same pipeline as toEncodedString, but it streams into os instead of building a string, and
      // it does not close os.
      byte[] encrypted = StringUtil.xorBytes(bytes, bytes.length);
      BASE64Encoder encoder = new BASE64Encoder();
      encoder.encode(encrypted, os);
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  /**
   * Reads encoded data from input stream.
   * 从输入流中读取编码的数据.
   */
  public Object readObjectFromBase64Stream(InputStream data, String str) {
    Object obj = null;
    try {
      SecureObjectReader objectReader = new SecureObjectReader();
      objectReader.setExpectedType(str);
      // Reads the whole stream into memory before deserializing, and that read closes the caller's
      // stream.
      obj = objectReader.readObject(decodeDecryptedStream(data));
    } catch (Exception e) {
    }
    return obj;
  }

  /**
   * Reads object directly from input stream without decoding.
   * 直接从输入流读取对象, 不进行解码.
   */
  public Object readObjectFromStream(InputStream data, String str) {
    Object obj = null;
    try {
      SecureObjectReader objectReader = new SecureObjectReader();
      objectReader.setExpectedType(str);
      // Feeds raw bytes straight to the reader, so the stream must hold the format readObject
      // expects, with no Base64 or xor layer.
      obj = objectReader.readObject(data);
    } catch (Exception e) {
    }
    return obj;
  }


  /**
   * Decodes Base64 encoded xor encrypted string.
   * 对Base64编码的xor加密字符串进行解码.
   */
  private InputStream decodeBase64Decrypted(String data) {
    try {
      BASE64Decoder decoder = new BASE64Decoder();
      byte[] decrypted = decoder.decodeBuffer(data);
      // The same xorBytes call as the write path, over the full decoded length.
      decrypted = StringUtil.xorBytes(decrypted, decrypted.length);
      return new ByteArrayInputStream(decrypted);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Decodes stream of Base64 encoded xor encrypted string.
   * 解码Base64编码的xor加密字符串流.
   */
  private InputStream decodeDecryptedStream(InputStream stream) {
    try {
      BASE64Decoder decoder = new BASE64Decoder();
      byte[] decrypted = decoder.decodeBuffer(stream);
      // The stream is closed only after decodeBuffer has drained it fully.
      stream.close();
      return new ByteArrayInputStream(StringUtil.xorBytes(decrypted, decrypted.length));
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Obtains stream of encoded and encrypted data stored in file.
   * 获取存储在文件中的编码和加密数据流.
   */
  private InputStream openFileStream(File reader) {
    try {
      // Reads the file's contents as xor-then-Base64 text.
      FileInputStream stream = new FileInputStream(reader);
      return decodeDecryptedStream(stream);
    } catch (Exception e) {
    }
    return null;
  }
}
