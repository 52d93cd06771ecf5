// Stand-in for sun.misc.BASE64Encoder, removed from the JDK in Java 9 (see CharacterEncoder).
package sun.misc;

public class BASE64Encoder extends CharacterEncoder {
}
