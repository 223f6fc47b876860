package wt.adapter;

/**
 * Encodes instance based attribute names as webject attribute names ("I." and the definition
 * name, with each character that cannot stand in an XML name written as _xHHHH_) and back.
 */
public class IBAHelper {

    public static String encodeAttributeName(String name) {
        StringBuilder encoded = new StringBuilder("I.");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || (c == '_' && !name.startsWith("x", i + 1))) {
                encoded.append(c);
            } else {
                encoded.append(String.format("_x%04X_", (int) c));
            }
        }
        return encoded.toString();
    }

    public static String decodeAttributeName(String name) {
        if (name.length() > 1 && (name.charAt(0) == 'I' || name.charAt(0) == 'i') && name.charAt(1) == '.') {
            name = name.substring(2);
        }
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if (name.startsWith("_x", i) && i + 7 <= name.length() && name.charAt(i + 6) == '_') {
                try {
                    decoded.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape
                }
            }
            decoded.append(name.charAt(i));
        }
        return decoded.toString();
    }
}
