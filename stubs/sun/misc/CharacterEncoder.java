// Stand-in for sun.misc.CharacterEncoder, removed from the JDK in Java 9.
// Only the members this program calls; the base64 work is done by java.util.Base64.
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public abstract class CharacterEncoder {
    private static final String EOL = System.lineSeparator();

    // lines of 76 characters, no line end after the last line
    public String encode(byte[] data) {
        return Base64.getMimeEncoder(76, EOL.getBytes()).encodeToString(data);
    }

    public void encode(byte[] data, OutputStream out) throws IOException {
        out.write(encode(data).getBytes());
    }

    // like encode, with a line end after the last line too
    public String encodeBuffer(byte[] data) {
        return data.length == 0 ? "" : encode(data) + EOL;
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        out.write(encodeBuffer(data.toByteArray()).getBytes());
    }
}
