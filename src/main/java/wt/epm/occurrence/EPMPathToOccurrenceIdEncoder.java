package wt.epm.occurrence;

public class EPMPathToOccurrenceIdEncoder {

    private static final char SEPARATOR = '/';
    private static final char ESCAPE = '\\';

    public static String toPathIDString(String[] occIdSequence) {
        if (occIdSequence == null)
            return null;
        StringBuilder pathId = new StringBuilder();
        for (int i = 0; i < occIdSequence.length; i++) {
            if (i > 0)
                pathId.append(SEPARATOR);
            String occId = occIdSequence[i];
            if (occId == null)
                continue;
            for (int j = 0; j < occId.length(); j++) {
                char c = occId.charAt(j);
                if (c == SEPARATOR || c == ESCAPE)
                    pathId.append(ESCAPE);
                pathId.append(c);
            }
        }
        return pathId.toString();
    }
}
