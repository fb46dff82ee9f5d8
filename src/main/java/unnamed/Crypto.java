package unnamed;

/**
 * Decodes the app's hidden strings (Keys). The hidden strings are not decoded in this build: decrypt
 * always throws.
 */
public class Crypto {
    public static String decrypt(String key, String value) throws Exception {
        throw new Exception("The hidden strings are not decoded in this build");
    }
}
