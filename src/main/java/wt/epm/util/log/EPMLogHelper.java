package wt.epm.util.log;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;

public class EPMLogHelper {

    public static String toString(Object object) {
        return toString(object, -1);
    }

    public static String toString(Object object, int maxElements) {
        StringBuilder buffer = new StringBuilder();
        append(buffer, object, maxElements);
        return buffer.toString();
    }

    private static boolean appendMore(StringBuilder buffer, int count, int maxElements) {
        if (maxElements >= 0 && count >= maxElements) {
            buffer.append(count > 0 ? ", ..." : "...");
            return false;
        }
        return true;
    }

    private static void append(StringBuilder buffer, Object object, int maxElements) {
        if (object == null) {
            buffer.append("null");
        }
        else if (object instanceof Persistable) {
            Persistable persistable = (Persistable) object;
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(persistable);
            buffer.append(oid != null ? oid.toString() : persistable.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(persistable)));
        }
        else if (object instanceof WTReference) {
            append(buffer, ((WTReference) object).getKey(), maxElements);
        }
        else if (object instanceof Map) {
            buffer.append('{');
            String separator = "";
            int count = 0;
            for (Iterator it = ((Map) object).entrySet().iterator(); it.hasNext() && appendMore(buffer, count++, maxElements);) {
                Map.Entry entry = (Map.Entry) it.next();
                buffer.append(separator);
                append(buffer, entry.getKey(), maxElements);
                buffer.append('=');
                append(buffer, entry.getValue(), maxElements);
                separator = ", ";
            }
            buffer.append('}');
        }
        else if (object instanceof Collection) {
            buffer.append('[');
            String separator = "";
            int count = 0;
            for (Iterator it = ((Collection) object).iterator(); it.hasNext() && appendMore(buffer, count++, maxElements);) {
                buffer.append(separator);
                append(buffer, it.next(), maxElements);
                separator = ", ";
            }
            buffer.append(']');
        }
        else if (object.getClass().isArray()) {
            buffer.append('[');
            int length = Array.getLength(object);
            for (int i = 0; i < length && appendMore(buffer, i, maxElements); i++) {
                if (i > 0)
                    buffer.append(", ");
                append(buffer, Array.get(object, i), maxElements);
            }
            buffer.append(']');
        }
        else {
            buffer.append(object);
        }
    }
}
