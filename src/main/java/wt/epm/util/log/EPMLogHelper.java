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
        StringBuilder buffer = new StringBuilder();
        append(buffer, object);
        return buffer.toString();
    }

    private static void append(StringBuilder buffer, Object object) {
        if (object == null) {
            buffer.append("null");
        }
        else if (object instanceof Persistable) {
            Persistable persistable = (Persistable) object;
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(persistable);
            buffer.append(oid != null ? oid.toString() : persistable.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(persistable)));
        }
        else if (object instanceof WTReference) {
            append(buffer, ((WTReference) object).getKey());
        }
        else if (object instanceof Map) {
            buffer.append('{');
            String separator = "";
            for (Iterator it = ((Map) object).entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                buffer.append(separator);
                append(buffer, entry.getKey());
                buffer.append('=');
                append(buffer, entry.getValue());
                separator = ", ";
            }
            buffer.append('}');
        }
        else if (object instanceof Collection) {
            buffer.append('[');
            String separator = "";
            for (Iterator it = ((Collection) object).iterator(); it.hasNext();) {
                buffer.append(separator);
                append(buffer, it.next());
                separator = ", ";
            }
            buffer.append(']');
        }
        else if (object.getClass().isArray()) {
            buffer.append('[');
            int length = Array.getLength(object);
            for (int i = 0; i < length; i++) {
                if (i > 0)
                    buffer.append(", ");
                append(buffer, Array.get(object, i));
            }
            buffer.append(']');
        }
        else {
            buffer.append(object);
        }
    }
}
