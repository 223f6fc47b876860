package wt.admin;

import wt.services.ServiceFactory;

public class AdministrativeDomainServerHelper {

    public static final AdministrativeDomainManagerSvr manager = ServiceFactory.getService(AdministrativeDomainManagerSvr.class);

    private static final char ESCAPE = '\\';
    private static final String ESCAPED_CHARACTERS = "\\[]";

    public static String escapeDomainPath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(path.length() + 8);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (ESCAPED_CHARACTERS.indexOf(c) >= 0) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String unescapeDomainPath(String path) {
        if (path == null || path.indexOf(ESCAPE) < 0) {
            return path;
        }
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == ESCAPE && i + 1 < path.length()) {
                c = path.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static int[] findDomainPathSeparatorIndexes(String path, int start) {
        int[] found = new int[path.length()];
        int count = 0;
        for (int i = start; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == ESCAPE) {
                i++;
            }
            else if (c == '/') {
                found[count++] = i;
            }
        }
        // the positions of the separators, then their number, which the callers read from the last slot
        int[] indexes = new int[count + 1];
        System.arraycopy(found, 0, indexes, 0, count);
        indexes[count] = count;
        return indexes;
    }
}
