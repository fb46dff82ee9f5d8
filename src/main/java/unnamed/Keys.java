package unnamed;

/**
 * The app's hidden strings: server URLs and JSON keys, encrypted with the signing-key hash. The encrypted
 * values are not part of this source, so every field is left empty.
 */
public class Keys {
    public static String listUrl = "";
    public static String detailUrl = "";
    public static String inviteKey = "";
    public static String nameKey = "";
    public static String idKey = "";
    public static String languageKey = "";
}
