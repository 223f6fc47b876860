/*
 * AWT scrolling-list counterpart of the drop-down. It loads the constants of an EnumeratedType
 * subclass through the class's static get<SimpleName>Set method and shows their display text,
 * optionally after a blank row and an all row. Setting the class or any of the three flags calls
 * redrawList, which does nothing until a class is known. Selecting by value uses valueSet and row
 * arithmetic, while reading the selection uses displayedValues keyed by text, so both must come
 * from the same rebuild. Static helpers supply localized labels, and main shows the list in a test
 * frame.
 */
package wt.clients.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.List;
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

public class EnumeratedList extends List {
	/**
	 * The argument is the number of visible rows passed to java.awt.List.
	 */
	public EnumeratedList(int i) {
		super(i);
	}

	/**
	 * Only EnumeratedType classes are kept; on a veto the field and rows stay as they were. A null
	 * argument throws NullPointerException from isAssignableFrom.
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

        // An empty string means no change; a null name throws NullPointerException.
        if(name.equals(""))
            return;

        try {
            setEnumeratedTypeClass(Class.forName(name));
        } catch(ClassNotFoundException e) {
            // A missing class is reported as a veto whose event carries the requested and current
            // names.
            throw new PropertyVetoException(e.getLocalizedMessage(),
                                            new PropertyChangeEvent(this,
                                                                    "EnumerationClassName",
                                                                    name,
                                                                    getEnumeratedTypeClassName()));
        }
    }

    /**
     * Gives "" when unset, so the value can be passed straight back to the setter without effect.
     */
    public String getEnumeratedTypeClassName() {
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
     * Clears all rows and mappings first, then adds the fixed rows and one row per shown value in
     * valueSet order.
     */
    protected void redrawList() {
		EnumeratedType defaultSet = null;
		
		if(getEnumeratedTypeClass()==null)
            return;

       try {
           this.removeAll();
		displayedValues.clear();
           // addItem with an index inserts at that row. The blank entry uses key "1" and the all
           // entry uses key "0", placed at row 1 after a blank row and at row 0 otherwise.
           if(isBlankChoiceAllowed())
               addItem(getLocalizedValue("1"), 0);

           if(isAllChoiceAllowed())
	       if(isBlankChoiceAllowed())
		addItem(getLocalizedValue("0"), 1);
	       else
		addItem(getLocalizedValue("0"), 0);

           String ecName = getSimpleName(getEnumeratedTypeClass());
           Object[] o = null;

           // For wt.part.Source this calls the static no-argument getSourceSet. A null simple name
           // leads to NoSuchMethodException, which is printed below.
           final Method setMethod = enumeratedTypeClass .getMethod("get" + ecName + "Set", (Class[])null);
           valueSet = (EnumeratedType[])(EnumeratedType[])setMethod.invoke(null, (Object[])null);

           for(int i=0; i<valueSet.length; i++) {
			// The last value that is both default and selectable becomes the preselection.
			if(valueSet[i].isDefaultValue() && valueSet[i].isSelectable())
				defaultSet = valueSet[i];

		   // setSelectedEnumeratedType repeats this test to count rows that were skipped, so the
		   // two must stay in step.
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

		// The preselection happens only when there is no blank row, so a blank row keeps the list
		// without a chosen value.
		if(!isBlankChoiceAllowed() && defaultSet!=null)
			setSelectedEnumeratedType(defaultSet);


       } catch(InvocationTargetException e) {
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
     * Takes the text after the last dot; with no dot after index 0 it returns null.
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
     * Matches by display text against valueSet and shifts the row by the fixed entries above it.
     * With blank and "all" both shown, value i is at row i + 2, less any hidden values before it.
     * valueSet is null until a class has
     * been loaded, so a non-null argument needs a class first.
     */
    public void setSelectedEnumeratedType(EnumeratedType et) {
		if(et != null)
		{
			// Counts values passed before the match that have no row, because they shift every
			// later row up by one.
			int hidden = 0;
			for(int i=0; i<valueSet.length; i++) {
				if(valueSet[i].getDisplay().equals(et.getDisplay())) {
					// Example: with values A, B (not selectable), C, displayNonSelectable off and
					// only the blank row, C is at i 2 with hidden 1. i becomes 1, and row 2 is
					// selected, which is C after the blank row and A.
					i -= hidden;
					// The row offset is 2 with both fixed rows, 0 with none and 1 with either one.
					if(isAllChoiceAllowed() && isBlankChoiceAllowed())
					{
						select(i + 2);
						// makeVisible scrolls the list so the selected row is in view.
						this.makeVisible(i + 2);
					}
					else if(!isAllChoiceAllowed() && !isBlankChoiceAllowed())
					{
						select(i);
						this.makeVisible(i);
					}
					else
					{
						select(i + 1);
						this.makeVisible(i + 1);
					}
					// Returning at once ends the loop after i was changed.
					return;
				}
				if(!isDisplayNonSelectable() && !valueSet[i].isSelectable())
					hidden++;
			}
		}
		else 
		{
			// A null argument selects the blank row if there is one; otherwise the selection is
			// left as it is.
			if(isBlankChoiceAllowed())
            select(0);			
		}
    }

	public EnumeratedType getSelectedEnumeratedType() {
		// getSelectedItem is null when no row is selected or when more than one row is selected.
		int index = getSelectedIndex();
		String selected = getSelectedItem();
		EnumeratedType et = null;

		if (selected == null)
			return null;
	
		// The blank and all rows both yield null, and later rows are looked up by their text.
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
			// Without fixed rows every row is a value.
			et = (EnumeratedType)displayedValues.get(selected);
		} else {
			// With exactly one fixed row only index 0 is null.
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
        // Loads the bundle once for the context locale. If it is missing, the error is printed and
        // resource stays null, so the next call retries.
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
        // The result can still be null if loading fails.
        if(resource == null)
            initResources();
        return resource;
    }

    public static String getLocalizedValue(String key) {
        // Resolves the key without parameters through WTMessage and does not use the cached
        // bundle.
        return WTMessage.getLocalizedMessage(RESOURCE,
                                                key, 
                                                null, 
                                                getContext().getLocale());
    }

    public static void main(String args[]) {
        // args[0] is the class name. An optional args[1] is parsed with Boolean.valueOf, so any
        // text other than "true" gives false.
        if(args.length == 0) {
            System.out.println("Must supply EnumeratedType subclass");
            System.out.println("usage: java wt.clients.util.EnumeratedList classname blankChoiceAllowedFlag");
            System.out.println("sample: java wt.clients.util.EnumeratedList wt.part.Source true");
            return;
        }
        String classname = args[0];
        Class c = null;
		boolean blankChoice = false;
        if(args.length == 2) {
			blankChoice=Boolean.valueOf(args[1]).booleanValue();
        }

        class DriverFrame extends Frame {
            EnumeratedList choice = null;

            public DriverFrame(String s){
                super(s);
                this.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e){
                        DriverFrame.this.dispose();
                        System.exit(0);
                    }
                });

                this.setLayout(new BorderLayout());
                this.setSize(300,300);
                // Five rows are visible at a time.
                choice = new EnumeratedList(5);
                // With no class set yet, this only stores the flag.
                choice.setDisplayNonSelectable(false);
                this.add(choice,"North");
                // Prints the component's toString to the console.
                System.out.println(choice);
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

        DriverFrame frame = new DriverFrame("EnumeratedList Test");
        // The class is set before the flag, so the list is built twice.
        frame.setClass(classname);
		frame.setAllowBlankChoice(blankChoice);
        frame.show();
    }

    private Class enumeratedTypeClass = null;
    /**
     * Every value from the set method, including values that get no row; it stays null until a
     * class loads.
     */
    protected EnumeratedType[] valueSet;
    /**
     * Maps each shown display text to its constant; when texts repeat, the last constant wins.
     */
    protected Hashtable displayedValues = new Hashtable();
    private boolean allChoiceAllowed = false;
	private boolean blankChoiceAllowed = false;
	private boolean displayNonSelectable = false;

    protected static String RESOURCE = "wt.clients.util.UtilRB";
    protected static java.util.ResourceBundle resource = null;
}
