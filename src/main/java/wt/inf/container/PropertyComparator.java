package wt.inf.container;

import java.lang.reflect.Method;
import java.util.Comparator;

import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTRuntimeException;

class PropertyComparator implements Comparator {

    private static final String PROPERTY = "name";

    private final Method readMethod;

    PropertyComparator( Class targetClass ) throws WTException {
        readMethod = WTIntrospector.getClassInfo( targetClass ).getPropertyDescriptor( PROPERTY ).getReadMethod();
    }

    public int compare( Object obj1, Object obj2 ) {
        Comparable value1 = value( obj1 );
        Comparable value2 = value( obj2 );
        if (value1 == null || value2 == null) {
            return (value1 == null) ? ((value2 == null) ? 0 : -1) : 1;
        }
        return value1.compareTo( value2 );
    }

    private Comparable value( Object obj ) {
        try {
            return (Comparable)readMethod.invoke( obj );
        } catch (Exception e) {
            throw new WTRuntimeException( e );
        }
    }
}
