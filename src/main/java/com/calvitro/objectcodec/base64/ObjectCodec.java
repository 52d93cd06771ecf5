/*
 * Converts objects to and from text. Writing serializes with ObjectSerializer, optionally passes
 * the bytes through ByteArrayTransform.transform, and Base64-encodes them; reading undoes these
 * steps in reverse before giving a stream to ObjectDeserializer. Plain Base64 is written by
 * writeObjectAsBase64 and read by readObjectFromBase64. Transformed Base64 is written by
 * serializeToBase64String and writeCompressedBase64 and read by readObjectFromString,
 * readObjectFromStream and readObjectFromFile, so a reader must match its writer's format. No
 * state is shared between calls, and failures come back as null, false or an empty string rather
 * than exceptions.
 */
package com.calvitro.objectcodec.base64;

import com.calvitro.common.objectcodec.serializer.ObjectSerializer;
import com.calvitro.common.objectcodec.serializer.ObjectDeserializer;
import com.calvitro.archive.ByteArrayTransform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ObjectCodec {
    /**
     * Reads a file holding transformed Base64 text, like the output of writeCompressedBase64; any
     * exception during deserializing makes the result null.
     */
    public Object readObjectFromFile(File objectFile, String encoding) {
        try {
            ObjectDeserializer decoder = new ObjectDeserializer();
            decoder.setEncoding(encoding);
            return (decoder.readObject(openCompressedFileStream(objectFile)));
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Counterpart of serializeToBase64String: the string is Base64-decoded and transformed before
     * deserializing, and any exception yields null.
     */
    public Object readObjectFromString(String encodedString, String encoding) {
        try {
            ObjectDeserializer decoder = new ObjectDeserializer();
            decoder.setEncoding(encoding);
            return (decoder.readObject(decodeCompressedBase64ToStream(encodedString)));
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Plain Base64 decoding with no transform, used only by readObjectFromBase64; a decoding
     * failure returns null instead of throwing.
     */
    private InputStream decodeBase64ToStream(String objectString) {
        InputStream objectStream;

        try {
            BASE64Decoder base64Decoder = new BASE64Decoder();
            byte[] decodedBytes;
            decodedBytes = base64Decoder.decodeBuffer(objectString);
            objectStream = new ByteArrayInputStream(decodedBytes);
            return objectStream;
        } catch (Exception e) {
            return null;
        }
    }


    public Object readObjectFromBase64(String encodedString, String encoding) {
        Object retVal;
        // A null input is rejected here, before any decoder is built.
        if (encodedString == null) {
            return null;
        }

        try {
            ObjectDeserializer decoder = new ObjectDeserializer();
            decoder.setEncoding(encoding);
            retVal = decoder.readObject(decodeBase64ToStream(encodedString));
            return retVal;
        } catch (Exception e) {
            return null;
        }

    }

    public boolean writeObjectAsBase64(Object objectToWrite, OutputStream fileOutputStream) {
        String encoded;
        try {
            ObjectSerializer encoder = new ObjectSerializer();
            encoded = encoder.serialize(objectToWrite);
            BASE64Encoder base64Encoder = new BASE64Encoder();
            // The serialized string becomes bytes in the platform default charset, then every 3
            // bytes become 4 Base64 characters on the stream; no transform is applied, so only
            // readObjectFromBase64 reads this back.
            base64Encoder.encode(encoded.getBytes(), fileOutputStream);
            return (true);
        } catch (Exception e) {
            return (false);
        }
    }

    public String serializeToBase64String(Object objectToWrite) {
        String encoded;
        try {
            ObjectSerializer encoder = new ObjectSerializer();
            encoded = encoder.serialize(objectToWrite);
            byte[] bytes = encoded.getBytes();

            // The transform runs before Base64 encoding, so readers of this string must decode
            // first and then call the same transform, as decodeCompressedBase64ToStream does.
            byte[] cryptBytes = ByteArrayTransform.transform(bytes, bytes.length);

            BASE64Encoder base64Encoder = new BASE64Encoder();
            return base64Encoder.encodeBuffer(cryptBytes);

        } catch (Exception e) {
            // Failure returns an empty string rather than null.
            return ("");
        }
    }

    /**
     * Same byte pipeline as serializeToBase64String, but the Base64 text goes straight to the
     * given stream, which this method does not close.
     */
    public boolean writeCompressedBase64(Object objectToWrite, OutputStream fileOutputStream) {
        String encoded;
        try {
            ObjectSerializer encoder = new ObjectSerializer();
            encoded = encoder.serialize(objectToWrite);
            byte[] bytes = encoded.getBytes();
            byte[] cryptBytes = ByteArrayTransform.transform(bytes, bytes.length);
            BASE64Encoder base64Encoder = new BASE64Encoder();
            base64Encoder.encode(cryptBytes, fileOutputStream);
            return (true);
        } catch (Exception e) {
            return (false);
        }
    }

    /**
     * Expects the stream to hold transformed Base64 text; decompressStream reads it fully and
     * closes it before deserializing.
     */
    public Object readObjectFromStream(InputStream ois, String encoding) {
        Object retVal;
        try {
            ObjectDeserializer decoder = new ObjectDeserializer();
            decoder.setEncoding(encoding);
            retVal = (decoder.readObject(decompressStream(ois)));
            return retVal;
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Hands the stream to the deserializer unchanged, with no Base64 decoding or transform, so it
     * must already hold serialized data.
     */
    public Object readRawObjectFromStream(InputStream ois, String encoding) {
        Object retVal;
        try {
            ObjectDeserializer decoder = new ObjectDeserializer();
            decoder.setEncoding(encoding);
            retVal = (decoder.readObject(ois));
            return retVal;
        } catch (Exception e) {
            return (null);
        }
    }

    private InputStream decodeCompressedBase64ToStream(String objectString) {
        InputStream objectStream;

        try {
            BASE64Decoder base64Decoder = new BASE64Decoder();
            byte[] decodedBytes;

            decodedBytes = base64Decoder.decodeBuffer(objectString);

            // The decoded bytes are transformed over their full length before being wrapped for
            // reading.
            byte[] cryptBytes = ByteArrayTransform.transform(decodedBytes, decodedBytes.length);

            objectStream = new ByteArrayInputStream(cryptBytes);
            return objectStream;
        } catch (Exception e) {
            return null;
        }
    }

    private InputStream decompressStream(InputStream encodedStream) {
        InputStream objectStream;

        try {
            BASE64Decoder base64Decoder = new BASE64Decoder();
            byte[] decodedBytes;
            // decodeBuffer consumes the whole input stream, which is then closed here, so callers
            // cannot reuse it afterwards.
            decodedBytes = base64Decoder.decodeBuffer(encodedStream);

            encodedStream.close();

            decodedBytes = ByteArrayTransform.transform(decodedBytes, decodedBytes.length);

            objectStream = new ByteArrayInputStream(decodedBytes);
            return objectStream;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The FileInputStream is closed inside decompressStream after decoding; if the file cannot be
     * opened, null is returned.
     */
    private InputStream openCompressedFileStream(File objectFile) {
        InputStream ois;
        try {
            ois = new FileInputStream(objectFile);
            return decompressStream(ois);
        } catch (Exception e) {
            return null;
        }

    }

}
