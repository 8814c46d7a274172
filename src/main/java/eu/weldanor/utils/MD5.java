package eu.weldanor.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

   /**
    * @return the first 4 bytes of the MD5 digest of the UTF-8 text, as an unsigned 32-bit number
    */
   public static long unsignedIntMD5Hash(String text) {
      try {
         byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
         // ByteBuffer reads big-endian by default, and toUnsignedLong maps the sign bit into
         // 0..4294967295. Hex 68fdf4ee gives 1761473774.
         return Integer.toUnsignedLong(ByteBuffer.wrap(digest).getInt());
      } catch (NoSuchAlgorithmException ex) {
         // every Java platform is required to provide MD5
         throw new IllegalStateException(ex);
      }
   }
}
