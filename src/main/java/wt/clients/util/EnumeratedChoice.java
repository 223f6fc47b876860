/*
 * AWT drop-down that fills itself from an EnumeratedType subclass. Once a class is set, redrawList
 * calls the class's static get<SimpleName>Set method by reflection and adds one row per value's
 * display text, optionally after a blank row and an all row. The class setter and the three flag
 * setters each rebuild the list, and a rebuild does nothing until a class is set, so flags may be
 * set before or after the class. displayedValues maps each shown text back to its constant for
 * getSelectedEnumeratedType, and static helpers fetch labels for the WTContext locale.
 */
package wt.clients.util;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.fc.EnumeratedType;
import wt.util.WTContext;
import wt.util.WTMessage;

public class EnumeratedChoice extends Choice {

	/**
	 * Keeps only EnumeratedType or its subclasses; on a veto the current class and rows stay
	 * unchanged. A null argument fails inside isAssignableFrom with NullPointerException rather
	 * than a veto.
	 */
	public void setEnumeratedTypeClass(Class ec)
		throws PropertyVetoException {

		if(EnumeratedType.class.isAssignableFrom(ec))
			enumeratedTypeClass = ec;
		else
			throw new PropertyVetoException("Class is not a wt.fc.EnumeratedType",
											new PropertyChangeEvent(this,
																	"EnumerationTypeClassName",
																	ec,
																	getEnumeratedTypeClass()));
		redrawList();
	}

	public Class getEnumeratedTypeClass() {
		return enumeratedTypeClass;
	}

	public void setEnumeratedTypeClassName(String name)
		throws PropertyVetoException {

		// An empty name keeps the current class; a null name throws NullPointerException here.
		if(name.equals(""))
			return;

		try {
			setEnumeratedTypeClass(Class.forName(name));
		} catch(ClassNotFoundException e) {
			// A lookup failure becomes a veto, so callers handle one exception type; the event
			// carries the requested name and the current name.
			throw new PropertyVetoException(e.getLocalizedMessage(),
											new PropertyChangeEvent(this,
																	"EnumerationClassName",
																	name,
																	getEnumeratedTypeClassName()));
		}
	}

	public String getEnumeratedTypeClassName() {
		// Returns "" rather than null when no class is set, which setEnumeratedTypeClassName
		// treats as no change.
		if(getEnumeratedTypeClass()==null)
			return "";
		return enumeratedTypeClass.getName();
	}


	public boolean isAllChoiceAllowed() {
		return allChoiceAllowed;
	}

	public void setAllChoiceAllowed(boolean b) {
		allChoiceAllowed = b;
		redrawList();
	}

	public void setDisplayNonSelectable(boolean b) {
		displayNonSelectable =b;
		redrawList();
	}

	public boolean isDisplayNonSelectable() {
		return displayNonSelectable;
	}


	/**
	 * Rebuilds from scratch. With both flags on, the rows are the blank entry at 0 (key "1") and
	 * the all entry at 1 (key "0"), and values start at row 2. With one flag on, values start at
	 * row 1.
	 */
	protected void redrawList() {
		EnumeratedType defaultSet = null;

		if(getEnumeratedTypeClass()==null)
			return;

		try {
			this.removeAll();
			displayedValues.clear();
			
			if(isBlankChoiceAllowed())
				insert(getLocalizedValue("1"), 0);

			if(isAllChoiceAllowed()) {
				if(isBlankChoiceAllowed())
					insert(getLocalizedValue("0"), 1);
				else
					insert(getLocalizedValue("0"), 0);
			}

			String ecName = getSimpleName(getEnumeratedTypeClass());
			Object[] o = null;

			// For wt.part.Source the simple name is Source, so getSourceSet is called as a static
			// method with no arguments. A null simple name gives getnullSet, and the resulting
			// NoSuchMethodException is printed below.
			final Method setMethod = enumeratedTypeClass .getMethod("get" + ecName + "Set", (Class[])null);
			valueSet = (EnumeratedType[])(EnumeratedType[])setMethod.invoke(null, (Object[])null);

			for(int i=0; i<valueSet.length; i++) {
				// If several values are both default and selectable, the last one in the array
				// wins.
				if(valueSet[i].isDefaultValue() && valueSet[i].isSelectable())
					defaultSet = valueSet[i];

				// Only values that get a row go into displayedValues, so a hidden value can never
				// come back from getSelectedEnumeratedType.
				if(isDisplayNonSelectable()) {
					this.addItem(valueSet[i].getDisplay());
					displayedValues.put(valueSet[i].getDisplay(), valueSet[i]);
				} else {
					if(valueSet[i].isSelectable()) {
						this.addItem(valueSet[i].getDisplay());
						displayedValues.put(valueSet[i].getDisplay(), valueSet[i]);
					}
				}
			}

			// The default is preselected only when there is no blank row.
			if(!isBlankChoiceAllowed() && defaultSet!=null)
				setSelectedEnumeratedType(defaultSet);

		} catch(InvocationTargetException e) {
			// Reflection failures are only printed; the rows added before the failure remain.
			e.printStackTrace();
		} catch(NoSuchMethodException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		}
	}


	public boolean isBlankChoiceAllowed() {
		return blankChoiceAllowed;
	}

	public void setBlankChoiceAllowed(boolean b) {
		blankChoiceAllowed = b;
		redrawList();
	}

	/**
	 * Returns the text after the last dot, or null when there is no dot after index 0.
	 */
	protected String getSimpleName(Class c) {
		char[] cl= c.getName().toCharArray();
		String simpleName = null;

		for(int i=cl.length-1; i>0; i--) {
			if (cl[i]=='.') {
				simpleName =c.getName().substring(i+1);
				break;
			}
		}

		return simpleName;
	}

	/**
	 * Null selects the blank row if one exists and otherwise leaves the selection alone. A
	 * non-null value is selected by its display text, so it must have a row.
	 */
	public void setSelectedEnumeratedType(EnumeratedType et) {
			if(et == null)
				{
				if(this.isBlankChoiceAllowed())
						this.select(0);
				}
			else  {
					this.select(et.getDisplay());
				  }
	}

	public EnumeratedType getSelectedEnumeratedType() {
		int index = this.getSelectedIndex();
		String selected = this.getSelectedItem();
		EnumeratedType et = null;
		if(selected == null)
			return null;
	
		// The blank and all rows both give null, so callers cannot tell them apart. Example: with
		// both flags on, row 2 gives the first shown value.
		if(isAllChoiceAllowed() && isBlankChoiceAllowed()) {
			switch(index) {
				case 0:
				case 1:
					et = null;
					break;
				default:
					et = (EnumeratedType)displayedValues.get(selected);
					break;
			}
		} else if(!isAllChoiceAllowed() && !isBlankChoiceAllowed()) {
			// With no fixed rows every row is a value, so lookup by text is enough.
			et = (EnumeratedType)displayedValues.get(selected);
		} else {
			// Exactly one fixed row exists here, and only index 0 maps to null.
			switch(index) {
				case 0:
					et = null;
					break;
				default:
					et = (EnumeratedType)displayedValues.get(selected);
					break;
			}
		}

		return et;
	}

	// I18N methods

	protected static void initResources() {
		// Loads the bundle lazily for the context locale. On failure the error is printed and
		// resource stays null, so a later call tries again.
		try {
			if(resource == null)
				resource = ResourceBundle.getBundle(RESOURCE, getContext().getLocale());
		} catch (MissingResourceException e) {
			e.printStackTrace();
		}
	}

	public static WTContext getContext() {
		return WTContext.getContext();
	}

	public static String getLocalizedMessage(String key, Object[] params) {
		return WTMessage.getLocalizedMessage(RESOURCE,
											 key,
											 params,
											 getContext().getLocale());
	}

	public static ResourceBundle getLabelsRB() {
		// The result may still be null if the bundle could not be loaded.
		if(resource == null)
			initResources();
		return resource;
	}

	public static String getLocalizedValue(String key) {
		// Looks the key up through WTMessage with no parameters rather than through the cached
		// resource field.
		return WTMessage.getLocalizedMessage(RESOURCE,
												key,
												null,
												getContext().getLocale());
	}

	public static void main(String args[]) {
		// args[0] names the class. An optional args[1] sets the blank-row flag, and any text other
		// than "true" in any letter case gives false.
		if(args.length == 0) {
			System.out.println("Must supply EnumeratedType subclass");
			System.out.println("usage: java wt.clients.util.EnumeratedChoice classname blankChoiceAllowedFlag");
			System.out.println("sample: java wt.clients.util.EnumeratedChoice wt.part.Source true");
			return;
		}
		String classname = args[0];
		Class c = null;
		boolean blankChoice = false;
		if(args.length == 2) {
			blankChoice=Boolean.valueOf(args[1]).booleanValue();
		}
			
		class DriverFrame extends Frame {
			EnumeratedChoice choice = null;

			public DriverFrame(String s){
				super(s);
				this.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						DriverFrame.this.dispose();
						System.exit(0);
					}
				});

				this.setLayout(new BorderLayout());
				this.setSize(300,300);
				choice = new EnumeratedChoice();
				// No class is set yet, so this only stores the flag.
				choice.setDisplayNonSelectable(false);
				this.add(choice,"Center");

				choice.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						EnumeratedType et = choice.getSelectedEnumeratedType();
						System.out.println("Selected value is now " + et);
					}
				});

			}

			public void setClass(String s) {
				try {
					choice.setEnumeratedTypeClassName(s);
				} catch(PropertyVetoException e) {
					e.printStackTrace();
				}
			}

			public void setClass(Class c) {
				try {
					choice.setEnumeratedTypeClass(c);
				} catch(PropertyVetoException e) {
					e.printStackTrace();
				}
			}

			public void setAllowBlankChoice(boolean b) {
				choice.setBlankChoiceAllowed(b);
			}
		}

		DriverFrame frame = new DriverFrame("EnumeratedChoice Test");
		// Setting the class first and the flag after rebuilds the list twice.
		frame.setClass(classname);
		frame.setAllowBlankChoice(blankChoice);
		frame.show();
	}

	private Class enumeratedTypeClass = null;
	/**
	 * The full array from the set method, including values that get no row.
	 */
	protected EnumeratedType[] valueSet;
	/**
	 * Maps shown display text to its constant; when two values share a text, only the last one is
	 * kept.
	 */
	protected Hashtable displayedValues = new Hashtable();
	private boolean allChoiceAllowed = false;
	private boolean blankChoiceAllowed = false;
	private boolean displayNonSelectable = false;

	protected static String RESOURCE = "wt.clients.util.UtilRB";
	protected static java.util.ResourceBundle resource = null;
}
