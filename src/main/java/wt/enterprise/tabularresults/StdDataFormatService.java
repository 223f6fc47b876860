/*
 * Builds the HTML for table cells that show either a property's value or its display label for one
 * object, and also dumps every bean property of an object for inspection. getTableCell stores the
 * locale and object in instance fields and dispatches on the present parameter. One path goes to
 * objectPropertyValueString, the other to objectPropertyName. Both paths end in adornBaseData,
 * which wraps the text in an icon, a link, text-format tags and a Font tag as the params ask. Each
 * call overwrites that stored state, and addLink and the two-argument objectPropertyName read
 * whatever the last call left there.
 */
package wt.enterprise.tabularresults;

import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.WTObject;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class StdDataFormatService extends BasicTemplateProcessor implements DataFormatService {
    private static String CODEBASE;
    private static boolean VERBOSE = false;
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";
    /**
     * Each tag whose name appears as a key with the value true wraps the cell, applied in this
     * order.
     */
    protected String[] HTMLTextFormats = {"B","I","U","H1","H2","H3","H4","H5","H6"};
    /**
     * Font attributes copied from params into a single Font tag.
     */
    protected String[] HTMLFonts = {"color","face","size"};
    Locale locale = null;
    PrintWriter out = null;
    Object contextObj = null;

    /**
     * Every construction rereads local properties and overwrites the shared static flags; a
     * failure is rethrown as ExceptionInInitializerError.
     */
    public StdDataFormatService() {
        try {
            WTProperties p = WTProperties.getLocalProperties();
            VERBOSE = p.getProperty("wt.enterprise.verbose", false);
            CODEBASE = p.getProperty("wt.server.codebase", "");
        } catch (Throwable t) {
            Object[] cln = { this.getClass().getName() };
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, String.valueOf(0), cln));
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setOutput(PrintWriter out) {
        this.out = out;
    }

    public void setContextObj(Object c) {
        contextObj = c;
    }

    public Object getContextObj() {
        return contextObj;
    }

    public String getTableCell(Object contextObj, Locale locale, Properties params) {
        if (VERBOSE) {
            System.out.println("getTableCell");
        }
        String currentTableCell = "";
        setLocale(locale);
        setContextObj(contextObj);
        // A missing or empty propertyName yields an empty cell, with no adornment at all.
        if( (params.getProperty("propertyName") == null) || (params.getProperty("propertyName").length() == 0) ) {
            if (VERBOSE) {
                System.out.println("getTableCell : propertyName = " + params.getProperty("propertyName") );
            }
            return "";
        } else {
            // Lookup errors are printed and leave the value empty, so the cell still gets adorned.
            if( (params.getProperty("present") != null) && (params.getProperty("present").equals("PropertyValue") ) ) {
                try {
                    currentTableCell += objectPropertyValueString(params.getProperty("propertyName"),params,locale);
                } catch (WTIntrospectionException wtie) {
                    wtie.printStackTrace();
                } catch (WTException wte) {
                    wte.printStackTrace();
                }
            }
            // The name path returns here because objectPropertyName already adorns its result;
            // currentTableCell is still empty, since present cannot match both values.
            if( (params.getProperty("present") != null) && (params.getProperty("present").equals("PropertyName") ) )
                return currentTableCell + objectPropertyName(params,locale);
            if (VERBOSE) {
                System.out.println("getTableCell : currentTableCell = " + currentTableCell);
            }
            // Reached for PropertyValue and for a present parameter that is absent or has any
            // other value; in the latter case only the adornments are returned.
            return adornBaseData(currentTableCell,contextObj,params);
        }
    }

    /**
     * Any failure in building the link is swallowed and yields an empty string, which drops the
     * label as well.
     */
    public String addLink(Object obj, String action, String baseDataEntry ) {
        if (VERBOSE) {
            System.out.println("action -> "+action);
            System.out.println("label -> "+baseDataEntry);
        }
        String labelString = "";
        try {
            try {
               labelString = objectActionLinkAux(obj, action, baseDataEntry, getLocale());
            } catch (WTException wte) {
                wte.printStackTrace();
            }
        } catch (Throwable t) {
        }
        return labelString;
    }

    /**
     * The icon tag is prepended to the entry; if the icon lookup throws a checked exception, the
     * entry comes back unchanged.
     */
    public String addImage(Object obj, String baseDataEntry) {
        String labelString = "";
        String image = "";
        try {
           image = getObjectIconImgTag((WTObject)obj);
        } catch (IllegalAccessException e) {
           return baseDataEntry;
        } catch (PropertyVetoException  pve) {
           return baseDataEntry;
        } catch (InvocationTargetException ite) {
           return baseDataEntry;
        } catch (WTException wte) {
           return baseDataEntry;
        }
        return image+baseDataEntry;
    }

    public String adornBaseData(String baseDataEntry, Object obj, Properties params) {
        if (VERBOSE) {
            System.out.println("adornBaseData : baseDataEntry = " + baseDataEntry);
        }
        // The image is added first, so a requested link wraps both icon and label.
        if( (params.getProperty("addimage") !=null) && (params.getProperty("addimage").equalsIgnoreCase("true") ) ) {
            baseDataEntry = addImage(obj,baseDataEntry);
        }
        if( (params.getProperty("link") !=null) && (params.getProperty("link").equalsIgnoreCase("true") ) ) {
            String action = "ObjProps";
            if(params.getProperty("action")!=null) {
                action = params.getProperty("action");
            }
            baseDataEntry = addLink(obj, action, baseDataEntry);
        }
        for ( int i = 0; i < HTMLTextFormats.length; i++ ) {
             if ( params.containsKey(HTMLTextFormats[i]) ) {
                 if ( params.getProperty(HTMLTextFormats[i]).equalsIgnoreCase("true") ) {
                     String start = "<"+HTMLTextFormats[i]+">";
                     String finish = "</"+HTMLTextFormats[i]+">";
                     baseDataEntry = start + baseDataEntry + finish;
                 }
             }
        }
        String start = "<Font " ;
        String finish = "</Font>" ;
        boolean shouldAdd = false;
        for ( int i = 0; i < HTMLFonts.length; i++ ) {
            if (VERBOSE) {
                System.out.println("HTMLFonts[i] = "+HTMLFonts[i]);
            }
            if ( params.containsKey(HTMLFonts[i]) ) {
                if (VERBOSE) {
                    System.out.println("HTMLFonts[i] = "+HTMLFonts[i]);
                }
                // Attribute values are HTML-encoded but the wrapped entry is not; for example,
                // color=red and size=2 give <Font color="red" size="2" >x</Font>.
                start += HTMLFonts[i]+"=\""+HTMLEncoder.encodeAndFormatForHTMLContent(params.getProperty(HTMLFonts[i]))+"\" ";
                shouldAdd = true;
            }
        }
        // Without any font key no Font tag is written.
        if (shouldAdd) {
            start += ">";
            baseDataEntry = start + baseDataEntry + finish;
        }
        if (VERBOSE) {
            System.out.println("adornBaseData : baseDataEntry = " + baseDataEntry);
        }
        return baseDataEntry;
    }

    public void printAttributes(Properties params, Locale loc, OutputStream out)
    throws WTException, PropertyVetoException, InvocationTargetException, IllegalAccessException {
        Object klass = ((WTObject)getContextObj()).toString();
        // The class name is the part of toString before the first colon, so "a.b.C:42" yields
        // "a.b.C".
        klass = ((String) klass).substring(0,((String) klass).indexOf(":"));
        getContextObj();
        PrintWriter pw = getPrintWriter(out, loc);
        pw.println("<HR><B>The class of the object is :</B><I>" + HTMLEncoder.encodeAndFormatForHTMLContent((String) klass) + "</I><BR>");
        ClassInfo temp = null;
        ClassInfo contextObject = null;
        PropertyDescriptor[] pds = null;
        try {
                 contextObject = (((WTObject)getContextObj()).getClassInfo() );
                    // Descriptors come from the class named in toString, not from the object's own
                    // ClassInfo.
                    temp = WTIntrospector.getClassInfo((String) klass);
                    contextObject.getPropertyDescriptors();
                    pds = temp.getPropertyDescriptors();
             } catch (WTIntrospectionException wtie) {
                    wtie.printStackTrace();
             }
                pw.println("<B>The getters for the true call are :</B><BR>");
             pw.println("<B>The getters for the pure call are :</B><BR>");

            // For each descriptor this prints its names, description, flags and attribute names,
            // then calls its getter on the context object.
            for (int i=0; i<pds.length; i++) {
               pw.println(HTMLEncoder.encodeAndFormatForHTMLContent(pds[i].getName()) + "<BR>");
                pw.println(HTMLEncoder.encodeAndFormatForHTMLContent(pds[i].getDisplayName()) + "<BR>");
                pw.println(HTMLEncoder.encodeAndFormatForHTMLContent(pds[i].getShortDescription()) + "<BR>");
                pw.println(HTMLEncoder.encodeAndFormatForHTMLContent(pds[i].toString()) + "<BR>");
                pw.println("isExpert() = " + pds[i].isExpert() + "<BR>");
                pw.println("isHidden() = " + pds[i].isHidden() + "<BR>");
                Enumeration e = pds[i].attributeNames();
                pw.println("Beginning enumeration...<BR>");
                while( e.hasMoreElements() ) {
                        pw.println(HTMLEncoder.encodeAndFormatForHTMLContent((String)e.nextElement()));
                        pw.println("<BR>");
                }
               String s = "";
             try {
                Method aMethod = temp.getPropertyDescriptor((pds[i].getName())).getReadMethod();
                    // Each getter's result is converted to its string form for display.
                    s = String.valueOf(aMethod.invoke(getContextObj(),null));
                    pw.println(HTMLEncoder.encodeAndFormatForHTMLContent(s) + "<BR>");
             } catch ( WTIntrospectionException wtie) {
                    pw.println("WTIntrospectionException error <BR>");
             }
                pw.println("<BR>");
                pw.println("<BR>");
        }
             // Flushed so the text reaches out before returning, since the writer is not closed.
             pw.flush();
    }

    /**
     * Writes no response; this class produces its output through the cell and attribute methods.
     */
    public void handleRequest(HTTPRequest httpRequ, HTTPResponse httpResp) throws WTException {
    }

    /**
     * Uses the class of the stored context object, so setContextObj must have been called first.
     */
    public String objectPropertyName(Properties params, Locale loc) {
        return objectPropertyName(getContextObj().getClass(), params, loc);
    }
    /**
     * Stores obj as the context object so that the adornment in the three-argument form applies to
     * it.
     */
    public String objectPropertyName(Object obj, Properties params, Locale loc) {
        setContextObj(obj);
        return objectPropertyName(params,loc);
    }
    public String objectPropertyName(Class theClass, Properties params, Locale loc) {
        String propName = null;
        String dispName = null;

        // A class lookup failure leaves temp null, and a missing descriptor falls back to the raw
        // property name as the label.
        propName = params.getProperty("propertyName");

        ClassInfo temp = null;
        try {
            temp = WTIntrospector.getClassInfo(theClass);
        } catch (WTIntrospectionException wtie) {
            wtie.printStackTrace();
        }
        PropertyDescriptor pd = null;
        try {
            pd = temp.getPropertyDescriptor(propName);
        } catch (WTIntrospectionException wtie) {
            pd = null;
        }
        if( pd == null ) {
            dispName = propName;
        } else {
           dispName = ClassInfo.getPropertyDisplayName(pd, loc);
        }
        // Labels that already start in upper case are kept as they are. Others are capitalized
        // with a space before each capital: "createTimestamp" becomes "Create Timestamp", and "id"
        // becomes "ID".
        if ( true == Character.isLowerCase(dispName.charAt(0)) ) {
            if ( dispName.equals("id") ) {
                dispName = "ID";
            } else {
                char firstChar = dispName.charAt(0);
                firstChar = Character.toUpperCase(firstChar);
                String tempString = (new Character(firstChar)).toString();
                for ( int i = 1; i < dispName.length(); i++ ) {
                    if ( true == Character.isUpperCase(dispName.charAt(i)) ) {
                        tempString += " ";
                    }
                    tempString += dispName.charAt(i);
                }
                dispName = tempString;
            }
        }
        // The label is HTML-encoded before adornment, and the adornment uses the current context
        // object.
        return adornBaseData(HTMLEncoder.encodeAndFormatForHTMLContent(dispName),getContextObj(),params);
    }
}
