package wt.clients.beans;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;

/**
 * A component which displays a list of available views.
 */

public class ViewChoice extends Choice
{

	/**
	 * the static unspecified value constant
	 */
   private static final String UNSPECIFIED = "";

    /**
     * default constructor
     */
    public ViewChoice() {
        // Outside design time the list is filled from the server; at design time valueSet stays
        // null and only a placeholder is shown.
        try {
            if (!Beans.isDesignTime())
                setViewModel(getViews());
	    	redrawList();
        } catch (WTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the value set that would be used to entries.
     */
    public void setViewModel(View[] aValueSet) {
        valueSet = aValueSet;
    }

    /**
     * Returns all available views.
     */
    protected View[] getViews() throws WTException {
	View[] valueSet = null;
    try{
        // Errors are printed and rethrown, so the constructor catches them and the list is left
        // unfilled.
        valueSet = ViewHelper.service.getAllViews();
    }
    catch(WTException e){
		e.printStackTrace();
        throw e;
    }
    return(valueSet);
    }

    /**
     * @return Boolean: true if the allChoiceAllowed is set to true or false otherwise
     */
    public boolean isAllChoiceAllowed() {
        return allChoiceAllowed;
    }

    /**
     * Sets reference attribute's allChoiceAllowed to the specified value
     */
    public void setAllChoiceAllowed(boolean aBoolean) {
        // Redraws at once so the list and index offsets stay consistent with the flag.
        allChoiceAllowed = aBoolean;
	redrawList();
    }

    /**
     * Redraws the list based on the value of blankChoiceAllowed.
     */
    protected void redrawList() {
        removeAll();
	if (Beans.isDesignTime())
	    addItem("View");
	else {
	    int index = 0;
            // The blank entry always takes index 0, so view positions shift by one; that offset
            // must match getSelectedView.
            if (isBlankChoiceAllowed()) {
	        insert(UNSPECIFIED, index);
	        index++;
						}
            // No views are added if valueSet is null, as happens when getViews failed or
            // a null model was set.
            if (valueSet != null)
            for(int i = 0; i < valueSet.length; i++) {
	        addItem(valueSet[i].getName());
	    }
	}
    }

    /**
     * @return Boolean: true if the blankChoiceAllowed is set to true or false otherwise
     */
    public boolean isBlankChoiceAllowed() {
        return blankChoiceAllowed;
    }

    /**
     * Sets reference attribute's blankChoiceAllowed to the specified value
     */
    public void setBlankChoiceAllowed(boolean aBoolean) {
        // Redraws at once so the list and index offsets stay consistent with the flag.
        blankChoiceAllowed = aBoolean;
	redrawList();
    }

    /**
     * Sets the selected view.
     * @param anObject The selected View.  Pass null
     * to clear the selection.
     */
    public void setSelectedView(View anObject) {
        // The index offset counts only the blank entry that redrawList places before the views.
        // For example, with blankChoiceAllowed set, view 0 selects index 1.
        if (anObject != null) {
            for (int i = 0; i < valueSet.length; i++) {
		if (valueSet[i].getName().equals(anObject.getName())) {
		    if (isBlankChoiceAllowed())
			select(i+1);
		    else
		        select(i);
    		    break;
		}
	    }
        } else {
            // Null clears the selection only when a blank entry exists; otherwise the current
            // selection is kept.
            if (isBlankChoiceAllowed())
                select(0);
        }
    }

    /**
     * @return View Object - The selected View object or a null
     * if nothing is selected.
     */
    public View getSelectedView() {
	// if valueSet does not have any entries, nothing to look
	// for.  Valueset could be null and an exception may be generated,
	// so check for null first
	if (valueSet == null)
	    return null;
	if (valueSet.length == 0)
	    return null;
	int index = getSelectedIndex();
	if (index < 0)
	    return null;
	// Reverses the offset used by setSelectedView. Indices below the offset map to null; for
	// example, with one extra entry, index 3 returns valueSet[2].
	if (isBlankChoiceAllowed()) {
	    if (index == 0)
		return null;
	    else
		return valueSet[index-1];
	} else
	    return valueSet[index];
    }

   protected View valueSet[];


    /**
     * Lazily caches UtilRB for the context locale; on a missing bundle it prints the error and
     * leaves resource null.
     */
    protected static void initResources() {
        try {
            if(resource == null){
                resource = ResourceBundle.getBundle(RESOURCE, getContext().getLocale());    
            }
        } catch (MissingResourceException e) {
            e.printStackTrace();	    
        }
    }

    public static WTContext getContext() {
   	return WTContext.getContext();
    }
    
    public static String getLocalizedMessage(String key, Object[] arguments) {
 	return WTMessage.getLocalizedMessage(RESOURCE, key, arguments, getContext().getLocale());
    }  
    
    public static ResourceBundle getLabelsRB() {       
	if (resource == null)  {
	    initResources();
	}
       	return resource;
    }   
    
    public static String getLocalizedValue(String key) {       
        return WTMessage.getLocalizedMessage(RESOURCE, key, null, getContext().getLocale());
    }   

    /**
     * Stand-alone test frame that prints the selected view whenever the selection changes.
     */
    public static void main(String args[]) {
        class DriverFrame extends Frame {
	    ViewChoice choice = null;
	   
	    public DriverFrame(String title) {
		super(title);

		addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			dispose();
			// Closing the window ends the whole JVM.
			System.exit(0);
		    }	
		});

		setLayout(new BorderLayout());
		setSize(300, 300);
		choice = new ViewChoice();
		choice.setBlankChoiceAllowed(true);
		add(choice, BorderLayout.CENTER);

		choice.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent ie) {
			View selected = choice.getSelectedView();
			String sel = null;
			if (selected == null)
			    sel = " none selected";
			else
			    sel = selected.getName();
			System.out.println("Selected value is now " + sel);
		    }
	        });	
	    }
	}

	(new DriverFrame("ViewChoice Test")).show();	
    }

    private boolean allChoiceAllowed = false;
 
    private boolean blankChoiceAllowed = false;
 
    private boolean displayNonSelectable = false;
 
    protected static String RESOURCE = "wt.clients.util.UtilRB";
 
    protected static ResourceBundle resource = null;
}
