/*
 * Copies configured properties of an event object into attributes of the first element of an
 * Info*Engine group. add resolves each configured parameter to a public no-argument getter on the
 * event class and stores it by parameter name, so a bad parameter fails once at configuration
 * time. process checks the event's type, records the current Info*Engine locale, invokes every
 * stored getter and hands each result to parameterize. parameterize turns maps, collections,
 * iterators and enumerations into multi-valued attributes. cast renders each value as a string,
 * dropping nulls and, for the event target only, objects the type filter rejects.
 */
package wt.adapter.event;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.procunit.IELocaleFinder;
import com.ptc.core.adapter.server.impl.AbstractWebject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.adapter.event.config.Parameter;
import wt.adapter.event.config.Parameters;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;
import wt.util.WTException;

public class EventDataExtractor {

    private static final Logger log = LogR.getLogger(EventDataExtractor.class.getName()) ;

    /**
     * Every object passed to process must be an instance of this class, and getters are looked up
     * on it.
     */
    private final Class eventClass;

    /**
     * Maps parameter name to getter; add fills it and process reads it. Adding a name again
     * replaces the earlier getter.
     */
    private final Map<String, Method> getters;

    /**
     * Set at the start of each process call and read by cast, so values are rendered in the locale
     * of the call in progress.
     */
    private Locale locale = null;

    /**
     * Stays null unless setTypeFilter is called; while null, no value is filtered.
     */
    private TypeFilter filter = null;

    /*-------------------------------------------------------------------*/
    /*  Constructor                                                      */
    /*-------------------------------------------------------------------*/
    public EventDataExtractor(Class eventClass) {
        this.eventClass = eventClass;
        this.getters = new HashMap<String, Method>();
    }
    /*-------------------------------------------------------------------*/
    /*  setTypeFilter                                                    */
    /*-------------------------------------------------------------------*/
    void setTypeFilter(TypeFilter typeFilter) {
        filter = typeFilter;
    }
    /*-------------------------------------------------------------------*/
    /*  add                                                              */
    /*-------------------------------------------------------------------*/
    public void add(Parameters parameters) throws WTException {
        // A missing parameter block simply contributes no getters.
        if (parameters == null)
            return;

        for (Parameter param : parameters.getParameters())
            add(param);
    }
    /*-------------------------------------------------------------------*/
    /*  add                                                              */
    /*-------------------------------------------------------------------*/
    public void add(Parameter parameter) throws WTException {
        String name = parameter.getName();
        String property = parameter.getProperty();
        // Example: property "eventType" gives "getEventType". An empty property makes charAt(0)
        // throw StringIndexOutOfBoundsException.
        String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        if (log.isDebugEnabled()) {
            log.debug(String.format("add: %s, %s, %s", name, property, getter));
        }
        /*-----------------------------------------------------------*/
        /*  We factor out any parameter that does not have a valid   */
        /*  getter method on the event object.  An exception will    */
        /*  only be thrown once, on the getter match, rather than    */
        /*  every time on getter invocation.                         */
        /*-----------------------------------------------------------*/
        try {
            // Null parameter types select the no-argument overload. getMethod finds only public
            // methods, inherited ones included.
            Method method = eventClass.getMethod(getter, (Class[]) null);
            // A void accessor has no value to copy, so it is rejected when configured rather than
            // at event time.
            if (method.getReturnType() == void.class)
                throw new WTException("bean accessor is void.");

            // Parameter names need not match property names; the name becomes the attribute name
            // in process.
            getters.put(name, method);
        }
        catch (NoSuchMethodException exn) {
            throw new WTException(exn);
        }
        catch (SecurityException exn) {
            throw new WTException(exn);
        }
    }
    /*-------------------------------------------------------------------*/
    /*  process                                                          */
    /*-------------------------------------------------------------------*/
    public void process(Group group, Object o) throws WTException, IllegalArgumentException {
        // The check ensures every stored getter can be invoked on o. A null o throws
        // NullPointerException here instead.
        if (!eventClass.isAssignableFrom(o.getClass())) {
            throw new IllegalArgumentException(
                "expected " + eventClass.getName()
                + " received " + o.getClass().getName());
        }

        /*-----------------------------------------------------------*/
        /*  External forms are rendered in the locale of the current */
        /*  Info*Engine context.                                     */
        /*-----------------------------------------------------------*/
        locale = IELocaleFinder.getLocale();

        boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug(String.format("process: %s - %s", group.getName(), o.getClass().getName()));
        }

        // Attributes always go on element 0; a new element is set only when the group yields none
        // at that index.
        Element element = group.getElementAt(0);
        if (element == null)
            group.setElement(element = new Element());

        /*-----------------------------------------------------------*/
        /*  Copy each configured parameter from the event object     */
        /*  into the element as attributes.                          */
        /*-----------------------------------------------------------*/
        for (String name : getters.keySet()) {
            // Getters are visited in HashMap order, so attributes are added in no fixed order.
            Method method = getters.get(name);
            try {
                if (debug) {
                    log.debug(String.format("process: %s, %s", name, method.getName()));
                }
                Att[] atts = null;
                // Only values from getEventTarget are filtered, and only when a filter is set.
                // parameterize returns one Att, or a key and value pair for maps.
                if ((atts = parameterize(name, method.invoke(o, (Object[]) null), filter != null & "getEventTarget".equals(method.getName())))!= null) {
                    for (Att att : atts)
                        element.addAtt(att);
                }
            }
            catch (IllegalAccessException exn) {
                // Any reflective failure stops processing of the remaining getters and surfaces as
                // a WTException.
                throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
            }
            catch (IllegalArgumentException exn) {
                throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
            }
            catch (InvocationTargetException exn) {
                throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exn));
            }
        }
    }
    /*-------------------------------------------------------------------*/
    /*  parameterize                                                     */
    /*-------------------------------------------------------------------*/
    private Att[] parameterize(String name, Object param, boolean filterTargets) throws WTException {
        /*-----------------------------------------------------------*/
        /*  Map parameters are split into two parallel attributes,   */
        /*  one for the keys and one for the values:                 */
        /*                                                           */
        /*  Map:         param -> {k1 = 100, k2 = 200}               */
        /*  parameterize:param.key -> [k1, k2]                       */
        /*               param.value -> [100, 200]                   */
        /*                                                           */
        /*  Entries whose key is filtered out are skipped.           */
        /*-----------------------------------------------------------*/
        if (param instanceof Map) {
            Map map = (Map)param;

            Att keys = new Att(name + ".key");
            Att vals = new Att(name + ".value");

            // An entry whose key is null or filtered is skipped whole, so keys and values stay
            // paired by position.
            for (Object o : map.keySet()) {
                String value = null;
                if ((value = cast(o, filterTargets)) != null) {
                    keys.addRawValue(value);
                    // The value's cast result is passed to addRawValue even when null, unlike the
                    // key.
                    vals.addRawValue(cast(map.get(o), filterTargets));
                }
            }
            return new Att[] {keys, vals};
        }
        /*-----------------------------------------------------------*/
        /*  Represent the attribute vector or singular value to the  */
        /*  process tree.                                            */
        /*-----------------------------------------------------------*/
        Att att = new Att(name);
        // Iterable is tested before Iterator and Enumeration. Iterators and enumerations are
        // consumed by this pass and cannot be read again.
        if (param instanceof Iterable) {
            for (Object o : (Iterable)param) {
                String value = null;
                if ((value = cast(o, filterTargets)) != null)
                    att.addRawValue(value);
            }
        }
        else if (param instanceof Iterator) {
            for (Iterator iterator = (Iterator)param; iterator.hasNext(); ) {
                String value = null;
                if ((value = cast(iterator.next(), filterTargets)) != null)
                    att.addRawValue(value);
            }
        }
        else if (param instanceof Enumeration) {
            // Null or filtered elements are dropped, so the attribute may end up with fewer values
            // than the source, or none.
            for (Enumeration enumeration = (Enumeration)param; enumeration.hasMoreElements(); ) {
                String value = null;
                if ((value = cast(enumeration.nextElement(), filterTargets)) != null)
                    att.addRawValue(value);
            }
        }
        else {
            // Any other object becomes a single-valued attribute, and a null cast result is passed
            // on as is.
            att.addRawValue(cast(param, filterTargets));
        }

        Att[] result = {att};
        return result;
    }
    /*-------------------------------------------------------------------*/
    /*  cast                                                             */
    /*-------------------------------------------------------------------*/
    private String cast(Object param, boolean filterTargets) throws WTException {
        // Null values yield no string, and callers check for this to skip the value.
        if (param == null)
            return   null;

        boolean debug = log.isDebugEnabled();

        if (debug)
            log.debug(String.format("cast(%s) - %s", param, param.getClass().getName()));

        // filterTargets is true only when process saw a non-null filter, so filter is set here.
        if (filterTargets) {
            // A true result from filter means the object is dropped from the attribute.
            if (filter.filter(param)) {
                log.debug("Object filtered.");
                return   null;
            }
        }
        /*-----------------------------------------------------------*/
        /*  Numbers are rendered as is; everything else goes through */
        /*  the attribute translator for its class.  External form   */
        /*  is locale sensitive so the locale determined in process  */
        /*  is used.                                                 */
        /*-----------------------------------------------------------*/
        return (Number.class.isAssignableFrom(param.getClass())
        ? param.toString()
        : AbstractWebject.getAttributeTranslator(
        param.getClass()).toExternalForm(param, locale));
    }
}
