// Stand-in for sun.misc.BASE64Decoder, removed from the JDK in Java 9 (see CharacterDecoder).
package sun.misc;

public class BASE64Decoder extends CharacterDecoder {
}
