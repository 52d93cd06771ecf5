package com.calvitro.engine.control.autoclass;

import java.security.MessageDigest;

/**
 * MD5 digest of a string, as 32 upper-case hex digits.
 */
public class MD5 {
   public String getMD5ofStr(String inbuf) {
      try {
         byte[] digest = MessageDigest.getInstance("MD5").digest(inbuf.getBytes());
         StringBuffer hex = new StringBuffer();
         for (int i = 0; i < digest.length; i++) {
            hex.append(Character.toUpperCase(Character.forDigit((digest[i] >> 4) & 0xF, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(digest[i] & 0xF, 16)));
         }
         return hex.toString();
      } catch (Exception e) {
         return "";
      }
   }
}
