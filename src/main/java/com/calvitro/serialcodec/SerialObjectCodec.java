/*
 * Converts objects to and from base64 text, optionally passing the bytes through
 * TextUtil.transform after serializing and again after decoding. Writing runs ObjectSerializer to
 * get a String, takes its bytes, may transform them, then base64-encodes them to a String or an
 * OutputStream. Reading reverses this: decode base64, optionally transform, then hand the
 * in-memory stream to an ObjectDeserializer given the password. No state is shared; each public
 * method builds its own serializer or deserializer, and failures come back as null, false or an
 * empty string.
 */
package com.calvitro.serialcodec;

import com.calvitro.core.serial.serializer.ObjectSerializer;
import com.calvitro.core.serial.serializer.ObjectDeserializer;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

//Unscrambles and decodes objects from base64, and scrambles and encodes them to base64
public class SerialObjectCodec
{

    /**
     * Reads the file through openUnscrambledFile, which decodes the base64 and then transforms the
     * bytes. Any exception along the way yields null.
     */
    public Object loadObjectFromFile(File f, String password)
    {
        try
        {
            ObjectDeserializer rb = new ObjectDeserializer(); 
            rb.setPassword(password);
            Object obj = rb.readObject(openUnscrambledFile(f));
            return obj;
        } catch (Exception ex)
        {
        }

        return null;
    }
    /**
     * Counterpart of objectToBase64. The string is decoded and transformed in memory by
     * base64ToUnscrambledStream before deserializing.
     */
    public Object  loadObjectFromString(String str, String password)
    {
        try
        {
            ObjectDeserializer rb = new ObjectDeserializer(); 
            rb.setPassword(password);
            Object obj = rb.readObject(base64ToUnscrambledStream(str));
            return obj;
        } catch (Exception ex)
        {
        }

        return null;
    }
  
    /**
     * Plain base64 decode into a memory stream with no transform, used only by loadObjectOrNull.
     * It returns null if decoding throws.
     */
    private InputStream base64ToStream(String str)
    {
         try
        {
             sun.misc.BASE64Decoder decoder = new sun.misc.BASE64Decoder();
             byte[] bytes = decoder.decodeBuffer(str);             
             ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             return in;
        } catch (Exception ex)
        {
        }
         return null;
    }

// decodes base64 only, no unscrambling
public Object  loadObjectOrNull(String str, String password)
    {
         // A null input returns at once, before any deserializer is built.
         if(str==null)
             return null;
        try
        {
            ObjectDeserializer rb = new ObjectDeserializer(); 
            rb.setPassword(password);
            Object obj = rb.readObject(base64ToStream(str));
            return obj;
        } catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * The serialized text is base64-encoded straight to os with no transform, so the stream holds
     * plain base64. Reading it back needs a path that also skips the transform.
     */
    public boolean writeObject(Object obj, OutputStream os)
    {
        try
        {
            ObjectSerializer ss = new ObjectSerializer();
            String str = ss.serialize(obj);
           
            sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
            encoder.encode(str.getBytes(), os);        
           
            return  true;            
        } catch (Exception ex)
        {
        }
        return  false;
    }
    public String  objectToBase64(Object obj )
    {
        try
        {
            ObjectSerializer ss = new ObjectSerializer();
            String str = ss.serialize(obj);
            // getBytes uses the platform default charset, so the bytes depend on where the writer
            // runs.
            byte[] bytes = str.getBytes();
           //scramble text
            bytes =TextUtil.transform(bytes, bytes.length);           
                       
            sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
            // On failure this returns an empty string rather than null.
            return encoder.encodeBuffer(bytes);                     
       
        } catch (Exception ex)
        {
        }
        return "";
    }
// with basic scrambling before base64 encoding
    public boolean writeObjectBase64(Object obj, OutputStream os)
    {
        // Same steps as objectToBase64, but the result is written to os. Its reading counterpart
        // is loadObjectFromStream.
        try
        {
            ObjectSerializer ss = new ObjectSerializer();
            String str = ss.serialize(obj);
            byte[] bytes = str.getBytes();
           //scramble text
            bytes =TextUtil.transform(bytes, bytes.length);
            
            sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
            encoder.encode(bytes, os);  
            
            return  true;            
        } catch (Exception ex)
        {
        }
        return  false;
    }
    
    //  stream in base64 form, unscramble first
    public Object loadObjectFromStream(InputStream is, String password)
    {
        try
        {

            ObjectDeserializer rb = new ObjectDeserializer(); 
            rb.setPassword(password);
            // unscrambleStream reads is to the end and closes it, so the caller's stream is spent
            // afterwards.
            Object obj = rb.readObject(unscrambleStream(is));
            return obj;
        } catch (Exception ex)
        {
        }

        return null;
    }
    //  raw stream, no base64 decoding and no unscramble
    public Object loadObjectFromRawStream(InputStream is, String password)
    {
        try
        {
            ObjectDeserializer rb = new ObjectDeserializer(); 
            rb.setPassword(password);
            // The stream goes to the deserializer unchanged, so it must already hold the
            // serializer's output.
            Object obj = rb.readObject(is);
            return obj;
        } catch (Exception ex)
        {
        }

        return null;
    }

    private InputStream unscrambleStream(InputStream in)
    {
        try
        {

             sun.misc.BASE64Decoder decoder = new sun.misc.BASE64Decoder();
             byte[] bytes = decoder.decodeBuffer(in);
             // Decoding has already consumed the whole input, so closing here loses nothing. It
             // also covers the FileInputStream opened by openUnscrambledFile.
             in.close();
             // transform is unscramble
            bytes =TextUtil.transform(bytes, bytes.length);
             ByteArrayInputStream in2 = new ByteArrayInputStream(bytes);             
             return in2;
        } catch (Exception ex)
        {
        }
        return  null;
    }
    
    private InputStream base64ToUnscrambledStream(String str)
    {
        try
        {
             sun.misc.BASE64Decoder decoder = new sun.misc.BASE64Decoder();
             byte[] bytes = decoder.decodeBuffer(str);             
             // This is the same transform call used when writing. The round trip relies on it
             // being applied exactly once in each direction.
             bytes =TextUtil.transform(bytes, bytes.length);
             ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             return in;
        } catch (Exception ex)
        {
        }
         return null;
    }
    private InputStream openUnscrambledFile(File file)
    {
        try
        {
            // The stream is not closed here, because unscrambleStream closes it once it has
            // decoded it.
            FileInputStream in = new FileInputStream(file);
            return unscrambleStream(in);
        } catch (Exception ex)
        {
        }
        
        return null;
    }
    
    
   
}
