package wt.clients.filevault;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.util.WTContext;

final class Util {

    private Util() {
    }

    static String getDisplayString(ClassInfo classInfo, String property) throws WTIntrospectionException {
        return ClassInfo.getPropertyDisplayName(classInfo.getPropertyDescriptor(property), WTContext.getContext().getLocale());
    }
}
