package wt.identity;

import java.io.Serializable;
import java.util.Locale;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.LocalizableMessage;
import wt.util.WTStringUtilities;

public class TypeMessageCalculator implements TypeMessageCalculatorInterface {

    public LocalizableMessage CalculateTypeMessage(Object object) {
        return new ClassDisplayName(object.getClass().getName());
    }

    private static final class ClassDisplayName implements LocalizableMessage, Serializable {

        static final long serialVersionUID = 1;

        private final String classname;

        ClassDisplayName(String classname) {
            this.classname = classname;
        }

        public String getLocalizedMessage(Locale locale) {
            try {
                ClassInfo info = WTIntrospector.getClassInfo(classname);
                return (locale == null) ? info.getDisplayName() : info.getDisplayName(locale);
            } catch (WTIntrospectionException e) {
                return WTStringUtilities.tail(classname, '.');
            }
        }

        public String toString() {
            return getLocalizedMessage(null);
        }
    }
}
