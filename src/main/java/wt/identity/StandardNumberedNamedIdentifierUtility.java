/*
 * Computes an object's number, name and organization identifier when it is constructed, and stores
 * them. The values come either from a caller-supplied map or from public getters, which are chosen
 * by the object's type. After that, populateOrgUniqueIdentifier adds the organization identifier
 * where organization display is enabled, applies special rules for EPM document masters, and
 * translates a string name for the context locale. If the number is still null, the name is used
 * in its place. A static cache of public field names per class, shared by all instances and
 * threads, speeds up the field checks. The one-argument constructor calls the overridable
 * populateNameNumber, so an override runs before the subclass constructor body.
 */
package wt.identity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.content.ApplicationData;
import wt.content.ExternalStoredData;
import wt.content.URLData;
import wt.enterprise.NameAttributeEnumerationHelper;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocumentMaster;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.maturity.PromotionNotice;
import wt.org.OrganizationOwned;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTOrganizationIdentifier;
import wt.part.WTProductConfiguration;
import wt.part.WTProductInstance2;
import wt.part.WTProductInstanceMaster;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

public class StandardNumberedNamedIdentifierUtility
    implements Serializable {

    /** class id **/
    private static final long serialVersionUID = 1;

    //  attributes
    private static final String CLASSNAME = StandardNumberedNamedIdentifierUtility.class.getName();
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

    /**
     * Bundle for the message shown in place of the organization identifier when it cannot be read.
     */
    private static final String ACCESS_RESOURCE = "wt.access.accessResource";

    /**
     * The String value of Name attribute.
     **/
    static final String NAME_ATTR_STR = "name";
    /**
     * The String value of Number attribute
     **/
    static final String NUMBER_ATTR_STR = "number";
    /**
     * The "Name" property without "get" in java, ex:getName.
     * Used for calling various methods like getName in java.
     **/
    static final String NAME_PROPERTY_STR = "Name";
    /**
     * The "Number" property without "get" in java, ex:getNumber.
     * Used for calling various methods like getNumber in java.
    **/
    static final String NUMBER_PROPERTY_STR = "Number";

    /**
     * These are kept as plain Objects because they may hold strings or other values returned by
     * getters or by the map.
     */
    private java.lang.Object number;
    private java.lang.Object name;
    private java.lang.Object orgUniqueIdentifier;

    // per class cache of whether a field for a given property name is present
    private static ConcurrentHashMap allClassMap =  new ConcurrentHashMap();


    /**
     * Reads the values under the "number" and "name" keys. A missing key leaves the field null. If
     * an exception other than WTRuntimeException occurs, it is logged and any field not yet read
     * stays null.
     */
    public StandardNumberedNamedIdentifierUtility(Object object, Map<String,Object> localNameNumberMap) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Inside StandardNumberedNamedIdentifierUtility ");
        }
        try {
            try {
                this.number = localNameNumberMap.get(NUMBER_ATTR_STR);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Translated text value for number field ::"
                                 + this.number);
                }
            } catch (WTRuntimeException wre) {
                LOGGER.error("Ignoring exception and setting the 'number' to null",
                             wre);
                this.number = null;
            }
            try {
                this.name = localNameNumberMap.get(NAME_ATTR_STR);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Translated text value for name field ::" +
                                 this.name);
                }
            } catch (WTRuntimeException wre) {
                LOGGER.error("Ignoring exception and setting the 'name' to null",
                             wre);
                this.name = null;
            }


        } catch (Exception e) {
            LOGGER.error(e);
        }


        // This must run after the name and number are set, because it reads this.name and
        // this.number and may overwrite both.
        populateOrgUniqueIdentifier(object);
        if (this.number == null && this.name != null) {
            this.number = this.name;
        }
    }



    /**
     * populateNameNumber returns its values in the order {number, name}.
     */
    public StandardNumberedNamedIdentifierUtility(Object object) {

        Object[] _NameNumberArray = populateNameNumber(object);
        this.number = _NameNumberArray[0];
        this.name = _NameNumberArray[1];

        populateOrgUniqueIdentifier(object);
        if (this.number == null && this.name != null) {
            this.number = this.name;
        }

    }

    // the organization identifier is only calculated when organization display is enabled for the object
    protected void populateOrgUniqueIdentifier(Object object) {
        // A WTException or WTRuntimeException from the organization lookup only clears the
        // organization identifier. The name handling below still runs.
        try {
            Class objectClass  = object.getClass();
            boolean ispromotenoticeobj = PromotionNotice.class.isAssignableFrom(objectClass);
            // calculateOrgUniqueIdentifier casts to WTContained, so only contained objects reach
            // it. Every other object gets a null organization identifier.
            boolean iscontainedobj = WTContained.class.isAssignableFrom(objectClass);
            // if the object is not a promotion notice but a WTcontained instance
            if(iscontainedobj && !ispromotenoticeobj && OrganizationServicesHelper.isOrganizationDisplayEnabled(objectClass)) {
                this.orgUniqueIdentifier = calculateOrgUniqueIdentifier(object);
            }
            else if(iscontainedobj && ispromotenoticeobj && OrganizationServicesHelper.isOrganizationDisplayEnabled()){
                // promotion notices use the general organization display setting instead of the per class one
                this.orgUniqueIdentifier = calculateOrgUniqueIdentifier(object);
            }
            else{
                this.orgUniqueIdentifier = null;
            }
        } catch (wt.util.WTException wtex) {
            System.out.println(wtex);
            System.out.println("ignoring - set orgUniqueIdentifier to null");
            this.orgUniqueIdentifier = null;
        } catch (wt.util.WTRuntimeException ex) {
            System.err.print(ex);
            System.out.print("Iggnoring exception and setting the 'orgUniqueIdentifier' to null");
            this.orgUniqueIdentifier = null;
        }

        /* for EPMDocumentMaster, the name comes from Name if 'AuthoringApplication' is in
                (ARBORTEXT, GRAPHICSEDITOR, ISODRAW, WINDCHILL) and from CADName otherwise;
                except for WINDCHILL the name is also used as the number. */
        if( object instanceof EPMDocumentMaster ) {
            // The name read here replaces any earlier name. Failures here are not caught, unlike
            // the organization lookup above, so a missing getter ends the constructor with a
            // WTRuntimeException.
            EPMDocumentMaster epmdoc = (EPMDocumentMaster)object;
            EPMAuthoringAppType app = epmdoc.getAuthoringApplication();
            EPMAuthoringAppType arbortext = EPMAuthoringAppType.toEPMAuthoringAppType("ARBORTEXT");
            EPMAuthoringAppType graphicseditor = EPMAuthoringAppType.toEPMAuthoringAppType("GRAPHICSEDITOR");
            EPMAuthoringAppType isodraw = EPMAuthoringAppType.toEPMAuthoringAppType("ISODRAW");
           EPMAuthoringAppType windchill = EPMAuthoringAppType.toEPMAuthoringAppType("WINDCHILL");

            if (app == arbortext || app == graphicseditor || app == isodraw ||
                app == windchill) {
                this.name = this.getProperty("Name", object);
            } else {
                this.name = this.getProperty("CADName", object);
            }
            // translate the name for the locale of the current context
            if (this.name instanceof String)
                this.name =
                        NameAttributeEnumerationHelper.getDisplayValueForNameAttribute(object,
                                                                                     (String) this.name,
                                                                                     WTContext.getContext().getLocale());
            // The number keeps its own value only when the application is the last type listed
            // above. Every other application, including the other three listed types, takes the
            // translated name as its number.
            if (app != windchill) {
                this.number = this.name;
            }
        }
        // translate the name for the locale of the current context
        else if (this.name instanceof String)
            this.name =
                    NameAttributeEnumerationHelper.getDisplayValueForNameAttribute(object,
                                                                                 (String) this.name,
                                                                                 WTContext.getContext().getLocale());
        // Final fallback for every path: a null number takes the name, so a number is missing only
        // when the name is missing too.
        if( this.number == null && this.name != null ) {
            this.number = this.name;
        }
    }

    /**
     * Returns an array of objects of which element at position 0
     * corresponds to the number attribute and the element at 1
     * represents the value of the name attribute.
     
     * @param object
     * @return Object[]
     */
     protected Object[] populateNameNumber(Object object) {

        // The two lookups are guarded separately, so a failed number lookup still lets the name be
        // read. WTRuntimeException is what getProperty throws on any reflective failure.
        Object number = null, name = null;

        try {
            number = calculateNumber(object);
        } catch (wt.util.WTRuntimeException ex) {
            LOGGER.error("Iggnoring exception and setting the 'number' to null",
                         ex);
            number = null;
        }
        try {
            name = calculateName(object);
        } catch (wt.util.WTRuntimeException ex) {
            LOGGER.error("Iggnoring exception and setting the 'name' to null", ex);
            name = null;
        }
        return new Object[]{number, name};
    }

    /**
     * The order of the checks matters. A class with a public NAME field uses getName even if it is
     * also a product configuration or a content type. Objects that match no case get a null name.
     */
    protected Object calculateName(Object object) {
        Object name = null;

        if (hasField("Name", object)) {
            name = getProperty("Name", object);
        } // ProductConfiguration
        else if (object instanceof WTProductConfiguration) {
            name = getProperty("ConfigurationName", object);

            // product instances
        } else if (object instanceof WTProductInstance2 ||
                   object instanceof WTProductInstanceMaster) {
            name = getProperty("ProductName", object);

            // ApplicationData
        } else if (object instanceof ApplicationData) {
            name = getProperty("FileName", object);
        } else if (object instanceof URLData) {
            name = getProperty("DisplayName", object);
        } else if (object instanceof ExternalStoredData) {
            name = getProperty("DisplayName", object);
        }

        return name;
    }

    /**
     * For product instances the number joins both parts. Example: lot "L1" and serial "S7" give
     * "L1/S7". A null lot gives the serial, which may itself be null. A null serial gives the lot.
     */
    protected Object calculateNumber(Object object) {
        Object number = null;

        if (hasField("Number", object)) {

            number = getProperty("Number", object);
        }
        // product instances
        else if (object instanceof WTProductInstance2 ||
                 object instanceof WTProductInstanceMaster) {
            Object lotNumber = getProperty("LotNumber", object);
            Object serialNumber = getProperty("SerialNumber", object);
            if (lotNumber != null && serialNumber != null)
                number = lotNumber + "/" + serialNumber;
            else if (lotNumber == null)
                number = serialNumber;
            else
                number = lotNumber;
        }
        // ApplicationData
        else if (object instanceof ApplicationData) {
            number = getProperty("FileName", object);
        } else if (object instanceof URLData) {
            number = getProperty("DisplayName", object);
        } else if (object instanceof ExternalStoredData) {
            number = getProperty("DisplayName", object);
        }
        return number;
    }

    /**
     * The object must be WTContained, and unless it is a product instance it must also be
     * OrganizationOwned. A failed cast is not caught.
     */
    protected Object calculateOrgUniqueIdentifier(Object object) {
        Object orgUniqueIdentifier = null;
        WTContainerRef ref =
            ((WTContained)object).getContainerReference();

        // product instances
        if (object instanceof WTProductInstance2 ||
            object instanceof WTProductInstanceMaster) {
            orgUniqueIdentifier = OrganizationServicesHelper.getMfgDisplayIdentifier(object, ref);
        } else {

            WTOrganization org = ((OrganizationOwned)object).getOrganization();
            // without read access to the organization only its unique identifier is shown
            boolean orgAccess = false;
            // If the access check throws, its stack trace is printed and access stays false, so
            // the restricted path below is taken.
            try {
                  orgAccess = AccessControlHelper.manager.hasAccess(org, AccessPermission.READ);
            } catch (WTException e1) {
                  e1.printStackTrace();
            }
            if(orgAccess){
                  orgUniqueIdentifier = OrganizationServicesHelper.getOrgDisplayIdentifier(object, ref);
            }else{
                  // Without read access, the organization's unique identifier is shown. If the
                  // organization has no identifier object, a localized secured-information message
                  // for the context locale is shown instead.
                  WTOrganizationIdentifier orgid = org.getOrganizationIdentifier();
                  if (orgid == null) {
                        orgUniqueIdentifier = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, accessResource.SECURED_INFORMATION,null,WTContext.getContext().getLocale());
             } else {
                   orgUniqueIdentifier = orgid.getUniqueIdentifier();
              }
             }
        }
        return orgUniqueIdentifier;
    }



    /**
     * These getters return the values stored at construction. They are not recomputed.
     */
    public Object getName() {
        return name;
    }

    public Object getNumber() {
        return number;
    }

    public Object getOrgUniqueIdentifier() {
        return orgUniqueIdentifier;
    }

    /**
     * Prefixes "get" to the property name and calls that public, no-argument method, which may be
     * inherited. For example, "CADName" calls getCADName. A missing method and every reflective
     * failure are rethrown as WTRuntimeException with the text "<method> failed".
     */
    protected Object getProperty(String propertyNameStr, Object object) {
        Class oClass = object.getClass();
        Object propertyValueObject = null;
        String methodName = null;
        methodName = "get" + propertyNameStr;
        Method method = null;
        try {
            method = oClass.getMethod(methodName, null);
        } catch (NoSuchMethodException mnfe) {
            throw new WTRuntimeException(mnfe, methodName + " failed");

        } catch (SecurityException se) {
            throw new WTRuntimeException(se, methodName + " failed");
        }

        try {
            propertyValueObject = method.invoke(object, null);
        } catch (IllegalAccessException e) {
            throw new WTRuntimeException(e, methodName + " failed");
        } catch (IllegalArgumentException e) {
            throw new WTRuntimeException(e, methodName + " failed");
        } catch (InvocationTargetException e) {
            throw new WTRuntimeException(e, methodName + " failed");
        }
        return propertyValueObject;
    }

    /* Checks whether the class of the object has a public field named
 * like the upper-cased property name. */

    private static boolean _hasField(String methodName, Object object) {
        Class oClass = object.getClass();
        boolean hasField = false;
        try {
            // getFields lists public fields, including inherited ones. Each one is compared with
            // the upper-cased property name, so "Number" matches a field named NUMBER. A
            // SecurityException is rethrown. Any other exception is printed and the result is
            // false.
            Field fieldArray[] = oClass.getFields();
            for (int i = 0; i < fieldArray.length; i++) {
                if (fieldArray[i].getName().equals(methodName.toUpperCase())) {
                    hasField = true;
                    break;
                }
            }
        } catch (SecurityException ex) {
            throw new WTRuntimeException(ex, methodName + " failed");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hasField;

    }

    protected boolean hasField(String methodName, Object object) {
        Class oClass = object.getClass();
        // The cache has two levels: one map per class, and inside it one result per property name.
        // putIfAbsent makes concurrent callers share one inner map. Two threads may both compute
        // the same entry, but the result is the same, so the extra write does no harm.
        Map classmap = (Map)this.allClassMap.get(oClass);
        if (classmap == null) {
            classmap = new ConcurrentHashMap();
            Map existing = (Map)this.allClassMap.putIfAbsent(oClass, classmap);
            if (existing != null) {
                classmap = existing;
            }
        }
        Boolean hastruth = (Boolean)classmap.get(methodName);
        if (hastruth != null) {
            return hastruth.booleanValue();
        }
        boolean truth = _hasField(methodName, object);
        classmap.put(methodName, new Boolean(truth));
        return truth;
    }

}
