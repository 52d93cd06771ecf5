// Stand-in for sun.misc.CharacterDecoder, removed from the JDK in Java 9.
// Only the members this program calls; java.util.Base64's MIME decoder does the work
// and, like the JDK class, skips line ends and other characters outside the alphabet.
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public abstract class CharacterDecoder {
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public byte[] decodeBuffer(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        return decodeBuffer(new String(data.toByteArray(), "ISO-8859-1"));
    }
}
