/*
 * Appends both strings to the given builder and returns its entire contents, including any text
 * already in it.
 */
package unnamed;

public final class HashCodes {

    private HashCodes() {
    }

    public static String join(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}
