package wt.clients.replication.unit;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import symantec.itools.awt.WrappingLabel;
import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.util.EnumeratedChoice;
import wt.clients.util.FontUtility;
import wt.fc.EnumeratedType;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.util.WTContext;
import wt.util.WTPropertyVetoException;

public class PartAttributesPanel extends Panel
{

	private String[] attributes	= new String[0];
	private String[] labels		= new String[0];
	private String[] maxLen		= new String[0];
	private boolean[] edits		= new boolean[0];
	private int[] separators	= new int[0];
	private int[] spaces		= new int[0];
	private Color foregound;
	private Color background;

	private Object object = null;

	private String objectClassName = "";

	protected java.util.Vector getterMethods = new java.util.Vector();
	protected java.util.Vector setterMethods = new java.util.Vector();
	protected java.util.Vector types = new java.util.Vector();
	protected java.util.Vector uiLabels = new java.util.Vector();
	protected java.util.Vector uiAttributes = new java.util.Vector();

	protected HelpSystem helpSystem = null;

	protected HelpContext helpContext = null;

	protected int MAX_TEXT_FIELD_LENGTH = 80;

	protected int TEXT_AREA_ROWS = 2;

	public static final String TRUE = "true";
	public static final String FALSE = "false";

	/**
	 * The crossLocaleFont is used for all the font calls on the labels and
	 * attribute components, for cross-locale support.
	 */
	private Font crossLocaleFont = null; // font for cross locale support

	public PartAttributesPanel() {
		setLayout( new GridBagLayout() );
	}

	//  OBJECT SPECIFIC METHODS
	// -----------------------------------------------------------------
	/**
	 * Returns the current object that is being represented by the
	 * PartAttributesPanel.
	 * @returns Object
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * Sets the current object that is being represented by the
	 * PartAttributesPanel.
	 * @param The object to represent.
	 */
	public void setObject(Object object) {
		this.object = object;
		int size = attributes.length;
		Object value = null;
		for(int i=0; i<size; i++) {

			/* Get the value of the attribute.
			*/
			String valueStr = null;
			Boolean valueBoolean = null;
			// Index i relies on getterMethods being built in attribute order by createUI();
			// calling this before the UI exists fails on an empty vector.
			value = getAttrValue(object, (Method)getterMethods.elementAt(i));

			/* Checkbox (boolean) values much be treated differently than
			others.
			*/
			if (value instanceof String) {
				valueStr = (String)value;
			}
			else if (value instanceof EnumeratedType) {
				valueStr  = ((EnumeratedType)value).getDisplay();
			}
			else if (value instanceof Boolean) {
				valueBoolean = (Boolean)value;
			}

			/* Set the component's current value.  Different behavior for
			TextField, TextArea, WrappingLabel, Checkbox and EnumeratedChoice.
			*/
			Object attribute = uiAttributes.elementAt(i);
			// The checks for TextField and TextArea are plain if statements, so only the
			// WrappingLabel, Checkbox and EnumeratedChoice branches exclude each other.
			if(attribute instanceof TextField) {
				TextField text = (TextField)attribute;
				text.setText(valueStr);
				text.setFont(crossLocaleFont);
			}
			if(attribute instanceof TextArea) {
				TextArea text = (TextArea)attribute;
				text.setText(valueStr);
				text.setFont(crossLocaleFont);
			}
			if(attribute instanceof  WrappingLabel) {
				WrappingLabel label = (WrappingLabel)attribute;
				try {
					label.setText(valueStr);
				}
				catch (PropertyVetoException e) { 	}
				label.setFont(crossLocaleFont);
			}
			else if(attribute instanceof  Checkbox) {
				Checkbox black = (Checkbox)attribute;
				black.setFont(crossLocaleFont);
				// getAttrValue() turns a null or failed read into the empty string, which is not a
				// Boolean, so such attributes show as unchecked.
				if (valueBoolean == null) {
					black.setState(false);
				}
				else {
					black.setState(valueBoolean.booleanValue());
				}
			}
			else if((attribute instanceof EnumeratedChoice)) {
				EnumeratedChoice choice = (EnumeratedChoice)attribute;
				if (value instanceof String) {
					choice.select((String)valueStr);
				}
				else if (value instanceof EnumeratedType) {
					choice.setSelectedEnumeratedType((EnumeratedType)value);
				}
			}
		}
	}

	/**
	 * Returns the current state of the object that is being
	 * represented by the PartAttributesPanel.  This method should be called to
	 * update the state of the object represented by the PartAttributeesPanel
	 * with
	 * any new attribute values.
	 * @returns Object
	 */
	public Object setObjectAttributeValues() throws WTPropertyVetoException {

		// For each component that is editable, set the
		// designated attribute in Object
		int size = attributes.length;
		for(int i=0; i<size; i++) {
			if(edits[i]) {
				Method method = (Method)setterMethods.elementAt(i);
				Object newValue = null;
				Object attribute = uiAttributes.elementAt(i);
				if (attribute instanceof Checkbox) {
					Checkbox black = (Checkbox)attribute;
					newValue = new Boolean(black.getState());
				}
				else if (attribute instanceof WrappingLabel) {
					newValue = ((WrappingLabel)attribute).getText();
				}
				else if (attribute instanceof TextField) {
					newValue = ((TextField)attribute).getText();
				}
				else if (attribute instanceof TextArea) {
					newValue = ((TextArea)attribute).getText();
				}
				else if (attribute instanceof EnumeratedChoice) {
					EnumeratedChoice choice = (EnumeratedChoice)attribute;
					newValue = choice.getSelectedEnumeratedType();
				}

				try {
					// Text components hold strings, so numeric attributes are parsed to the
					// setter's parameter type here. Boolean and enumerated values are not strings
					// and fall through unchanged.
					if(((Class)types.elementAt(i)).getName().equals("java.lang.Float")) {
						newValue = new Float((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("java.lang.Double")) {
						newValue = new Double((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("java.lang.Integer")) {
						newValue = new Integer((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("java.lang.Short")) {
						newValue = new Short((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("java.lang.Long")) {
						newValue = new Long((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("float")) {
						newValue = new Float((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("double")) {
						newValue = new Double((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("int")) {
						newValue = new Integer((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("short")) {
						newValue = new Short((String)newValue);
					} else if(((Class)types.elementAt(i)).getName().equals("long")) {
						newValue = new Long((String)newValue);
					}
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
					//Rethrow exception
					PropertyChangeEvent evt = new
						PropertyChangeEvent(this,
						attributes[i],
						getAttrValue(object, (Method)getterMethods.elementAt(i)),
						newValue);
					throw new WTPropertyVetoException(nfe.getLocalizedMessage(), evt);
				}

				setAttrValue(object, method, newValue);
			}
		}
		return object;
	}

	/**
	 * Returns an EnumeratedType or Boolean as is, the empty string for null or any reflection failure, and
	 * the toString() form of anything else.
	 */
	protected Object getAttrValue(Object object, Method getter) {
		try {
			Object obj = getter.invoke(object, null);

			/* If the object returned is an enumerated type or a Boolean,
			just return the object itself.  Otherwise, convert the object
			to a string and return that.
			*/
			if(obj instanceof EnumeratedType || obj instanceof Boolean) {
				return obj;
			}

			if(obj == null) {
				return "";
			}

			return obj.toString();

		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Only a PropertyVetoException thrown by the setter reaches the caller, as a
	 * WTPropertyVetoException. Other failures are printed and the attribute is left unchanged.
	 */
	protected void setAttrValue(Object object, Method setter, Object newValue)
		throws WTPropertyVetoException {
		try {
			Object[] parms = new Object[1];
			parms[0] = newValue;
			setter.invoke(object, parms);
		} catch(InvocationTargetException e) {
			e.printStackTrace();
			Throwable t = e.getTargetException();
			if(t instanceof PropertyVetoException) {
				PropertyVetoException pve = (PropertyVetoException)t;
				WTPropertyVetoException wtpve =
					new WTPropertyVetoException(pve.getLocalizedMessage(),
					pve.getPropertyChangeEvent());
				throw wtpve;
			}
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the object class name whose attributes are to
	 * be represented by this object.
	 * @returns String The object's class name.
	 */
	public String getObjectClassName() {
		return objectClassName;
	}

	/**
	 * Sets the object class name whose attributes are to be represented
	 * by the PartAttributesPanel.  The UI is created once the
	 * edits, labels, and attributes properties are set as well.
	 * @param clname The class name of the object to be represented, such as
	 * "wt.part.WTPart".
	 */
	public void setObjectClassName(String clname)
		throws  WTPropertyVetoException {
		this.objectClassName = clname;
		if(isReadyForUI()) {
			createUI();
		}
	}

	/**
	 * Sets the attribute names for the attributes to display in the panel.
	 * @param value The attribute names in an array.
	 */
	public void setAttributes(String[] value)
		throws  WTPropertyVetoException {
		this.attributes = value;
		if(isReadyForUI()) {
			createUI();
		}
	}

	protected void createLabels(int x, int y, int i) {
		int size = labels.length;

		/*
		* Add the label to the list.
		*/
		WrappingLabel label = new WrappingLabel(labels[i], WrappingLabel.ALIGN_RIGHT);
		// The font is computed again for each label, and setObject() reuses the last value for the
		// components, so it stays null until a label has been created.
		crossLocaleFont = FontUtility.getCrossLocaleFont(new Font("Dialog", Font.PLAIN, 11), WTContext.getContext(this).getLocale()); // used for cross locale support
		label.setFont(crossLocaleFont);

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = x;
		// Layout rows advance by two per attribute pair, so y is halved here; y values 4 and 5
		// both land in grid row 2, which puts two attributes side by side on one row.
		constraints.gridy = y / 2;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 3, 5);
		((GridBagLayout)getLayout()).setConstraints(label, constraints);
		add(label);

		uiLabels.addElement(label);
	}

	protected int createComponents(Component component, int x, int y, int gridwidth) {

		/*
		* Add the component to the list
		*/
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		// Same halving as in createLabels(): a label and its component built with equal y share
		// one grid row.
		constraints.gridy = y / 2;
		constraints.weightx = 2;
		constraints.weighty = 1;
		constraints.gridwidth = gridwidth;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		if(component instanceof symantec.itools.awt.shape.HorizontalLine) {
			constraints.insets = new Insets(0, 0, 2, 5);
		} else {
			constraints.insets = new Insets(0, 0, 3, 5);
		}

		if(component instanceof TextArea) {
			// A negative ipady shrinks the text area's preferred height so the rows set by
			// TEXT_AREA_ROWS do not make the grid row tall.
			constraints.ipady = -80;
		}

		((GridBagLayout)getLayout()).setConstraints(component, constraints);
		add(component);

		if(!(component instanceof symantec.itools.awt.shape.HorizontalLine)) {
			uiAttributes.addElement(component);
		}

		// Columns 0 to 3 hold two label/component pairs per row; past column 3 the next pair wraps
		// to column 0.
		x += gridwidth;
		if(x > 3) {
			x = 0;
		}

		return x;
	}

	protected Component createEnumeratedChoice(int i) throws PropertyVetoException {
		Component com;
		if (edits[i]) {
			EnumeratedChoice ch = new EnumeratedChoice();
			ch.setEnumeratedTypeClass((Class)types.elementAt(i));
			com = ch;
		} else {
			com = new WrappingLabel();
		}
		return com;
	}

	protected Component createTextField(int i) {
		Object tempString = null;
		Component com;

		/* Non-editable attributes displayed with a WrappingLabel.
		*/
		if(!edits[i]) {
			com = new WrappingLabel();
		}

		/* Editable attributes displayed in a TextField.
		*/
		else {
			com = new TextField();
			((TextField)com).setEditable(edits[i]);
			com.setBackground(new Color(0xFF, 0xFF, 0xFF));
		}
		return com;
	}

	protected Component createTextArea(int i) {
		TextArea com;

		com = new TextArea("", 2, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
		com.setEditable(edits[i]);

		if(maxLen != null && !(maxLen[i].equals(""))) {
		}
		com.setRows(TEXT_AREA_ROWS);
		if (edits[i]) {
			com.setBackground(new Color(0xFF,0xFF,0xFF));
		} else {
			com.setBackground(Color.lightGray);
		}
		return com;
	}

	protected Component createHorizontalLine() {
		HorizontalLine com;

		com = new HorizontalLine();
		try {
			com.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
		} catch(PropertyVetoException pve) {
		} catch(Throwable t) {
		}
		return com;
	}

	protected Component createCheckbox(int i) {
		Component com;

		com = new Checkbox();
		com.setEnabled(edits[i]);
		return com;
	}


	protected boolean isLargeString(int i) {
		int value =0;
		// An empty entry means no limit, so the attribute never gets a text area. A non-numeric
		// entry throws NumberFormatException, which createUI() catches, abandoning the rest of the
		// build.
		if(maxLen != null && !(maxLen[i].equals(""))) {
			value = new Integer(maxLen[i]).intValue();
		} else {
			return false;
		}

		// Return true if the object is a string and has a large max length
		if(((Class)types.elementAt(i)).getName().equals("java.lang.String") &&
			value > MAX_TEXT_FIELD_LENGTH) {
			return true;
		} else {
			return false;
		}

	}

	protected boolean needSpaceNow(int i) {
		if(spaces != null) {
			for(int x=0; x<spaces.length; x++) {
				if(i == spaces[x]) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean needSeparatorNow(int i) {
		if(separators != null) {
			for(int x=0; x<separators.length; x++) {
				if(i == separators[x]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	* Creates the user interface for this bean.
	*/
	protected void createUI() {
		try {

			//Before constructing or refreshing UI, these must be
			//defined here, before setObject().
			getterMethods = new java.util.Vector();
			setterMethods = new java.util.Vector();
			types = new java.util.Vector();

			//Construct getters and setters
			int size = attributes.length;
			for(int i=0; i<size; i++) {
				Method getter = getGetterMethod(attributes[i]);
				Class returnType = getter.getReturnType();
				Method setter = getSetterMethod(attributes[i], returnType);
				getterMethods.addElement(getter);
				setterMethods.addElement(setter);
				types.addElement(returnType);
			}

			// Declare local variables
			Component com = null;	// Generic UI Component
			removeAll(); // remove graphical components

			//Ready to setup the UI
			uiAttributes = new java.util.Vector();
			uiLabels = new java.util.Vector();
			int x = 0;
			int y = 0;  // Keep track of location, to use for setLayout

			size = attributes.length;
			for(int i=0; i<size; i++) {
				int spannedCells = 2;
				Object tempString = null;

				try {

					/* Should a separator line be added to the panel before
					this attribute panel is added?
					*/
					if(separators != null && needSeparatorNow(i)) {
						com = createHorizontalLine();
						x = 0;
						// A separator must start on a fresh grid row. From an even y (left half of
						// a row) one step reaches the next row's odd slot; from an odd y two steps
						// are needed, for example y 3 becomes 5, which is grid row 2.
						if(y%2 == 0) {
							y = y + 1;
						} else {
							y = y + 2;
						}
						// A gridwidth of 6 spans the full row, and the line is not added to
						// uiAttributes, so attribute indexes stay aligned with components.
						x = createComponents(com, x, y, 6);
						y = y + 1;
					}

					/* Sets a grid cell x position greater than 1.  This is used
					to reserve space to the right of a component and make some
					effort to line up components in columns.
					*/
					int newX = 2;
					if(spaces != null && needSpaceNow(i)) {
						// A space skips three columns, so an attribute on the left half moves to
						// the right half; x past 3 wraps to the start of the next row.
						x = x + 3;
						if(x > 3) {
							x = 0;
						}
						y = y + 1;
					}

					/* int Attribute ==> TextField
					*/
					if(((Class)types.elementAt(i)).getName().equals("int")) {
						com = createTextField(i);
					}
					/* double Attribute ==> TextField
					*/
					else if(((Class)types.elementAt(i)).getName().equals("double")) {
						com = createTextField(i);
					}
					/* float Attribute ==> TextField
					*/
					else if(((Class)types.elementAt(i)).getName().equals("float")) {
						com = createTextField(i);
					}
					/* Boolean Attribute ==> CheckBox
					*/
					else if(((Class)types.elementAt(i)).getName().equals("java.lang.Boolean")||
						((Class)types.elementAt(i)).getName().equals("boolean")) {
						com = createCheckbox(i);
					}
					/* EnumeratedType Attribute ==> EnumeratedChoice
					*/
					else if (((Class)types.elementAt(i)).getSuperclass() != null &&
						((Class)types.elementAt(i)).getSuperclass().getName().equals("wt.fc.EnumeratedType")) {
						com = createEnumeratedChoice(i);
					}
					/* Large String Attribute ==> TextArea
					*/
					else if(isLargeString(i)) {
						// A large string gets its own row like a separator, and newX = 5 lets the
						// text area span the rest of that row next to its label.
						x = 0;  // reset x position
						if(y%2 == 0) {
							y = y + 1;
						} else {
							y = y + 2;
						}
						newX = 5;
						com = createTextArea(i);
					}
					/* String (or whatever) Attribute ==> TextField
					*/
					else {
						com = createTextField(i);
					}

					createLabels(x, y, i);
					x = x +1;
					x = createComponents(com, x, y, newX);
					y = y + 1;

				} catch(PropertyVetoException pve) {
					pve.printStackTrace();
				}
			}
			initializeHelp();

		} catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs even after a failed build, so a partially built panel is still laid out and
			// shown.
			this.invalidate();
			this.doLayout();
			this.repaint();
		}
	}

	public String[] getAttributes() {
		return attributes;
	}

	/**
	 * Gets the ability for user input for each attribute in the panel.
	 * @returns boolean True if the panel has ability to accept user input.
	 */
	public boolean[] getEditable() {
		return edits;
	}

	/**
	 * Sets the ability for user input for each attribute in the panel.
	 * The panel creates its UI only when there is one value for each
	 * attribute and label, and the object class name is set.
	 * @param value The editability of each attribute
	 */
	public void setEditable(boolean[] value)
		throws  WTPropertyVetoException {
		this.edits = value;
		if(isReadyForUI()) {
			createUI();
		}
	}
/** Gets the ability for user input for an attribute with
 * position index in the panel.
 * @return boolean True if the panel has ability to accept user input.
 **/
public boolean getEdits(  int index) {
	return edits[index];
}

/** Sets the ability for user input for an attribute with
 * position index in the panel.
 * @param boolean True if the panel has ability to accept user input.
 **/
public void setEdits(  int index, boolean value)
	throws  WTPropertyVetoException {
	edits[index]=value;
	if(isReadyForUI()) {
		createUI();
	}
}

/**
 * Any entry other than the exact string "true" counts as not editable.
 */
public void setEdits(String[]  value)
	throws  WTPropertyVetoException {
	edits= new boolean[ value.length];
	for(int i = 0; i < edits.length; i ++){
		if(value[i].equals(TRUE)){
			edits[i] = true ;
		}else{
			edits[i] = false ;
		}
		}
		if(isReadyForUI()) {
			createUI();
		}
	}
public String[] getEdits(){
	String[] toReturn = new String[edits.length];
	for(int i = 0; i < edits.length; i ++){
		if(edits[i]){
			toReturn[i] = TRUE;
		}else{
			toReturn[i] = FALSE;
		}
	}
	return toReturn;
}

/**
 * Sets the labels for the attributes in the panel.
 * @param value The label of each attribute
 */
public void setLabels(String[] value)
	throws  WTPropertyVetoException {
	this.labels = value;
	if(isReadyForUI()) {
		createUI();
	}
}

/**
 * The UI is built only once class name, labels, attributes and edits are all set and the same
 * length, so the setters can be called in any order. A maxLen of the wrong length is replaced with
 * empty entries, which mean "not a large string".
 */
protected boolean isReadyForUI() {
	boolean result = false;
	try {
		if(objectClassName == null) {
			return false;
		} else if(objectClassName.equals("")) {
			return false;
		} else if(labels == null || attributes == null) {
			return false;
		} else if(labels.length == 0 || attributes.length == 0) {
			return false;
		} else if(labels.length != attributes.length) {
			return false;
		} else if(edits == null) {
			return false;
		} else if(edits.length != attributes.length) {
			return false;
		} else {
			if(maxLen.length != attributes.length) {
				maxLen = new String[attributes.length];
				for(int i=0; i<attributes.length; i++) {
					maxLen[i] = "";
				}
			}
			return true;
		}
	} catch(Exception e) {
		e.printStackTrace();
	}
	return result;
}

public String[] getLabels(){
	return (labels);
}

/**
* Sets the max length of characters for each text widget.
* @param value The max length of each attribute
*/
public void setMaxLen(String[] value)
	throws  WTPropertyVetoException {
	// Does not rebuild the UI; isReadyForUI() may later replace this array if its length does not
	// match the attributes.
	this.maxLen = value;
}

public String[] getMaxLen(){
	return (maxLen);
}

// Array of indexes that represent separators (in gui lines)
public void setSeparators(String[] value)
	throws WTPropertyVetoException {
	separators = new int[value.length];
	for(int i=0; i<value.length; i++) {
		separators[i] = Integer.parseInt(value[i]);
	}
	if(isReadyForUI()) {
		createUI();
	}
}
//Array of indexes that represent separators (in gui lines)
public void setSeparators(int[] value)
	throws WTPropertyVetoException {
	// Unlike the String[] overload, this does not rebuild the UI, so the new value takes effect at
	// the next createUI().
	this.separators = value;
}

public String[] getSeparators() {
	String[] result = new String[separators.length];
	for(int i = 0; i < separators.length; i ++) {
		result[i] = Integer.toString(separators[i]);
	}
	return (result);
}

// Array of indexes that represent spacers (in gui lines)
public void setSpaces(String[] value)
	throws WTPropertyVetoException {
	spaces = new int[value.length];
	for(int i=0; i<value.length; i++) {
		spaces[i] = Integer.parseInt(value[i]);
	}
	if(isReadyForUI()) {
		createUI();
	}
}
public void setSpaces(int[] value)
	throws WTPropertyVetoException {
	// No UI rebuild here either, unlike setSpaces(String[]).
	this.spaces = value;
}

public String[] getSpaces(){
	String[] toReturn = new String[spaces.length];
	for(int i = 0; i < spaces.length; i ++){
		toReturn[i] = Integer.toString(spaces[i]);
	}
	return toReturn;
}


public void setForeground(Color value){
	super.setForeground(value);
}
public Color getForeground(){
	return (super.getForeground());
}

public void setBackground (Color value){
	super.setBackground (value);
}
public Color getBackground (){
	return (super.getBackground ());
}
public void setFont(Font value){
	super.setFont(value);
}
public Font getFont(){
	return (super.getFont());
}

// Reflection Helpers

protected Class getClassContained() {
	Class cl = null;
	try {
		cl = Class.forName(getObjectClassName());
	} catch(ClassNotFoundException e) {
		e.printStackTrace();
	}
	return cl;
}

/**
 * A getter named "get" plus the attribute is tried first, then "is". A null result makes
 * createUI() fail on getReturnType().
 */
protected Method getGetterMethod(String attr) {
	Method m = null;
	try {
		m = getClassContained().getMethod( "get"+attr, null );
	} catch(NoSuchMethodException e) {
		try {
			m = getClassContained().getMethod( "is"+attr, null );
		} catch(NoSuchMethodException nf) {
			e.printStackTrace();
			nf.printStackTrace();
		}
	}
	return m;
}

/**
 * The setter must take exactly the getter's return type. A setter that does not exist yields null,
 * which leaves that attribute read-only only if edits marks it so.
 */
protected Method getSetterMethod(String attr, Class cl) {
	Method m = null;
	Class[] param = new Class[1];
	param[0] = cl;
	try {
		m = getClassContained().getMethod( "set"+attr, param );
	} catch(NoSuchMethodException e) {
	}
	return m;
}

public void setHelpContext(HelpContext newContext)
	throws WTPropertyVetoException {
	helpContext = newContext;
	initializeHelp();
}

public HelpContext getHelpContext() {
	return helpContext;
}

public void initializeHelp() {
	HelpContext hc = getHelpContext();
	if(hc == null) {
		return;
	} else {
		// Components not yet built are skipped; createUI() calls this again once they exist.
		for(int i=0; i<attributes.length && i<uiAttributes.size(); i++) {
			hc.addComponentHelp( (Component)uiAttributes.elementAt(i), attributes[i]);
		}
	}
}

public void addHelpListener(PropertyChangeListener listener) {
	if(getHelpContext() == null) {
		return;
	}
	getHelpContext().addPropertyChangeListener(listener);
}


// MAIN
// -----------------------------------------------------------------
// PURPOSE:  Test Bed.
// INPUT:    String array of command line arguments.
// OUTPUT:   Test window showing the panel.
public static void main(String[] args){

	Frame frame = new Frame("AttributesPanel test");
	PartAttributesPanel attPanel = new PartAttributesPanel();

	frame.setSize(700, 600);
	frame.setLayout(new BorderLayout());

	try {
		attPanel.setObjectClassName("wt.clients.replication.unit.PartItem");
		String[] attr = new String[4];
		attr[0] = new String("Number");
		attr[1] = new String("Name");
		attr[2] = new String("Source");
		attr[3] = new String("Type");
		attPanel.setAttributes(attr);


		String[] edit = new String[4];
		edit[0] = new String("true");
		edit[1] = new String("true");
		edit[2] = new String("true");
		edit[3] = new String("true");
		attPanel.setEdits(edit);


		String[] label = new String[4];
		label[0] = new String("Number:");
		label[1] = new String("Name:");
		label[2] = new String("Source:");
		label[3] = new String("Type:");
		attPanel.setLabels(label);

	} catch(WTPropertyVetoException pve) {
		pve.printStackTrace();
	}

	frame.add("Center", attPanel);
	frame.pack();
	frame.show();
}

}
