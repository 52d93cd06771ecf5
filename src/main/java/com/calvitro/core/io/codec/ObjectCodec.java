/*
 * Turns objects into Base64 text and back, optionally passing the bytes through
 * ByteHelper.xorBytes first. Writing goes XmlObjectWriter to XML string, then default-charset
 * bytes, then an optional xorBytes pass, then Base64. Reading runs the reverse: Base64 decode, the
 * same xorBytes pass for the encrypted variants, then a fresh keyed ObjectDeserializer reads the
 * stream. The class holds no fields, so calls share no state and need no order. Each public method
 * catches every exception and reports failure only through a null, false or empty result.
 */
package com.calvitro.core.io.codec;

import com.calvitro.core.io.serializer.ObjectDeserializer;
import com.calvitro.data.xml.serial.XmlObjectWriter;
import com.calvitro.tokenizer.ByteHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Helfer zur Kodierung von Objekten.
 */
public class ObjectCodec {

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Lade Objekt aus verschlüsselter Datei.
     */
    public Object loadEncryptedObject(File file, String key) {
        // Stays null when opening, decoding or deserializing throws, so callers cannot tell a
        // missing file from bad content.
        Object obj;

        try {
            // erzeuge Deserialisierer
            ObjectDeserializer Des = new ObjectDeserializer();
            // The key goes only to the deserializer; the xorBytes step in the stream helpers takes
            // no key.
            Des.setKey(key);

            // Öffne Datei, dekodiere Base64 und
            // deserialisiere das Objekt.
            obj = Des.deserialize(openEncryptedFile(file));
        } catch (Exception ex) {
            // Any exception, including one thrown by the deserializer, becomes a null result.
            obj = null;
        }
        return obj;
    } // loadEncryptedObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Dekodiere verschlüsseltes Objekt aus Base64-String.
     */
    public Object decodeEncryptedObject(String s, String key) {
        // Expects text in the shape encodeEncryptedString produces: Base64 of xorBytes-transformed
        // XML.
        Object obj;

        try {
            // erzeuge Deserialisierer
            ObjectDeserializer Des = new ObjectDeserializer();
            // A new deserializer per call, so keys from different calls never mix.
            Des.setKey(key);

            // Dekodiere Base64, entschlüssele und
            // deserialisiere das Objekt.
            obj = Des.deserialize(decodeBase64CipherStream(s));
        } catch (Exception ex) {
            obj = null;
        }
        return obj;
    } // decodeEncryptedObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================

    private InputStream decodeBase64Stream(String encodedObject) {

        // Decodes the whole string into memory before wrapping it, so the stream's size equals the
        // decoded byte count.
        try {
            BASE64Decoder decode;
            byte[] byteObject;

            decode = new BASE64Decoder();
            byteObject = decode.decodeBuffer(encodedObject);

            // Erzeuge InputStream aus dem dekodierten Objekt
            ByteArrayInputStream in = new ByteArrayInputStream(byteObject);
            return in;
        } catch (Exception ex) {
            // A failed decode yields a null stream, which the caller still hands to the
            // deserializer.
            return null;
        }
    } // decodeBase64Stream

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Dekodiere Objekt aus Base64-String, NULL-String wird wie NULL-Objekt behandelt.
     * NICHT verschlüsselt!
     */
    public Object decodeObjectOrNull(String encodedObject, String key) {
        // Unlike decodeEncryptedObject, no xorBytes step runs here, so this reads Base64 of plain
        // XML such as writeObject emits.
        Object obj;
        InputStream in;

        // Abbruch bei null-String
        if (encodedObject == null) {
            // Returns early without creating a deserializer, so a null string and a failed decode
            // look the same to the caller.
            return null;
        }

        // Versuche Objekt zu dekodieren
        try {
            // erzeuge Deserialisierer
            ObjectDeserializer Des = new ObjectDeserializer();
            Des.setKey(key);

            // dekodiere Base64 und
            // deserialisiere das Objekt.
            in = decodeBase64Stream(encodedObject);
            obj = Des.deserialize(in);
        } catch (Exception ex) {
            obj = null;
        }
        return obj;
    } // decodeObjectOrNull

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Serialisiere Objekt und schreibe Base64 Stream NICHT verschlüsselt.
     */
    public boolean writeObject(Object obj, OutputStream out) {
        // Returns true once the encoder has written to out; the stream is left open and unflushed
        // for the caller.
        boolean success;

        try {
            // erzeuge Serialisierer
            XmlObjectWriter Ser = new XmlObjectWriter();
            // wandle das Objekt in einen String um
            String ObjectStr = Ser.toXmlString(obj);

            // Base64 kodieren
            BASE64Encoder encode = new BASE64Encoder();
            // getBytes uses the platform default charset, so a reader on a machine with a
            // different default may see altered non-ASCII text.
            encode.encode(ObjectStr.getBytes(), out);

            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    } // writeObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================

    /**
     * Serialisiere Objekt und liefere einen Base64-String, VERSCHLÜSSELT!
     */
    public String encodeEncryptedString(Object obj) {
        // Despite its name, this variable carries the encoded text, or an empty string on failure.
        String success;

        try {
            // erzeuge Serialisierer
            XmlObjectWriter Ser = new XmlObjectWriter();
            // wandle das Objekt in einen String um
            String ObjectStr = Ser.toXmlString(obj);

            // Byte[] transformieren
            byte[] bytArray = ObjectStr.getBytes();
            // The transformed array replaces the plain one before encoding, so only transformed
            // bytes reach the Base64 text.
            bytArray = ByteHelper.xorBytes(bytArray, bytArray.length);

            // Base64 kodieren
            BASE64Encoder encode = new BASE64Encoder();
            // encodeBuffer returns the text with line breaks; Base64 grows the data by a third,
            // e.g. 300 XML bytes become 400 characters plus breaks.
            success = encode.encodeBuffer(bytArray);
        } catch (Exception ex) {
            // Failure gives an empty string rather than null, unlike the decode methods.
            success = "";
        }
        return success;
    }

    /**
     * Serialisiere Objekt und schreibe Base64 Stream VERSCHLÜSSELT.
     */
    public boolean writeEncryptedObject(Object obj, OutputStream out) {
        // Same steps as encodeEncryptedString, but the Base64 goes straight into the caller's
        // stream instead of a String.
        boolean success;

        try {
            // erzeuge Serialisierer
            XmlObjectWriter Ser = new XmlObjectWriter();
            // wandle das Objekt in einen String um
            String ObjectStr = Ser.toXmlString(obj);

            // Byte-Array transformieren
            byte[] bytArray = ObjectStr.getBytes();
            // The length passed is the full array, so every byte of the XML text goes through
            // xorBytes.
            bytArray = ByteHelper.xorBytes(bytArray, bytArray.length);

            // Base64 kodieren
            BASE64Encoder encode = new BASE64Encoder();
            // If this throws part-way, out may already hold a partial Base64 prefix while the
            // method returns false.
            encode.encode(bytArray, out);
            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    } // writeEncryptedObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Lese verschlüsseltes Objekt von Input Stream und deserialisiere es.
     */

    public Object readEncryptedObject(InputStream in, String key) {
        // Reads the format writeEncryptedObject produces; the given stream is closed by
        // decodeCipherStream once read.
        Object obj;

        try {
            // erzeuge Deserialisierer
            ObjectDeserializer Des = new ObjectDeserializer();
            // The key only configures the deserializer; decodeCipherStream runs before it and does
            // not see the key.
            Des.setKey(key);

            // Dekodiere Base64, entschlüssele und
            // deserialisiere das Objekt.

            obj = Des.deserialize(decodeCipherStream(in));
        } catch (Exception ex) {
            obj = null;
        }
        return obj;
    } // readEncryptedObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================
    /**
     * Lese Objekt von Input Stream und deserialisiere es.
     */

    public Object readObject(InputStream in, String key) {
        // Passes the stream to the deserializer as-is, with no Base64 or xorBytes step, and does
        // not close it.
        Object obj;

        try {
            // erzeuge Deserialisierer
            ObjectDeserializer Des = new ObjectDeserializer();
            Des.setKey(key);

            // Objekt deserialisieren.
            obj = Des.deserialize(in);
        } catch (Exception ex) {
            // A failure here also returns null, the same as a successful read of a null object.
            obj = null;
        }
        return obj;
    } // readObject

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================

    private InputStream decodeBase64CipherStream(String str) {
        // Same as decodeBase64Stream plus the xorBytes pass; the two must stay in step with
        // encodeEncryptedString.
        try {
            BASE64Decoder decode;
            byte[] byteObject;

            decode = new BASE64Decoder();
            // decodeBuffer skips the line breaks that encodeBuffer puts in the text.
            byteObject = decode.decodeBuffer(str);

            // Byte[] tranformieren
            byteObject = ByteHelper.xorBytes(byteObject, byteObject.length);

            // Erzeuge InputStream aus dem dekodierten Objekt
            ByteArrayInputStream in = new ByteArrayInputStream(byteObject);
            return in;
        } catch (Exception ex) {
            return null;
        }
    } // decodeBase64CipherStream

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================

    private InputStream decodeCipherStream(InputStream in) {
        try {
            BASE64Decoder decode;
            byte[] byteObject;

            decode = new BASE64Decoder();
            // Reads the source stream to its end before anything is transformed, so the whole
            // payload is held in memory.
            byteObject = decode.decodeBuffer(in);

            // Closing here means callers such as readEncryptedObject must not reuse their stream
            // afterwards.
            in.close();

            // Byte-Array transformieren
            byteObject = ByteHelper.xorBytes(byteObject, byteObject.length);
            in = new ByteArrayInputStream(byteObject);

            // The returned stream wraps the transformed bytes and replaces the closed source.
            return in;
        } catch (Exception ex) {
            return null;
        }
    } // decodeCipherStream

    // ================================================================================================
    // ================================================================================================
    // ================================================================================================

    /**
     * Öffne Base64 kodierte, verschlüsselte Datei.
     */
    private InputStream openEncryptedFile(File file) {

        // Callers get null, not an exception, when the file cannot be opened.
        InputStream in;

        try {
            // Öffne Datei und erzeuge einen Input Stream
            in = new FileInputStream(file);

            // The FileInputStream is closed inside decodeCipherStream after a successful read.
            return decodeCipherStream(in);

        } catch (Exception ex) {
            return null;
        }
    } // openEncryptedFile

} // ObjectCodec
