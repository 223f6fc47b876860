/*
 * Prints a tree view of an EPMNeutralData object graph to a PrintStream, using reflection to read
 * each object's bean properties. A value is expanded only if its class implements interfaces whose
 * names start with "wt.epm.ndi."; for each such interface, the getters it exposes are printed one
 * level deeper. Arrays, collections and maps are expanded element by element, and every other
 * value becomes a one-line leaf. Each instance keeps an identity log, printed, across all dump
 * calls, so an object reached again through the same interface is printed only once. A separate
 * static helper sets login credentials on the default RemoteMethodServer.
 */
package wt.epm.upload;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.ndi.EPMNeutralData;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Class <code>EPMNDDump</code> is a debug helper class which dumps <code>EPMNeutralData</code> to a
 * <code>PrintStream</code>.
 */
public class EPMNDDump {

    /**
     * One indentation step; property lines sit two steps under their object's header, and
     * collection elements three.
     */
    private static final String SHIFT = "  ";

    private EPMNeutralData neutralData;
 
    private PrintStream out;
    
    /**
     * When true, every printed name is followed by its declared and runtime class names, produced
     * by getClassType.
     */
    private boolean printClassInfo = false;

    public EPMNDDump(EPMNeutralData theNeutralData) {
        // Defaults to System.out with class info off, through the chain of constructors down to
        // the four-argument one.
        this(theNeutralData, false);
    }

    public static void dump(EPMNeutralData neutralData) throws WTException {
        new EPMNDDump(neutralData).dump();
    }

    public EPMNDDump(PrintStream pOut, EPMNeutralData theNeutralData) {
        this(pOut, theNeutralData, false);
    }

    public static void dump(final PrintStream pOut, final EPMNeutralData neutralData) throws WTException {
        new EPMNDDump(pOut, neutralData).dump();
    }

    public EPMNDDump(EPMNeutralData theNeutralData, boolean pPrintClassInfo) {
        this(System.out, theNeutralData, pPrintClassInfo);
    }

    public static void dump(final EPMNeutralData neutralData, boolean pPrintClassInfo) throws WTException {
        new EPMNDDump(neutralData, pPrintClassInfo).dump();
    }


    /**
     * Neither argument is checked; a null neutralData is printed as "neutralData = null".
     */
    public EPMNDDump(PrintStream pOut, EPMNeutralData theNeutralData, boolean pPrintClassInfo) {
        this.out = pOut;
        this.neutralData = theNeutralData;
        this.printClassInfo = pPrintClassInfo;
    }

    public static void dump(final PrintStream pOut, final EPMNeutralData neutralData, boolean pPrintClassInfo) throws WTException {
        new EPMNDDump(pOut,neutralData, pPrintClassInfo).dump();
    }

    public void dump() throws WTException {
        dump("");
    } 

    public void dump(final String indent) throws WTException {
        // The root is labelled "neutralData" and its declared type is the EPMNeutralData
        // interface.
        dump(indent, "neutralData", EPMNeutralData.class, neutralData);
    }

    private static String getClassName(Object object) {
        return ((object==null) 
                    ? "null" 
                    : object.getClass().getName()
               );
    }

    /**
     * Example with the flag on: String.class and "x" give " (java.lang.String/java.lang.String)",
     * and a null object gives " (java.lang.String/)"; with the flag off, the result is always
     * empty.
     */
    private String getClassType(Class<?> theClass, Object object) {
        if (printClassInfo == true) {
            return " (" 
                                            + ((theClass==null) 
                                                    ? "" 
                                                    : theClass.getName() + "/")
                                            + ((object==null) 
                                                    ? "" 
                                                    : object.getClass().getName())
                                            + ")";
        } else {
            return "";
        }
    }

    private String cleanValue(Object object) {
        // Line breaks are turned into ';' so that each leaf value stays on a single output line.
        return String.valueOf(object).replace('\n', ';');
    }

    /**
     * Core recursion: a null prints as "= null", a value with no matching interface prints as a
     * leaf, and anything else opens a block with one sub-block per matching interface, listing
     * that interface's properties.
     */
    @SuppressWarnings("unchecked")
    public void dump(final String indent, Object name, Class<?> theClass, Object object) throws WTException {
        try {
            if (object == null) {
                out.println(indent + name + getClassType(theClass, object) + " = null");
            } else {
                // Find all EPMNeutralData Interfaces.
                Class<?>[] ndiInterfaces = findImlementedNDInterfaces(object);
                // An empty array means the object has no wt.epm.ndi. interface at all, such as a
                // String or Integer.
                if ((ndiInterfaces == null) || (ndiInterfaces.length == 0)) {
                    out.println(indent + name + getClassType(theClass, object) + " = " + cleanValue(object));
                } else {
                    out.println(indent + name + getClassType(theClass, object) + " {");
                    out.println(indent + SHIFT + "this = " + object);
                    for (int i = 0; i < ndiInterfaces.length; i++) {
                        // The status is read before this interface is registered; only an exact
                        // interface match counts as already printed, so INHERITED_PRINTED falls
                        // through to a full listing.
                        PrintStatus printStatus = getPrintStatus(object, ndiInterfaces[i]);
                        out.println(indent + SHIFT + "[" + ndiInterfaces[i].getName() + "] {");
                        if (printStatus == PrintStatus.AlREADY_PRINTED) {
                            out.println(indent + SHIFT + SHIFT + "(PRINTED) " + name + getClassType(theClass, object) + " = " + object);
                        } else {
                            // Registering before descending means a cycle back to this object
                            // through the same interface prints a "(PRINTED)" line instead of
                            // recursing endlessly.
                            registerInterfaceForObject(object, ndiInterfaces[i]);
                            // Get all properties
                            BeanInfo beaninfo = Introspector.getBeanInfo(ndiInterfaces[i]);
                            PropertyDescriptor[] pds = beaninfo.getPropertyDescriptors();
                            // Descriptors are walked from last to first, so properties come out in
                            // the reverse of the order the BeanInfo returns them.
                            for (int j = pds.length-1; j >= 0; j--) {
                                PropertyDescriptor pd = pds[j];
                                String pName = pd.getName();                            
                                Method readMethod = pd.getReadMethod();
                                Class<?> pClass = pd.getPropertyType();
                                try {
                                    Object pValue = readMethod.invoke(object);
                                    // Print simple or collections.
                                    if (pClass.isArray()) {
                                        out.println(indent + SHIFT + SHIFT + pName + getClassType(pClass, pValue) + " {");
                                        // array2List turns a null array into an empty list, and
                                        // primitive elements come back boxed.
                                        dump(indent + SHIFT + SHIFT + SHIFT, array2List(pValue));
                                        out.println(indent + SHIFT + SHIFT + "}");
                                    } else if (Collection.class.isAssignableFrom(pClass)) {
                                        out.println(indent + SHIFT + SHIFT + pName + getClassType(pClass, pValue) + " {");
                                        dump(indent + SHIFT + SHIFT + SHIFT, (Collection<Object>)pValue);
                                        out.println(indent + SHIFT + SHIFT + "}");
                                    } else if (Map.class.isAssignableFrom(pClass)) {
                                        out.println(indent + SHIFT + SHIFT + pName + getClassType(pClass, pValue) + " {");
                                        dump(indent + SHIFT + SHIFT + SHIFT, (Map<Object,Object>)pValue);
                                        out.println(indent + SHIFT + SHIFT + "}");
                                    } else {
                                        // Other values recurse with the property name, so a nested
                                        // neutral-data object is expanded in place.
                                        dump(indent + SHIFT + SHIFT, pName, pClass, pValue);
                                    }
                                } catch (InvocationTargetException e) {
                                    // A failing getter does not stop the dump: its message is
                                    // printed as the property value, and the stack trace goes to
                                    // standard error.
                                    dump(indent + SHIFT + SHIFT, pName, pClass, "**EXCEPTION: " + e.getTargetException().getMessage());
                                    e.getTargetException().printStackTrace();
                                }
                            }
                        }
                        out.println(indent + SHIFT + "}");
                    }
                    out.println(indent + "}");
                }
            }
        } catch (IntrospectionException e) {
            // Introspection and access failures are wrapped and end the whole dump, since nothing
            // catches them further up.
            throw new WTException(e);
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        }
    }

    /**
     * Elements are labelled by position; for example, a list [a, b] prints "0: = a" and "1: = b".
     * The declared type is null, so class info shows only the runtime class.
     */
    @SuppressWarnings("unchecked")
    public void dump(String indent, Collection collection) throws WTException {
        if (collection != null) {
            int i = 0;
            for (Iterator<Object> collectionIterator = collection.iterator(); collectionIterator.hasNext();) {
                Object object = collectionIterator.next();
                dump(indent, ""+i++ + ":", null, object);
            }
        }
    }

    /**
     * Each entry is labelled as its key followed by ":" and entries come out in the map's own
     * iteration order; keys themselves are not expanded.
     */
    public void dump(String indent, Map map) throws WTException {
        if (map != null) {
            for (Iterator<?> mapIterator = map.entrySet().iterator(); mapIterator.hasNext();) {
                Map.Entry<?,?> entry = (Map.Entry<?,?>) mapIterator.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                dump(indent, ""+key+ ":", null, value);
            }
        }
    }

    /**
     * Reads indices 0, 1, 2, and so on via Array.get until the out-of-bounds exception ends the
     * loop; for example, int[]{4, 7} gives [4, 7] when index 2 throws.
     */
    private List array2List(Object anArray) {
        if (anArray == null) {
            return Collections.EMPTY_LIST;
        }
        List returnList = new ArrayList();
        int i = 0;
        try {
            while (true) {
                returnList.add(Array.get(anArray, i++));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // end of loop
        }
        return returnList;
    }



    /**
     * Returns matching interfaces in discovery order: those of the class itself first, then those
     * of each superclass in turn.
     */
    private Class<?>[] findImlementedNDInterfaces(Object object) throws WTException {
        Collection<Class<?>> interfaces = new ArrayList<Class<?>>();
        if (object != null) {
            findImlementedNDInterfaces(object.getClass(), interfaces);
        }
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Class<?>[] coll = (Class<?>[])interfaces.toArray(new Class[interfaces.size()]);
        return coll;
    }

    /**
     * Climbs the class hierarchy and stops when getSuperclass returns null, above Object.
     */
    private void findImlementedNDInterfaces(Class<?> theClass, Collection<Class<?>> interfaces) throws WTException {
        if ((theClass != null) && (interfaces != null)) {
            // Add all direct implemented interfaces and the interfaces they extend
            findExtendedNDInterfaces(theClass.getInterfaces(), interfaces);
            // Continue with the superclass
            findImlementedNDInterfaces(theClass.getSuperclass(), interfaces);
        }
    }

    /**
     * The search recurses into superinterfaces even when the current interface does not match, so
     * a wt.epm.ndi. parent of some other interface is still found. Duplicates reached through
     * several paths are added only once.
     */
    private void findExtendedNDInterfaces(Class<?>[] cIntfs, Collection<Class<?>> interfaces) throws WTException {
        if ((cIntfs != null) && (interfaces != null)) {
            for (int i = 0; i < cIntfs.length; i++) {
                Class<?> intf = cIntfs[i];
                if (intf.isInterface()) {
                    if (intf.getName().startsWith("wt.epm.ndi.")) {
                        if (!interfaces.contains(intf)) {
                            interfaces.add(intf);
                        }
                    }
                    findExtendedNDInterfaces(intf.getInterfaces(), interfaces);
                }
            }
        }
    }

    /**
     * INHERITED_PRINTED means a subtype of the queried interface was already printed for this
     * object.
     */
    private enum PrintStatus {NOT_PRINTED,AlREADY_PRINTED,INHERITED_PRINTED};
    /**
     * A HashMap matches keys by equals and hashCode, so two distinct but equal objects share one
     * entry and the second one counts as already printed.
     */
    private Map<Object,Collection<Class<?>>> printed = new HashMap<Object,Collection<Class<?>>>();

    private PrintStatus getPrintStatus(Object object, Class<?> theInterface) {
        PrintStatus result = PrintStatus.NOT_PRINTED;
        if ((object != null) && (theInterface != null)) {
            Collection<Class<?>> alreadyImplemented = printed.get(object);
            if (alreadyImplemented != null) {
                for (Iterator<Class<?>> i = alreadyImplemented.iterator(); i.hasNext();) {
                    Class<?> intf = (Class<?>) i.next();
                    if (intf == theInterface) {
                        result = PrintStatus.AlREADY_PRINTED;
                        break;
                    } else if (theInterface.isAssignableFrom(intf)) {
                        result = PrintStatus.INHERITED_PRINTED;
                    }
                }
            }
        }
        return result;
    }

    private void registerInterfaceForObject(Object object, Class<?> theInterface) {
        if ((object != null) && (theInterface != null)) {
            Collection<Class<?>> alreadyImplemented = printed.get(object);
            if (alreadyImplemented == null) {
                // Each object's interface set is created lazily the first time one of its
                // interfaces is printed.
                alreadyImplemented = new HashSet<Class<?>>();
                printed.put(object, alreadyImplemented);
            }
            alreadyImplemented.add(theInterface);
        }
    }

    protected static void login(String user, String password) {
        // With either argument null nothing happens, so no context is initialized and no
        // credentials are set.
        if ((user != null) && (password != null)) {
            // Do login
            WTContext.init(new String[0]);
            RemoteMethodServer rms = RemoteMethodServer.getDefault();
            rms.setUserName(user);
            rms.setPassword(password);
        }
    }


}
