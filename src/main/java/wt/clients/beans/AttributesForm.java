package wt.clients.beans;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.beans.selectors.ComponentContext;
import wt.clients.beans.selectors.ComponentDelegate;
import wt.clients.beans.selectors.ComponentDelegateFactory;
import wt.clients.util.ContainerColorUtility;
import wt.fc.EnumeratedType;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.PartType;
import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewHelper;

/**
 * AttributesForm is a panel that displays an object's attributes in a form.
 * 
 * An object is an instance of a data class (e.g., WTPart), and an attribute
 * is a get/set method pair. Each attribute is displayed either read-only or
 * editable, depending on the form mode and the edit flags.
 */

public class AttributesForm extends Panel
        implements PropertyChangeListener, Externalizable {

    
    final protected int     DEFAULT_MAX_TEXT_FIELD_LENGTH = 80;
    
    //attribute names, labels, max lengths and edit flags in use by the form
    private String  attributes[] = new String[0];
    private String  labels[]     = new String[0];
    private String  maxLen[]     = new String[0];
    private boolean edits[]      = new boolean[0];
    private String objectClassName = "";
    private Class  objectClass   = null;
    
    private String attributesProperty[]    = new String[0];
    private String labelsProperty[]        = new String[0];
    private String maxLenProperty[]        = new String[0];
    private boolean editsProperty[]        = new boolean[0];
    private String objectClassNameProperty = "";
    private Class  objectClassProperty     = null;
    
    private String editValuesProperty[]    = new String[0];
    private String editValues[]    = new String[0];

    //indices where group separators should be placed
    private int separators[]    = new int[0];
    
    //indices where blank lines should be placed
    private int spaces[]        = new int[0];
    
    //field to focus after form creation
    private String focusAttributeName    = "";
    
    //all color and font settings stored in a reusable utility class
    private ContainerColorUtility   colorUtility = new ContainerColorUtility(this);
    //attempt to persist
    private Color   background;
    private Color   foreground;
    private Font    font;
    
    //max text field length passed on to the component delegates
    private int maxTextFieldLength = DEFAULT_MAX_TEXT_FIELD_LENGTH;
    
    //object containing data
    private Object object = null;
    
    //view, update or create mode
    private int mode = VIEW_MODE;
    
    //schema automatically sets objectclassname and attributes
    private Schema schema = new Schema();
    
    protected        Vector                 getterMethods                 = new Vector();
    protected        Vector                 setterMethods                 = new Vector();
    protected        Vector                 types                         = new Vector();
    protected        Vector                 uiLabels                      = new Vector();
    protected        Vector                 uiAttributes                  = new Vector();
    protected        PropertyDescriptor[]   propertyDescriptors           = new PropertyDescriptor[0];
    protected        PropertyItem[]         propertyItems                 = new PropertyItem[0];
    protected        ClassInfo              classInfo                     = null;
    protected        ComponentDelegate[]    componentSelectors            = new ComponentDelegate[0];
    protected        HelpSystem             helpSystem                    = null;
    protected        HelpContext            helpContext                   = null;
    protected static boolean                VERBOSE                       = false;
    
    //used to bracket creation procedures to avoid premature UI creation
    protected        boolean uiCreationAllowed = true;
    
    //if false, object property changes are not passed on to listeners
    protected        boolean listenForPropChange   = true;
    
    //strings used to turn edits on or off
    
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Notifies listeners that a bound, constrained property has changed. 
     */
    protected PropertyChangeSupport propertyChangeSupport; 
    
    /**
     * Call delegates to notify of property change
     */
    protected transient Vector objectPropertyChangeListeners = new Vector();
    
    /**
     * View mode
     */
    public static int VIEW_MODE = 0;
    
    /**
     * Create mode
     */
    public static int CREATE_MODE = 1;
    /**
     * Update mode
     */
    public static int UPDATE_MODE = 2;
    
    /**
     * Create an instance
     */
    public AttributesForm()
    {
        setLayout(new GridBagLayout());
        this.propertyChangeSupport = new PropertyChangeSupport(this);
    }
    
    /**
     * Methods that implement Externalizable
     */
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
        // Need to preserve all of the supporting attributes, otherwise
        // the form will not save correctly
        output.writeObject(attributes);
        // Fields are written in a fixed order that readExternal must read in exactly the same
        // sequence.
        output.writeObject(labels);
        output.writeObject(maxLen);
        output.writeObject(edits);
        output.writeObject(editValues);
        output.writeObject(separators);
        output.writeObject(spaces);
        
        //persistence attributes
        output.writeObject(background);
        output.writeObject(foreground);
        output.writeObject(font);
        
        //more persistence items for fast switch to GUI
        output.writeUTF(objectClassName);
        // The schema is written as an object. readExternal reapplies it only when it names
        // attributes, so a form set up without one keeps its own.
        output.writeObject(schema);
        
        //note that we do not persist the object
        output.writeInt(mode);
    }
    
    /**
     * Methods that implement Externalizable
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException 
    {
        // Need to read all of the supporting attributes, otherwise
        // the form will not have what it needs to recreate the GUI
        attributes = (String[])input.readObject();
        // Reads must mirror writeExternal's order and types, or casts fail or fields are swapped.
        labels = (String[])input.readObject();
        maxLen = (String[])input.readObject();
        edits = (boolean[])input.readObject();
        editValues = (String[])input.readObject();
        separators = (int[])input.readObject();
        spaces = (int[])input.readObject();
        background = (Color)input.readObject();
        foreground = (Color)input.readObject();
        font = (Font)input.readObject();
        // readUTF pairs with writeUTF above; a null class name could not have been written.
        String className = input.readUTF();
        schema = (Schema)input.readObject();

        //note that we do not persist the object
        mode = input.readInt();
        
        try {
            // The class name is fed back through the public setter. It returns early if the name
            // is empty.
            setObjectClassName(className);
            // The mode field was already read, so this call sees no change and returns early.
            setMode(mode);
            if(schema != null && schema.getAttributeNames().length > 0) {
                setSchema(schema);
            }
            // The form is rebuilt explicitly, because the setters above may have returned before
            // doing so. The object is not restored.
            createUI();
        } catch(PropertyVetoException pve) {
            pve.printStackTrace();
        }        
    }
    /**
     * Add a beaninfo listener
     * @param listener the listener
     */
    public synchronized void addObjectPropertyChangeListener(PropertyChangeListener listener) {
        // These listeners get the re-fired delegate events, unlike the bound-property listeners in
        // propertyChangeSupport.
        this.objectPropertyChangeListeners.addElement(listener);
    }
    /**
     * Remove a beaninfo listener
     * @param listener the listener
     */
    public synchronized void removeObjectPropertyChangeListener(PropertyChangeListener listener) {
        this.objectPropertyChangeListeners.removeElement(listener);
    }
    /**
     * Add a listener for changes of the form's bound properties
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }
    /**
     * Remove a listener for changes of the form's bound properties
     * @param listener the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }
    /**
     * Get view mode. Valid values are VIEW_MODE, CREATE_MODE, or UPDATE_MODE.
     */
    public int getMode() {
        return mode;
    }
    /**
     * Set view mode. This mode determines which fields are editable.
     * Valid values are VIEW_MODE, CREATE_MODE, or UPDATE_MODE.
     * @param newMode the new mode
     * @exception WTPropertyVetoException the new mode is invalid
     */
    public void setMode(int newMode) throws WTPropertyVetoException {
        if((newMode != VIEW_MODE) &&
           (newMode != CREATE_MODE) &&
           (newMode != UPDATE_MODE)) {
            // Only the three mode constants are accepted. Any other value is vetoed with the
            // rejected and current mode in the event.
            throw new WTPropertyVetoException("Invalid Mode value", new PropertyChangeEvent(this, "mode", new Integer(newMode), new Integer(this.mode)));
        }
        
        // No change, get out
        if(newMode == this.mode) {
            // Setting the same mode returns early, so the form is not rebuilt.
            return;
        }
        
        // UI creation is disabled while the edit flags are recomputed. The _setEdits call below
        // would otherwise rebuild the form, and the rebuild then happens once at the end.
        setUICreationAllowed(false);
        this.mode = newMode;
        
        // Next regenerate the edit flags, depending on the mode
        String workingEdits[] = new String[propertyDescriptors.length];
        // The flags are recomputed from the descriptors, so any edits set explicitly earlier are
        // replaced whenever the mode changes.
        for(int i = 0; i < propertyDescriptors.length; i++) {
            // View mode means everything is non-editable
            if(getMode() == VIEW_MODE) {
                workingEdits[i] = FALSE;
            }

            // Create mode means writable fields are editable
            else if(getMode() == CREATE_MODE) {
                // Writable fields are editable
                if(propertyItems[i].isWriteable(getClassContained())){
                    workingEdits[i] = TRUE;
                }
                
                // Otherwise, the field is not editable
                else {
                    workingEdits[i] = FALSE;
                }
            }

            // Here we handle Update mode
            else if(getMode() == UPDATE_MODE) {
                // Editable only if the field is both writable and updateable
                if(propertyItems[i].isWriteable(getClassContained())
                   && propertyItems[i].isUpdateable()) {
                    workingEdits[i] = TRUE;
                }
                
                // Otherwise, the field is not editable
                else {
                    workingEdits[i] = FALSE;
                }
            }
        }
        
        // Now assign these edit values to the component
        _setEdits(workingEdits);
        
        setUICreationAllowed(true);
        
        if(isReadyForUI()) {
            createUI();
        }
    }
    /**
     * Retrieve the object known to the Form, lazily create it
     * if necessary
     * 
     * @return Object the object
     */
    public Object getObject() {
        Object obj = null;
        if(object != null) {
            obj = object;
        } else {
            // Lazily create the object.
            String classname = _getObjectClassName();
            // _getObjectClassName never returns null. An empty name makes Class.forName fail,
            // which is caught below.
            if(classname != null) {
                try {
                    // Lazy creation uses the public no-argument constructor. Any failure is
                    // printed, null is returned, and nothing is cached, so the next call tries
                    // again.
                    Class mmc = Class.forName(classname);
                    obj = mmc.newInstance();
                    object = obj;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }
    /**
     * Provide object and set attribute values
     * @param object the object to display
     * @exception WTException a delegate failed to take the value
     */
    public synchronized void setObject(Object object)
        throws WTException
    {
        // Need to turn off property change response 
        // or we get a chain of recursive events.
        listenForPropChange = false;
        // A null object is allowed. Each non-direct delegate then receives a null value, and
        // direct delegates receive null.
        this.object = object;
        
        // Loop through the components for setting values
        int i, numAttrs = attributes.length;
        for(i = 0; i < numAttrs; i++) {
            // Default
            Object value = null;
            
            // Start setting the attribute values
            if(object !=  null) { 
                // getterMethods is filled by createUI, so the UI must have been built for this
                // index to exist.
                value = getAttrValue(object, (Method)getterMethods.elementAt(i));
            }
                
            // Call component delegate methods to fill components
            Method meth = (Method)getterMethods.elementAt(i);
            ComponentDelegate comp = componentSelectors[i];
            // A direct delegate reads the object itself, so the value fetched above is not used
            // for it.
            if(comp.isDirect()) {
                try {
                    comp.setObject(object);
                }catch(WTException e) {
                    e.printStackTrace();
                    // The exception is printed and rethrown. Later attributes are not loaded, and
                    // the flag is turned back on first.
                    listenForPropChange = true;
                    throw e;
                }
            } else {
                try {
                    comp.setValue(value);
                }catch(WTException e) {
                    e.printStackTrace();
                    listenForPropChange = true;
                    throw e;
                }
            }
        }

        invalidate();
        // The form must already be inside a parent container. getParent() returning null makes
        // this throw.
        this.getParent().validate();
        listenForPropChange = true;
    }
    /**
     * Set object attribute values from panel values
     * @return Object the updated object
     * @exception WTPropertyVetoException thrown during data entry transition
     * @exception WTException the object could not be created
     */
    public Object setObjectAttributeValues()
        throws WTPropertyVetoException, WTException
    {
        boolean b = false;
        int i, len = attributes.length;
        
        // Next, create new instance if required
        if(this.getObject() == null) {
            this.object = this.createNewObject();
        }
        
        for(i = 0; i < len; i++) {
            // Default
            Object newValue = null;
            
            // Only modify if edits value is true
            // If false, the component is not editable in the 
            // first place.
            b = _getEdits(i);
            // Only fields flagged editable are written back. Read-only fields keep whatever the
            // object already holds.
            if(b) {
                Method setterMethod = (Method)setterMethods.elementAt(i);
                Method getterMethod = (Method)getterMethods.elementAt(i);
                ComponentDelegate comp = componentSelectors[i];
                // Direct?
                if(!comp.isDirect()) {
                    newValue = comp.getValue();
                    // A veto from the setter propagates as WTPropertyVetoException and stops the
                    // loop. Attributes already written keep their new values.
                    setAttrValue(this.getObject(), setterMethod, newValue);
                } else {
                    // Direct means set object already has values inside it, nothing more to do.
                    comp.getObject();
                }
            }
        }
        return this.object;
    }
    /**
     * Return the class known to the Form
     * 
     * @return Class the object Class
     * @exception ClassNotFoundException the class cannot be loaded
     */
    protected Class getObjectClass()
        throws ClassNotFoundException
    {
        return Class.forName(_getObjectClassName());
    }
    /**
     * Create an instance of the desired object
     * 
     * @return Object the new object
     * @exception WTException the object could not be created
     */
    protected Object createNewObject()
        throws WTException
    {
        Object newObject = null;
        
        try {
            // Throw an object away after creating it. :-)
            getObjectClass().newInstance();
    
            if(_getObjectClassName().equals("")) {
                throw new WTException("Invalid classname: " + _getObjectClassName());
            }
            
            // Method to call is the static no-argument factory new<SimpleName>()
            String methodName = "new" + getSimpleName(_getObjectClassName());
            
            // Invoke
            Method newMethod = getObjectClass().getMethod(methodName, null);
            // A null receiver is valid because the factory is static. Every checked failure is
            // wrapped in a WTException.
            newObject = newMethod.invoke(null, null);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
            throw new WTException(e);
        } catch(IllegalAccessException e) {
            e.printStackTrace();
            throw new WTException(e);
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
            throw new WTException(e);
        } catch(InvocationTargetException e) {
            e.printStackTrace();
            throw new WTException(e);
        } catch(InstantiationException e) {
            e.printStackTrace();
            throw new WTException(e);
        }
        
        return newObject;
    }
    /**
     * Get the simple name of a class. If the name is a.b.c.d returns d.
     */
    protected String getSimpleName(String name) {
        String result = null;
        char t[] = name.toCharArray();
        int i = 0;
        // The scan stops before index 0, so only a dot after the first character counts. A name
        // with no such dot returns null, and "a.b.c.d" returns "d".
        for(i = (t.length - 1); i > 0; i--) {
            if(t[i] == '.') {
                result = name.substring(i + 1);
                break;
            }
        }
        return result;
    }
    /**
     * Get an object attribute value
     * @param object Object
     * @param method Method
     * @return Object attribute value
     */
    protected Object getAttrValue(Object object, Method method) {
        try {
            Object result = method.invoke(object, null);
            // All three branches return the getter's result unchanged, including null.
            if(result instanceof EnumeratedType) {
                return result;
            }
            else if(result != null) {
                return result;
            } else {
                return result;
            }
        } catch(Exception e) {
            e.printStackTrace();
            // A failing getter yields an empty string rather than null. Delegates then receive ""
            // for that attribute.
            return "";
        }
    }
    /**
     * Set a Java bean attribute value.
     * @param object Object Java bean instance
     * @param method Method the setter method, e.g., setName()
     * @param  value - The value to pass to the method
     * @throws WTPropertyVetoException
     */
    protected void setAttrValue(Object object, Method method, Object value)
        throws WTPropertyVetoException
    {
        try
        {
            Object[] parms = new Object[1];
            parms[0] = value;
            method.invoke(object, parms);
        }
        catch( InvocationTargetException ite )
        {
            ite.printStackTrace();
            // Only a PropertyVetoException thrown by the setter reaches the caller, converted to
            // WTPropertyVetoException with its event. Other setter exceptions are reported as
            // WTPropertyVetoException with an event naming the setter.
            if(ite.getTargetException() instanceof PropertyVetoException) {
                PropertyVetoException pve = (PropertyVetoException)ite.getTargetException();
                throw new WTPropertyVetoException(pve.getLocalizedMessage(), pve.getPropertyChangeEvent()); 
            }
            throw new WTPropertyVetoException(String.valueOf(ite.getTargetException()), new PropertyChangeEvent(object, method.getName(), null, value));
        }
        catch( IllegalAccessException iae )
        {
           iae.printStackTrace();
        }
        catch( IllegalArgumentException iare )
        {
           iare.printStackTrace();
           System.out.println( "METHOD: " + method );
           System.out.println( "VALUE: " + value );
           System.out.println( "OBJECT: " + object );
           throw new WTPropertyVetoException(iare.toString(), new PropertyChangeEvent(object, method.getName(), null, value));
        }
    }
    
    /**
     * Return the objectClassName property.
     * 
     * @return String objectClassName value
     */
    public String getObjectClassName() {
        // If the classname property is set, then we return that to be consistent
        // with the setObjectClassName call semantics.
        if(!objectClassNameProperty.equals("")) {
            return objectClassNameProperty;
        }
        // Next, check the class property, if it is set, return its name
        else if(objectClassProperty != null) {
            return objectClassProperty.getName();
        }
        
        // Otherwise, empty
        else {
            return "";
        }
    }
    /**
     * Return the actual objectClassName field assigned.
     * 
     * @return String the internal class name, or "" if none
     */
    public String _getObjectClassName() {
        // If the inner classname is set, then we return that
        if(!objectClassName.equals("")) {
            return objectClassName;
        }
        // Next, check the inner class instance, if it is set, return its name
        else if(objectClass != null) {
            return objectClass.getName();
        }
        
        // Otherwise, empty
        else {
            return "";
        }
    }
    /**
     * Set the objectClassName property. This is one of the 3 critical 
     * set methods that, along with the attribute names and "editable" 
     * flags, determine the form contents (see setAttributes() and setEdits()).
     * 
     * @param objectClassNameProperty the fully qualified class name
     * @exception WTPropertyVetoException firing a property change event
     */
    public void setObjectClassName(String objectClassNameProperty)
            throws WTPropertyVetoException 
    {
        // Null, empty or unchanged names are ignored without firing an event. The comparison is
        // against the internal name, not the property.
        if(objectClassNameProperty == null) {
            return;
        }
        if(objectClassNameProperty.equals("")) {
            return;
        }
        if(objectClassNameProperty.equals(objectClassName)) {
            return;
        }
        
        try {
            String oldValue = objectClassName;
            
            // If this is a change then assign classname and class instance
            this.objectClassNameProperty = objectClassNameProperty;
            
            // Class.forName throws for an unknown name. In that case the property name stays
            // assigned, but the internal name, class and event are skipped.
            this.objectClassProperty = Class.forName(objectClassNameProperty);
    
            // The internal name is assigned after the property fields, so its own equality check
            // sees the old internal value.
            _setObjectClassName(objectClassNameProperty);
            
            propertyChangeSupport.firePropertyChange("objectClassName", oldValue, this.objectClassNameProperty);
        } catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }
    /**
     * Actually assign the internal ObjectClassName field. 
     * This method will do all of the necessary synchronization to keep
     * the form alive.
     */
    protected void _setObjectClassName(String objectClassName)
        throws WTPropertyVetoException
    {
        if(objectClassName == null) {
            return;
        }
        if(objectClassName.equals("")) {
            return;
        }
        if(objectClassName.equals(this.objectClassName)) {
            return;
        }
        
        try{
            String oldClassName = this.objectClassName;
            this.objectClassName = objectClassName;
            this.objectClass = Class.forName(objectClassName);
            // Must set the classinfo in this case, because it is used by
            // several critical methods early on.
            setClassInfo(obtainClassInfo(objectClassName));
            
            // When we assign a new class name, the property descriptors are
            // rebuilt from the attribute names.
            
            // 0 attributes?
            if((attributes.length != propertyDescriptors.length) || (attributes.length > 0)) {
                if(attributes.length <= 0) {
                    // Nothing to assign
                    return;
                }
                else if(!attributes[0].equals("")) {
                    setPropertyDescriptors(attributes);
                }
            }
            
            // If we're ready, then we'll do the needful
            if(isReadyForUI()) {
                createUI();
            }
            // This event carries the internal name. setObjectClassName fires a second event for
            // the property.
            propertyChangeSupport.firePropertyChange("objectClassName", oldClassName, this.objectClassName);
        }catch(ClassNotFoundException e)  {
            e.printStackTrace();
        } catch(WTIntrospectionException e) {
            e.printStackTrace();
        } 
    }
    /**
     * Update the attributes array and dependent properties
     * The attributes array can be used to select a subset of object
     * attributes to display.
     * 
     * @param attributes String array of attributes to display
     */
    protected void _setAttributes(String attributes[])
        throws WTPropertyVetoException
    {
        // compareArrays needs both arrays and every element of the new array to be non-null.
        if(compareArrays(attributes, this.attributes)) {
            return;
        }
        // UI creation is paused so that the label, maxLen and edit updates made by
        // setPropertyDescriptors do not each trigger a rebuild.
        setUICreationAllowed(false);
        
        this.attributes = attributes;
        
        // update the property descriptors
        this.setPropertyDescriptors(attributes);
        
        setUICreationAllowed(true);
        
        // If we're ready, then we'll do the needful
        if(isReadyForUI()) {
            createUI();
        }
    }
    /**
     * Update the attributes array and dependent properties
     * The attributes array can be used to select a subset of object
     * attributes to display.
     * 
     * @param attributes String array of attributes to display
     */
    public void setAttributes(String attributes[])
        throws WTPropertyVetoException
    {
        // Prevent senseless correlation at design time
        if(Beans.isDesignTime()) {
            if(attributes.length == 0) {
                return;
            }
        }
        
        if(compareArrays(attributes, this.attributesProperty)) {
            return;
        }
        
        // The event fires before the field changes, carrying the old and new arrays.
        propertyChangeSupport.firePropertyChange("attributes", this.attributesProperty, attributes);
        this.attributesProperty = attributes;
        
        // The property array itself becomes the internal array; no copy is made.
        _setAttributes(attributesProperty);
    }
    /**
     * Set the max length of text fields in the form and rebuild the
     * form if it is ready.
     */
    public void setMaxTextFieldLength(int newValue)
        throws WTPropertyVetoException
    {
        // An unchanged value does nothing. A new value reaches delegates only through a rebuild.
        if(newValue != maxTextFieldLength) {
            maxTextFieldLength = newValue;
            if(isReadyForUI()) {
                createUI();
            }
        }
    }
    /**
     * Get the max length of text fields in the form.
     */
    public int getMaxTextFieldLength() {
        return maxTextFieldLength;
    }
    /**
     * Sets the attribute that should be focused
     * 
     * @param focusAttributeName The attribute that should receive the focus
     * 
     * @exception WTPropertyVetoException
     */
    public void setFocusAttributeName(String focusAttributeName)
        throws WTPropertyVetoException 
    {
        this.focusAttributeName = focusAttributeName;
        // Before the UI is built, no component is found and the request does nothing.
        setFocus(this.focusAttributeName);
    }
    /**
     * Returns the attribute that should be focused
     * 
     * @return the attribute that should receive the focus
     */
    public String getFocusAttributeName() {
        return focusAttributeName;
    }
    /**
     * Get the component displaying an attribute
     * 
     * @param attributeName name of the attribute
     * @return Component the component, or null if not found
     */
    protected Component getComponent(String attributeName) {
        Component comp = null;
        
        // The matching pair is positional, so loop to find the attribute
        
        for(int i = 0; i < attributes.length; i++) {
            // This is a linear, positional search. The first matching attribute name wins, and the
            // result is the component at that index in uiAttributes.
            if(attributeName.equals(attributes[i])) {
                // We found the attribute. Now fetch its component
                comp = (Component)uiAttributes.elementAt(i);
                break;
            }
        }
        
        return comp;
    }
    /**
     * Sets the form focus to the specified named field.
     * Used by setFocusAttributeName()
     * 
     * @param attributeName
     * 
     * @exception WTPropertyVetoException
     */
    public void setFocus(String attributeName) throws WTPropertyVetoException {
        Component attributeComp = getComponent(attributeName);
        if(attributeComp != null) {
            attributeComp.requestFocus();
        }
    }
    /**
     * Returns the classInfo property.
     * The ClassInfo instance retrieves property descriptors and method references
     * 
     * @return classInfo - The introspection object associated with the custom class
     */
    protected ClassInfo getClassInfo() {
        return classInfo;
    }
    /**
     * Sets the classInfo property.
     * The ClassInfo instance retrieves property descriptors and method references
     * 
     * @param classInfo - The introspection object associated with the custom class
     */
    protected void setClassInfo(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }
    /**
     * Get the internal property descriptors.
     */
    protected PropertyDescriptor[] getPropertyDescriptors() {
        return propertyDescriptors;
    }
    /**
     * Programmatically set the descriptors for the attributes. Also derives
     * labels, max lengths and edit flags where these are not set for every
     * descriptor.
     * 
     * @param propertyDescriptors java.beans.PropertyDescriptor array
     */
    protected void setPropertyDescriptors(PropertyDescriptor[] propertyDescriptors)
        throws WTPropertyVetoException
    {
    	// This array is stored as given; its entries may be null if introspection found no read
    	// property.
    	this.propertyDescriptors = propertyDescriptors;
        // Assign the property wrappers too
        propertyItems = new PropertyItem[propertyDescriptors.length];
        
     
        // Also assign the derived labels array
        String newlabels[] = new String[propertyDescriptors.length];
        String newMaxLens[] = new String[propertyDescriptors.length];
        for(int i = 0; i < propertyDescriptors.length; i++) {
            propertyItems[i] = new PropertyItem(propertyDescriptors[i]);
            // The display name comes from the descriptor. ResourceHelper then wraps it with
            // message 12 for required fields or message 11 otherwise.
            newlabels[i] = propertyDescriptors[i].getDisplayName();
            if(propertyItems[i].isRequired()) {
            	newlabels[i] = ResourceHelper.getLocalizedMessage("12", new Object[]{newlabels[i]});
            }
            else{
            	newlabels[i]= ResourceHelper.getLocalizedMessage("11", new Object[]{newlabels[i]});
            }
            
            int ul = propertyItems[i].getUpperLimit();
            // An upper limit of 0 means no limit and is stored as "". Otherwise the limit is
            // stored as text, so 40 becomes "40".
            if(ul != 0) {
                newMaxLens[i] = Integer.toString(ul);
            } else {
                newMaxLens[i] = "";
            }
        }
        
        // Derived labels are used only when the labels property does not have one entry per
        // descriptor. A full-length explicit label list is kept.
        if(labelsProperty.length != propertyDescriptors.length) {
            _setLabels(newlabels);
        }
        if(maxLenProperty.length != propertyDescriptors.length) {
            _setMaxLen(newMaxLens);
        }
         
            
        
        // If the _getEdits() is wrong length, override
        if(_getEdits().length != propertyDescriptors.length) {
            String workingEdits[] = new String[propertyDescriptors.length];
            for(int i = 0; i < propertyDescriptors.length; i++) {
                // View mode means everything is non-editable
                if(getMode() == VIEW_MODE) {
                    workingEdits[i] = FALSE;
                }

                // Create mode means writable fields are editable
                else if(getMode() == CREATE_MODE) {
                    if(propertyItems[i].isWriteable(getClassContained())) {
                        workingEdits[i] = TRUE;
                    }
                    else {
                        workingEdits[i] = FALSE;
                    }
                }

                // Here we handle Update mode
                else if(getMode() == UPDATE_MODE) {
                    // Editable only if the field is both writable and updateable
                    if(propertyItems[i].isWriteable(getClassContained())
                       && propertyItems[i].isUpdateable()) {

                        workingEdits[i] = TRUE;
                    }
                    
                    // Otherwise, the field is not editable
                    else {
                        workingEdits[i] = FALSE;
                    }
                }
            }
            _setEdits(workingEdits);
        }
    }
    /**
     * Populate our internal array of java.beans.PropertyDescriptor instances, defining each
     * attribute. This is used to configure the form components and listeners.
     * 
     * @param attributeNames (names of the object attributes to display in the form)
     */
    protected void setPropertyDescriptors(String attributeNames[])
        throws WTPropertyVetoException
    {
        try
        {
            // Create an array of PropertyDescriptors, one corresponding to each attribute
            PropertyDescriptor propDesc[] = new PropertyDescriptor[attributeNames.length];
            
            // Retrieve the class info instance for the custom class
            ClassInfo classInfo = getClassInfo();
            if(classInfo != null) {
                // Loop through each attribute and retrieve its property descriptor, and store
                // it for later component use.
                for(int i = 0; i < attributeNames.length; i++) {
                    // Each attribute is looked up as a readable property of the class. A
                    // WTIntrospectionException or any other failure leaves the previous
                    // descriptors in place.
                    propDesc[i] = obtainPropertyDescriptor(classInfo, attributeNames[i]);
                }
                setPropertyDescriptors(propDesc);
            }
        }catch( WTIntrospectionException wte ) {
            wte.printStackTrace();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Retrieve a property descriptor
     * 
     * @param classInfo The introspection object associated with the custom class
     * @param attributeName Name of the attribute whose property descriptor needs to be fetched
     */
    protected static PropertyDescriptor obtainPropertyDescriptor(ClassInfo classInfo, String attributeName) 
            throws WTIntrospectionException {
        // This returns the read-property descriptor for the attribute, as supplied by ClassInfo.
        PropertyDescriptor propDesc = classInfo.getReadPropertyDescriptor(attributeName);
        return propDesc;
    }
    /**
     * Retrieve the classInfo instance for a custom class
     * 
     * @param className Name of the custom class whose classInfo instance needs to be fetched
     */
    protected static ClassInfo obtainClassInfo(String className)
            throws WTIntrospectionException, ClassNotFoundException {
        ClassInfo classInfo = null;
        Class componentClass = null;
        // This throws ClassNotFoundException for an unloadable name before introspection is
        // attempted.
        componentClass = Class.forName(className);
        classInfo = WTIntrospector.getClassInfo(componentClass);
        return classInfo;
    }
    /**
     * Creates a label using the corresponding entry from the labels array.
     * 
     * @param col The column of the grid bag in which this label will be placed
     * @param currentRow The current row in the grid bag. This value is used by createUI() to calculate the row 
     * in which this label will be placed
     * @param labelNum The index in the labels array corresponding to this label. 
     */
    protected void createLabels(int col, int currentRow,int labelNum)
    {
        int gridYValue = 0;
        int len = labels.length;
        // labelNum must be a valid index into labels. isReadyForUI guarantees labels and
        // attributes have equal length.
        Label label = new Label(labels[labelNum], Label.RIGHT);
        // Labels use a fixed 11-point plain Dialog font, and the form font does not apply to them.
        label.setFont(new Font("Dialog", Font.PLAIN, 11));
        GridBagConstraints gbc = new GridBagConstraints();
        // The row counter advances in half-steps and the grid row is half of it. Counters 4 and 5
        // both map to grid row 2, so a label and its component placed with the same counter share
        // a row.
        gridYValue = currentRow / 2;
        gbc.gridx = col;
        gbc.gridy = gridYValue;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        // Labels are right-aligned and anchored top-right, so they sit flush against their
        // component in the next column.
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 3, 5);
        ((GridBagLayout)getLayout()).setConstraints(label, gbc);
        add(label);
        uiLabels.addElement(label);
    }
    /**
     * Adds a component to the form and, unless it is a separator line, to the uiAttributes list.
     * 
     * @param attrComp The component to add
     * @param col Column of the GridBagLayout in which this component will be placed
     * @param currentRow The current row counter; the grid row is half of it
     * @param gridWidth Number of grid columns the component spans
     * @return Integer representing the updated column after the components are displayed
     */
    protected int createComponents(Component attrComp, int col, int currentRow, int gridWidth)
    {
        int gridXValue = 0;
        int gridYValue = 0;

        GridBagConstraints gbc = new GridBagConstraints();
        gridYValue = currentRow / 2;
   
        // Set positional and fill attributes
        gbc.gridx = col;
        gbc.gridy = gridYValue;
        // Components take all extra width (weight 2 against 0 for labels), so only the value
        // columns grow.
        gbc.weightx = 2.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = gridWidth;

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Insets are variable. Separator lines should not have much padding.
        if(attrComp instanceof HorizontalLine) {
            // Separator lines get 2 pixels of bottom padding instead of the usual 3.
            gbc.insets = new Insets(0, 0, 2, 5);
        } else {
            gbc.insets = new Insets(0, 0, 3, 5);
        }
        
        // Text areas should have negative resizing
        if(attrComp instanceof TextArea) {
            // A negative ipady shrinks the text area's preferred height by 80 pixels. Its rows
            // then don't dominate the form's height.
            gbc.ipady = -80;
        }
        ((GridBagLayout)getLayout()).setConstraints(attrComp, gbc);
        add(attrComp);
        // Separator lines are not added to uiAttributes. This keeps uiAttributes indexed in step
        // with the attributes array, which getComponent and addHelpListener rely on.
        if(!(attrComp instanceof HorizontalLine)) {
            uiAttributes.addElement(attrComp);
        }
        
        // Update position counter
        gridXValue = col + gridWidth;
        // Only columns 0 to 3 are used. A component starting at column 1 with width 2 ends at 3
        // and leaves the next start at 3. One starting at 0 with width 5 or 6 would give 5 or 6,
        // so the next start wraps back to 0.
        if(gridXValue > 3) {
            gridXValue = 0;
        }
        return gridXValue;
    }
    /**
     * Create a horizontal separator line
     * @return Component HorizontalLine instance
     */
    protected Component createHorizontalLine() {
        HorizontalLine hl = new HorizontalLine();
        try {
            // Bevel style 0 is set, and any failure is ignored so the line is still returned.
            hl.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        }catch(PropertyVetoException e) {
        }catch(Throwable t) {
        }
        return hl;
    }
    /**
     * Return true if a vertical space should be created now
     */
    protected boolean needSpaceNow(int currentAttribute) {
        // This is a linear scan. Duplicate indices in spaces still produce only one space.
        boolean space = false;
        // No spaces, no good
        if(spaces == null) {
            return false;
        }
        for(int j = 0; j < spaces.length; j++){
            if(currentAttribute == spaces[j]){
                space = true;
                break;
            }
        }
        return space;
    }
    /**
     * Return true if the list of separators say we need one now
     * @param currentAttribute int The current attribute number
     * @return boolean true if the current attribute # is in the list of 
     * separators.
     */
    protected boolean needSeparatorNow(int currentAttribute) {
        // Duplicate indices produce only one separator, and indices outside the attribute range
        // never match.
        boolean space = false;
        if(separators == null) {
            return false;
        }
        for(int j = 0; j < separators.length; j++){
            if(currentAttribute == separators[j]){
                space = true;
                break;
            }
        }
        return space;
    }
    /**
     * Recursively remove containers
     * @param cont Container instance to remove all components from
     */
    private static void recursiveRemoveAll(Container cont) {
        // Holding each container's lock while emptying it, children are cleared before the
        // parent's removeAll.
        synchronized(cont) {
            int c = cont.countComponents();
            for(int i = 0; i < c; i++) {
                Component comp = cont.getComponent(i);
                if(comp instanceof Container) {
                        recursiveRemoveAll((Container)comp);
                }
            }
            cont.removeAll();
        }
    }
    /**
     * The createUI() method populates the Panel with labels and components using
     * the labels, attributes, separators and spaces arrays.
     * 
     */
    protected void createUI()
    {
        int col = 0;
        int currentRow = 0;
        int returnedCol = 0;
        Component attrComp = null;
        Dimension comppGrid = null;
        int labelNum = 0;
        int gbagWeight = 2;
        ComponentDelegateFactory componentFactory = ComponentDelegateFactory.getInstance();
        
        // Assign component selectors and create UI
        try {
            // Reset the holding Vectors. These are parallel arrays.
            getterMethods = new Vector();
            setterMethods = new Vector();
            types = new Vector();
            
            int len = attributes.length;
            // Cycle through lists
            for(int i = 0; i < len; i++) {
                // Getters, setters and types are rebuilt in the same order as attributes.
                // setObject and setObjectAttributeValues look them up by the attribute index.
                // propertyDescriptors must have at least attributes.length entries.
                Method getterMethod = (Method)getGetterMethod(propertyDescriptors[i]);
                Method setterMethod = (Method)getSetterMethod(propertyDescriptors[i]);
                // A descriptor without a read method makes this throw. The outer catch then ends
                // the build before any components are removed.
                Class typeClass = getterMethod.getReturnType();
                getterMethods.addElement(getterMethod);
                setterMethods.addElement(setterMethod);
                types.addElement(typeClass);
            }

            // Remove all components from the form
            recursiveRemoveAll(this);
            
            uiAttributes = new Vector();
            uiLabels = new Vector();
            
            // One delegate per attribute
            componentSelectors = new ComponentDelegate[attributes.length];
        
            len = attributes.length;
            currentRow = 0;
            
            // Count # of attributes and instantiate appropriate GUI classes
            for(labelNum = 0; labelNum < len; labelNum++) {
                // Default grid width is 2
                gbagWeight = 2;
                
                // Create bean from the attributes array
                attrComp = null;

                ComponentContext context = null;

                // Populate the appropriate components based on the datatype
                try {
                    // If separator , add before creating next.
                    if((separators != null) && needSeparatorNow(labelNum)) {
                        attrComp = createHorizontalLine();
                        col = 0;
                        // Separators start on an odd counter. An even counter becomes odd with +1,
                        // and an odd one jumps +2 so it stays odd. For example, 4 becomes 5 and 3
                        // becomes 5; both give grid row 2.
                        if((currentRow % 2) == 0){
                            currentRow += 1;
                        }else {
                            currentRow += 2;
                        }
                        // A separator spans 6 columns, so it occupies the full width of the
                        // four-column layout starting at column 0.
                        returnedCol = createComponents(attrComp, col, currentRow, 6);
                        col = returnedCol;
                        // This moves the counter past the separator so the next attribute uses the
                        // following half-row.
                        currentRow += 1;
                   }
                
                    if((spaces != null) && needSpaceNow(labelNum)){
                        // A blank space skips three columns. From 0 it lands on 3; from 1 it would
                        // reach 4 and wrap to 0.
                        col += 3;
                        if(col > 3) {
                            col = 0;
                        }
                        currentRow += 1;
                    }

                    // Create a context object to see if a standard 
                    // ComponentDelegates is needed
                    context = new ComponentContext();
                    
                    // Set the correct mode according to the mode of the attributes form and the editable flag
                    if(_getEdits(labelNum) == true) {
                        // Context mode 2 is update, 1 is create, and 0 is view. An editable field
                        // in view mode is still handed mode 1.
                        if(getMode() == UPDATE_MODE) {
                            context.setMode(2);
                        }
                        else if(getMode() == CREATE_MODE) {
                            context.setMode(1);
                        }
                        else {
                            context.setMode(1);
                        }
                    }
                    // Otherwise use the view mode
                    else {
                        // Non-editable fields always get view mode, whatever the form's mode.
                        context.setMode(0);
                    }
                    
                    // Assign the max length
                    context.setMaxTextFieldLength(getMaxTextFieldLength());

                
                    try {
                        // Create the appropriate delegate for the attribute
                        // if possible
                        componentSelectors[labelNum] = componentFactory.getDelegate(propertyDescriptors[labelNum], context);
                    } catch(ClassCastException cee) {
                        // This is a critical configuration error that needs to be acted upon
                        cee.printStackTrace();
                        // A ClassCastException from the factory aborts the whole build. The
                        // finally block below still runs layout, coloring and repaint on the
                        // partial form.
                        return;
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }

                    // If the factory threw anything other than ClassCastException, the slot stays
                    // null. The NullPointerException here is then caught per attribute, and that
                    // attribute is skipped.
                    attrComp = componentSelectors[labelNum].getComponent();
                    
                    // Add self as a propertyChangeListener to all of the delegates
                    componentSelectors[labelNum].addObjectPropertyChangeListener(this);

                    // Deal with the case of a component that needs a big component
                    // grid size, e.g., a TextArea. In this case, we stretch the thing
                    // into the next open position
                    comppGrid = componentSelectors[labelNum].getComponentPreferredGridSize();
                    // Delegates asking for a grid width above 1, such as text areas, restart at
                    // column 0 on a fresh odd counter. They then get a width of 5, so they stretch
                    // past the label column.
                    if((comppGrid != null)&& (comppGrid.width > 1)) {
                        
                        // Reset column pointers
                        col = 0;
                        
                        // Update the current line carriage, ensure next thing is on a left edge
                        if((currentRow % 2) == 0){
                            // Don't jump a line
                            currentRow++;
                        } else {
                            // Jump a line
                            currentRow += 2;
                        }
                        
                        // Assign the GBC column width
                        gbagWeight = 5;
                    }
                    
                    // If there is a component to display
                    // Note we create a label if the component requests it via
                    // the hasOwnLabel property.
                    if(!componentSelectors[labelNum].hasOwnLabel()) {
                        // Not a group change
                        createLabels(col, currentRow, labelNum);
                        col++;
                        // The label takes column col and the component takes the next column. The
                        // value returned is the column where the next label starts, after any
                        // wrap.
                        returnedCol = createComponents(attrComp, col, currentRow, gbagWeight);
                        col = returnedCol;
                        currentRow++;
                    }
                    else {
                        // A delegate that draws its own label puts its component directly at the
                        // current column, with no separate Label.
                        returnedCol = createComponents(attrComp, col, currentRow, gbagWeight);
                        col = returnedCol;
                        currentRow++;
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                }
                
                // Set the component up for help intercepts if necessary
                initializeHelp();
            }

            // If the object is set, then call setObject to gain immediate effect.
            if(object != null){
                // This reapplies the current object so the new components show its values. Any
                // WTException is caught by the outer handler.
                setObject(object);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Invalidate the form first
            invalidate();
            // Layout and repaint run in finally, so even a partly built form is laid out.
            doLayout();
            
            // Final color processing
            colorUtility.colorContents();
            repaint();
        }
    }
    /**
     * Return the internal array of attributes that represent the form (displays or allows data entry).
     * @return attributeProperty
     */
    public String[] getAttributes() {
        return attributesProperty;
    }
    
    /**
     * Return the internal array of boolean flags for editable attributes.
     * @return edits[]
     */
    public boolean[] getEditable() {
        return edits;
    }
    
    /** 
     * Set the list of attributes that should permit user editing (actual data entry.) 
     * @param edits
     */
    public void setEditable(boolean edits[])  throws WTPropertyVetoException {
        // The array is stored as given, with no length check. A mismatch with attributes makes
        // isReadyForUI refuse a rebuild.
        this.edits = edits;
        if(isReadyForUI()) {
            createUI();
        }
    }
    
    /**
     * Returns a Boolean edits value for the edits array. 
     */
    public boolean getEdits(int n) {
        // This reads the property array set through setEdits(String[]), which may differ from the
        // internal flags that mode changes recompute.
        return editsProperty[n];
    }
    /**
     * Returns a boolean value for the edits array. 
     */
    protected boolean _getEdits(int n) {
        return edits[n];
    }
    /**
     * Updates an entry in the edits array. 
     */
    public void setEdits(int n, boolean b) throws WTPropertyVetoException{
        // n must be within both the property and internal arrays, or an
        // ArrayIndexOutOfBoundsException is thrown.
        editsProperty[n] = b;
        _setEdits(n, b);
    }
    /**
     * Updates an entry in the edits array and invokes the createUI() method to update the display. 
     */
    public void _setEdits(int n, boolean b) throws WTPropertyVetoException {
        // Each single-flag change triggers a full rebuild when ready.
        edits[n] = b;
        if(isReadyForUI()) {
            createUI();
        }
    }
    /**
     * Replaces the existing list of editable attributes with a new list. Invoke with a list of all attributes
     * when the attributes array is reassembled. 
     * 
     * @param editValues String array of "true"/"false" flags, one per entry in the attributes array
     */
    public void setEdits(String editValues[])
            throws WTPropertyVetoException {
        // Prevent senseless correlation at design time
        if(Beans.isDesignTime()) {
            if(editValues.length == 0) {
                return;
            }
        }
        
        // An equal list does nothing and fires no event.
        if(compareArrays(editValues, this.editValuesProperty)) {
            return;
        }
        
        propertyChangeSupport.firePropertyChange("edits", this.editValuesProperty, editValues);
        this.editValuesProperty = editValues;
        
        // Fill the real field
        this.editsProperty = new boolean[editValues.length];
        for(int i = 0; i < editValues.length; i++) {
            // Only the exact, case-sensitive string "true" enables editing. "TRUE", "yes" or ""
            // all count as false, and a null entry throws.
            if(editValues[i].equals(TRUE)) {
                this.editsProperty[i] = true;
            }
            else {
                this.editsProperty[i] = false;
            }
        }
        // The internal flags are replaced too, which can rebuild the form.
        _setEdits(editValues);
        
    }
    /**
     * Replaces the internal list of edit flags with a new list and rebuilds the form if it is ready.
     * 
     * @param editValues String array of "true"/"false" flags, one per entry in the attributes array
     */
    protected void _setEdits(String editValues[]) throws WTPropertyVetoException {
        
        // Equality is checked against the last string list, not against the boolean flags.
        if(compareArrays(editValues, this.editValues)) {
            return;
        }
        
        this.editValues = editValues;
        
        // Fill the real field
        edits = new boolean[editValues.length];
        for(int i = 0; i < edits.length; i++) {
            if(editValues[i].equals(TRUE)) {
                edits[i] = true;
            }
            else {
                edits[i] = false;
            }
        }
        
        if(isReadyForUI()) {
            createUI();
        }
    }
    /**
     * Returns the edit flags property as "true"/"false" strings.
     * 
     * @return String array of edit flags
     */
    public String[] getEdits() {
        String editValues[] = new String[editsProperty.length];
        for(int i = 0; i < editsProperty.length; i++) {
            if(editsProperty[i] == true) {
                editValues[i] = TRUE;
            }
            else {
                editValues[i] = FALSE;
            }
        }
        return editValues;
    }
    /**
     * Returns the internal edit flags as "true"/"false" strings.
     * 
     * @return String array of edit flags
     */
    protected String[] _getEdits() {
        // This converts the internal flags back to strings, giving one entry per flag.
        String editValues[] = new String[edits.length];
        for(int i = 0; i < edits.length; i++) {
            if(edits[i] == true) {
                editValues[i] = TRUE;
            }
            else {
                editValues[i] = FALSE;
            }
        }
        return editValues;
    }
    /**
     * Replaces the existing list of labels with a new list. Invoke with a list of all labels when
     * the labels array is reassembled. 
     * 
     * @param labels String array of labels, one per attribute
     */
    protected void _setLabels(String labels[]) throws WTPropertyVetoException {
        // An unchanged label list does not rebuild the form.
        if(compareArrays(labels, this.labels)) {
            return;
        } 
        this.labels = labels;
        if(isReadyForUI()) {
            createUI();
        }
    }
    /**
     * Replaces the existing list of labels with a new list. Invoke with a list of all labels when
     * the labels array is reassembled. 
     * 
     * @param labelsProperty String array of labels, one per attribute
     */
    public void setLabels(String labelsProperty[]) throws WTPropertyVetoException {
        // Prevent senseless correlation at design time
        if(Beans.isDesignTime()) {
            if(labelsProperty.length == 0) {
                return;
            }
        }
        
        if(compareArrays(labelsProperty, this.labelsProperty)) {
            return;
        } 
        // Explicit labels with one entry per descriptor stop setPropertyDescriptors from replacing
        // them with derived labels.
        this.labelsProperty = labelsProperty;
        _setLabels(labelsProperty);
    }
    
    /**
     * Convenience method that tests a selection of basic preconditions to 
     * assess if we can proceed to create the user interface. This is called
     * by individual set methods that if successful could trigger a call to 
     * createUI().
     */
    protected boolean isReadyForUI() {
        // First, test UI creation allowed
        if(!uiCreationAllowed) {
            return false;
        }
        
        boolean readyForUI = false;
        try {
             // Set of conditions that allow the UI to update
            
            // objectClassName must be set
            if(objectClassName == null) {
                return false;
            } else if(objectClassName.equals("")) {
                return false;
            }
            
             // Labels, attributes must be set
            if((labels == null)||(attributes == null)) {
                return false;
            } else if((labels.length == 0)||
                (attributes.length == 0)) {
                return false;
            }
            
            // Labels and attributes must be equal size
            if(labels.length != attributes.length) {
                return false;
            }
            
            // Edits must be set
            if(edits == null) {
                return false;
            }
            // Edits and attributes must be equal size
            if(edits.length != attributes.length) {
                return false;
            }
            
            // If maxLen is not set, then assign indicating that no
            // max length needs to be set.
            if(this.maxLen.length != this.attributes.length) {
                this.maxLen = new String[this.attributes.length];
                for(int i = 0; i < this.attributes.length; i++) {
                    this.maxLen[i] = "";
                }
            }

             // If we got here, we can proceed.
            readyForUI = true;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return readyForUI;
    }
    /**
     * Returns the internal labels array. 
     */
    public String[] getLabels() {
        return labelsProperty;
    }
    /**
     * Update the maximum length attribute for each display component.
     * @param newMaxLen String array of maximum lengths, one per attribute
     */
    protected void _setMaxLen(String newMaxLen[]) throws WTPropertyVetoException {
        
        // No change, then get out
        if(compareArrays(newMaxLen, maxLen)) {
            return;
        }
        // Assign the internal value
        this.maxLen = newMaxLen;
    }
    /**
     * Update the maximum length attribute for each display component.
     * @param maxLenProperty String array of maximum lengths, one per attribute
     */
    public void setMaxLen(String maxLenProperty[]) throws WTPropertyVetoException {
        
        if(compareArrays(maxLenProperty, this.maxLenProperty)) {
            return;
        }
        // The event's old value is the internal maxLen, not the previous property array.
        propertyChangeSupport.firePropertyChange("maxLen", maxLen, maxLenProperty);
        this.maxLenProperty = maxLenProperty;
        
        _setMaxLen(this.maxLenProperty);
    }
    /**
     * Return a list of maximum lengths for the attribute values. 
     * 
     * @return maxLen
     */
    public String[] getMaxLen() {
        return maxLenProperty;
    }
    /**
     * Replaces the existing list of separators with a new list whenever the attributes array is 
     * reassembled. 
     * 
     * @param separators String array of attribute indices before which a separator is placed
     */
    public void setSeparators(String separators[]) throws WTPropertyVetoException {
        this.separators = new int[separators.length];
        for(int i = 0; i < separators.length; i++){
            // Entries must be decimal integers, or NumberFormatException is thrown. "3" places a
            // separator before attribute index 3.
            this.separators[i] = Integer.parseInt(separators[i]);
        }
        if(isReadyForUI()) {
            createUI();
        }
    }
    public void setSeparators(int separators[]) throws WTPropertyVetoException {
        // Unlike the String[] version, this stores the array without rebuilding the form.
        this.separators = separators;
    }
    /**
     * Retrieve the list of attribute indices where separators will be placed.
     * 
     * @return String[]
     */
    public String[] getSeparators() {
        String separators[] = new String[this.separators.length];
        for(int i = 0; i < this.separators.length; i++) {
            separators[i] = Integer.toString(this.separators[i]);
        }
        return separators;
    }
    /**
     * Replaces the existing list of vertical spaces with a new list whenever the attributes array is 
     * reassembled. 
     * 
     * @param spaces String array of attribute indices before which a vertical space is placed
     */
    public void setSpaces(String spaces[]) throws WTPropertyVetoException {
        this.spaces = new int[spaces.length];
        for(int i = 0; i < spaces.length; i++){
            // Entries must parse as integers. "2" inserts a vertical space before attribute index
            // 2.
            this.spaces[i] = Integer.parseInt(spaces[i]);
        }
        if(isReadyForUI()) {
            createUI();
        }
    }
    public void setSpaces(int spaces[]) throws WTPropertyVetoException {
        // The array is stored as given without triggering a rebuild.
        this.spaces = spaces;
    }
    /**
     * Retrieve the list of attribute indices where vertical spaces will be placed.
     * 
     * @return String[]
     */
    public String[] getSpaces() {
        String spaces[] = new String[this.spaces.length];
        for(int i = 0; i < this.spaces.length; i++) {
            spaces[i] = Integer.toString(this.spaces[i]);
        }
        return spaces;
    }
    /**
     * Set the schema for building the dialog. 
     * For convenience of the builder, setting the schema also sets
     * objectClassName and attributes.
     * @param schema Schema to use in configuring the form
     * @exception PropertyVetoException 
     */
    public void setSchema(Schema schema) throws PropertyVetoException
    {
        // Set how we store this for later
        this.schema = schema;
         
        // Assign properties based on schema
        _setObjectClassName(schema.getObjectClassName());
        _setAttributes(schema.getAttributeNames());
    }
    /**
     * Return the schema instance, which contains both classname and attributes information
     * 
     * @return schema 
     */
    public Schema getSchema() {
        return schema;
    }
    
    // --------------------------------------------------------------------------------
    // Color/Font methods
    // --------------------------------------------------------------------------------
    /**
     * Update the foreground color and propagate downward over the hierarchy of components.
     * 
     * @param foreground new Color 
     */
    public void setForeground(Color foreground) {
        // The color is also stored in colorUtility, so getForeground reports it and later rebuilds
        // reapply it to children.
        super.setForeground(foreground);
        colorUtility.setForeground(foreground);
        colorUtility.colorContents();
    }
    
    /**
     * Return the current foreground color
     * 
     * @return Color current Color 
     */
    public Color getForeground() {
        // Values come from colorUtility rather than the AWT component state.
        return colorUtility.getForeground();
    }
    
    /**
     * Update the background color and propagate downward over the hierarchy of components.
     * 
     * @param background new Color 
     */
    public void setBackground(Color background) {
        super.setBackground(background);
        colorUtility.setBackground(background);
        colorUtility.colorContents();
    }
    
    /**
     * Return the current background color
     * 
     * @return Color current background Color
     */
    public Color getBackground() {
        return colorUtility.getBackground();
    }
    
    /**
     * Update the font and propagate downward over the hierarchy of components.
     * 
     * @param font new font 
     */
    public void setFont(Font font) {
        super.setFont(font);
        colorUtility.setFont(font);
        colorUtility.colorContents();
    }
    
    /**
     * Return the current font
     * 
     * @return Font current font
     */
    public Font getFont() {
        return colorUtility.getFont();
    }
    /**
     * Retrieve the class instance embodied by this form for dynamic dispatch
     */
    protected Class getClassContained() {
        Class classy = null;
        try {
            // An empty or unknown class name is printed and yields null.
            classy = Class.forName(_getObjectClassName());
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        return classy;
    }
    /**
     * Get the getter method (a java.lang.reflect.Method instance) from an Introspector property 
     * descriptor instance. 
     * 
     * @param descriptor the property descriptor for the attribute for which we want the getter method
     * @return Method of the getter method, or null if not known
     */
    protected Method getGetterMethod(PropertyDescriptor descriptor) {
        return descriptor.getReadMethod();
    }
    /**
     * Get the setter method (a java.lang.reflect.Method instance) from an Introspector property 
     * descriptor instance. 
     * 
     * @param descriptor the property descriptor for the attribute for which we want the setter method
     * @return Method of the setter method, or null if not known
     */
    protected Method getSetterMethod(PropertyDescriptor descriptor) {
        Method setterMethod = null;
        Class setArgType = descriptor.getPropertyType();
        String attrNoCap = descriptor.getName();
        // The first letter is uppercased to form the setter name, so "partType" becomes
        // setPartType. An empty property name would make charAt throw.
        String capLess = attrNoCap.substring(1, attrNoCap.length());
        char capChar = attrNoCap.charAt(0);
        String attr = new String(new char[]{capChar}).toUpperCase() + capLess;
        try {
            // Format of the setter is: set<AttrName>(value)
            String methName = "set" + attr;
            Class types[] = new Class[1];
            types[0] = setArgType;
            // The setter must be public and take exactly the property's type. If it is missing,
            // this returns null, and setObjectAttributeValues then cannot write that field.
            setterMethod = getClassContained().getMethod(methName, types);
        } catch(NoSuchMethodException e) {
            // No setter; return null
        }
        // Return our result, which may be null
        return setterMethod;
    }
    
    /**
     * Set a help context for all elements of this form.
     * Can be set to null, ignored in that case. The default
     * is a null value (no context).
     */
    public void setHelpContext(HelpContext helpContext) throws WTPropertyVetoException {
        this.helpContext = helpContext;
        // Help is applied to existing labels right away, and createUI reapplies it after each
        // attribute.
        initializeHelp();
    }
    
    /**
     * Return the current help context.
     */
    public HelpContext getHelpContext() {
        return helpContext;
    }

    /**
     * Configure the form's labels for help intercepts 
     * if there is a defined Help context.
     */
    public void initializeHelp() {
        
        HelpContext hc = getHelpContext();
        
        // Easy to do
        if(hc == null) {
            // Without a help context, nothing is registered.
            return;
        }
        
        Component attrComp = null;
        for(int i = 0; i < uiAttributes.size(); i++) {
            attrComp = (Component)uiAttributes.elementAt(i);
        }

        // Set help contexts on all of the labels
        for(int i = 0; i < uiLabels.size(); i++) {
            // Label i is registered under attributes[i] as its help key.
            hc.addComponentHelp((Component)uiLabels.elementAt(i), attributes[i]);
        }

    }
    
    /**
     * Add a help listener to the help context and to all components
     * on the form that support help listeners.
     * 
     * @param listener The adapter that serves up help
     */
    public void addHelpListener(PropertyChangeListener listener) {
        
        // Exit if the help context is not ready to go
        if(getHelpContext() == null) {
            return;
        }
        
        // Add a listener to the helpcontext itself
        getHelpContext().addPropertyChangeListener(listener);
        
        // Assign to everyone with help intercepts
        for(int i = 0; i < attributes.length; i++) {
            // uiAttributes must hold one component per attribute, which means the UI must be built
            // first.
            addHelpListenerToComponent((Component)uiAttributes.elementAt(i), listener);
        }
        
    }
    
    protected Method obtainComponentHelpMethod(Component attrComp) {
        Method helpMethod = null;
        String helpMethodName = "addHelpListener";
        try {
            // Find the component's addHelpListener() method.
            helpMethod = attrComp.getClass().getMethod(helpMethodName, new Class[] {PropertyChangeListener.class});
        } catch(NoSuchMethodException nsmex) {
            // Expected exception, conducted as a test to discover if the
            // component supports help intercepts or not.
        }
        
        return helpMethod;
    }
    
    /**
     * Add a help listener to a form component, if it supports one
     */
    protected void addHelpListenerToComponent(Component attrComp, PropertyChangeListener listener) {
        Method helpMethod = null;
        String helpMethodName = "addHelpListener";
        try {
            Class argTypes[] = new Class[1];
            argTypes[0] = PropertyChangeListener.class;
            helpMethod = obtainComponentHelpMethod(attrComp);
            if(helpMethod != null) {
                // This will throw invocation target exception if there is a problem.
                Object args[] = new Object[1];
                args[0] = listener;
                // Failures while adding the listener are ignored, so one component cannot stop
                // registration on the rest.
                helpMethod.invoke(attrComp, args);
            }
        } catch(IllegalAccessException e) {
        } catch(IllegalArgumentException e) {
        } catch(InvocationTargetException e) {
            // It is possible that the underlying component doesn't know what to do,
            // in this case, we won't tell anyone.
        }
    }
    
     /**
      * Set a flag allowing or not allowing UI creation. This flag is intended for
      * use with set methods that make a batch of changes, e.g.,
      * the objectClassName and the attributes. Disabling UI creation during
      * this period prevents the UI from being built more than necessary. 
      * @param uiCreationAllowed
      */
    public void setUICreationAllowed(boolean uiCreationAllowed) {
        // Callers that clear this flag must set it back, or no setter will rebuild the form.
        this.uiCreationAllowed = uiCreationAllowed;
    }

    /**
     * Return true if UI creation is allowed.
     * @return creationAllowedFlag
     */
    public boolean isUICreationAllowed() {
        return uiCreationAllowed;
    }
    
        /**
     * This method is a callback triggered by a propertyChange event on a delegate.
     * In this case, we receive the property change events from our underlying
     * delegates. Here we re-package them and fire them in turn.
     * 
     * @param event PropertyChangeEvent with info on the property change
     */
     public void propertyChange(java.beans.PropertyChangeEvent event) {
        // Delegate events are re-fired with this form as the source. They are dropped while
        // setObject is loading values.
        fireObjectPropertyChangeEvent(
            event.getPropertyName(),
            event.getOldValue(),
            event.getNewValue()
            );
     }
     
    /**
     * Fire a property change event to object property listeners.
     * Events are only passed on while listenForPropChange is set.
     * 
     * @param propertyName String used to identify the property involved in the event
     * @param oldValue property value before the event
     * @param newValue property value after the event.
     */
    protected void fireObjectPropertyChangeEvent(String propertyName,
                                                       Object oldValue,
                                                       Object newValue) {
        if(listenForPropChange) {
            Vector listeners = null;
            PropertyChangeEvent pce = null;
            synchronized(this) {
                if(objectPropertyChangeListeners == null) {
                    return;
                }
                // Listeners are copied under the lock, so they may add or remove listeners during
                // dispatch without affecting this round.
                listeners = (Vector)objectPropertyChangeListeners.clone();
            }
            pce = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            // Loop and fire the event to listeners
            for(int i = 0; i < listeners.size(); i++) {
                PropertyChangeListener c = (PropertyChangeListener)listeners.elementAt(i);
                // A listener that throws stops delivery to the listeners after it.
                c.propertyChange(pce);
            }
        }
    }
    
    /**
     * Utility method to compare two Object arrays element by element.
     */
    protected boolean compareArrays(Object[] array1, Object array2[]) {
        // Arrays of different length differ. Equal-length arrays are compared with equals, element
        // by element, and a null element in array1 throws.
        if(array1.length != array2.length) {
            return false;
        }
        for(int i = 0; i < array1.length; i++) {
            if(!array1[i].equals(array2[i])) {
                return false;
            }
        }
        return true;
    }
    // Regular main method
    /**
    * Standard application main method.
    */
    public static void main (String args[])
    {
        Frame f = new Frame( "AttributesPanel test" );
        final AttributesForm form = new AttributesForm();
        
        if(args.length > 0) {
            if(args[0].equals("verbose")) {
                VERBOSE = true;
            }
        }
        
        // Resize MainWindow
        f.setSize(700, 600);
        f.setLayout(new BorderLayout());
        f.addWindowListener(new WindowAdapter () {
            public void windowClosing(WindowEvent e) {
                // Quit application
                f.dispose();
                System.exit (0);
            } 
        });
        
        // Fill in class name and attributes programmatically.
        try {
            // This demo sets the class first and the attributes second. The setAttributes call
            // then builds descriptors from the already loaded ClassInfo.
            form.setObjectClassName("wt.part.WTPart");
            
            String b[] = new String[5] ;
        
            b[0] = new String("number");
            b[1] = new String("name");
            b[2] = new String("view");
            b[3] = new String("partType");
            b[4] = new String("teamTemplateId");
            
            
            form.setAttributes(b);
            
            String c[] = new String[5];
            
            c[0] = "true";
            c[1] = "true";
            c[2] = "true";
            c[3] = "true";
            c[4] = "true";
    
            // This supplies one "true" per attribute, so all five fields are editable when the
            // mode allows it.
            form.setEdits(c);
        
        }catch(WTPropertyVetoException wpve) {
            wpve.printStackTrace();
        }
        
        f.add( "Center", form );
        
        // Now put a real object into the form
        WTPart part = null;
        try {
            part = WTPart.newWTPart("airplane", "747");
            part.setPartType(PartType.toPartType("separable"));
            // Now assign a view for the part
            ViewHelper.assignToView(part, ViewHelper.service.getView("Engineering"));
            // The form has been added to the frame at this point. setObject needs a parent to
            // validate.
            form.setObject(part);
        } catch(WTException wte) {
            wte.printStackTrace();
        }

        // Show frame
        f.pack();
        f.show();

    }
    // Trace back
    protected void TRACE(String message)
    {
        System.out.println("ATTRIBUTESFORM " + message);
    }
}
