/*
 * Builds and runs the task tab of an activity template editor as an AWT panel. The constructor
 * lays out the widgets. initialize() fills the task, renderer and form-template choices and copies
 * the template's values into them, and save() writes the widget values back to the same template.
 * The list of task types is read once from local properties into static tables that all instances
 * share. initialize must therefore run before save or any listener, since those look selections up
 * in that table. Changing the task or the renderer reloads the form-template list from
 * TaskFormTemplateHelper for a renderer type string (jsp, xdp or Native). Each renderer position
 * maps to one of these strings through a two-entry or a three-entry layout. The generate button
 * starts a thread that assembles a sample task-form XML skeleton and shows it in a progress
 * dialog.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.TabPanel;

import wt.fc.EnumeratedType;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.org.WTPrincipal;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.templates.TaskFormTemplateHelper;

/** 
 *  Class file for task data on the WfAssignedActivityTemplate Editor.
 */
final class WfAssignedActivityTemplateTask extends Panel {


    private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WfAssignedActivityTemplateTask.java 12    11/17/98 3:41p dev $";

    /**
     * Owning editor. Every method reaches the template through its getWfTemplate, and initialize
     * uses its isEditable to choose between the editable and the read-only widgets.
     */
    WfAssignedActivityTemplateEditor wfAssignedActivityTemplateEditor;
    /**
     * Shared by all instances: maps the localized display label of each task type to its raw key
     * from local properties. It is filled only by the first initialize in the JVM and is not
     * cleared, so labels keep the locale of that first call.
     */
    static Hashtable editors = null;
    /**
     * Display labels in property-index order, used to fill taskChoice. If two keys share a label,
     * the map keeps only the last key while this vector holds the label twice.
     */
    static Vector displayableEditors = null;

    TabPanel tabPanel = null;

    /**
     * Becomes true only at the end of a first initialize that completes without error. Later calls
     * then skip rebuilding the lists and only refresh values.
     */
    boolean initialized = false;

	//Indicates whether electronic identification is required.
    public boolean isSigningRequired() {
		// Returns the static flag set from local properties in the static block, not the
		// template's own signingRequired value.
		return SIGNING_REQUIRED;
    }

	/**
	 * Task Tab initiates the widgets based upon the activity template object.  This 
	 * method also does localization.
	 */
    void initialize() {
    
		// The editor's template is cast to the assigned type, so a template of any other class
		// fails here with ClassCastException.
		WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
		// TasksRB turns raw task keys into display labels, both when the lists are built and when
		// the stored task name is selected.
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB",WTContext.getContext().getLocale());
	
		if(VERBOSE) {
			System.out.println("WfAssignedActivityTemplateTask:: initialized parameter :: "+initialized);
			System.out.println("wfAssignedActivityTemplateEditor instanceof WfAssignedActivityTemplateEditor :: "+(wfAssignedActivityTemplateEditor instanceof WfAssignedActivityTemplateEditor));
			System.out.println("wfAssignedActivityTemplateEditor instanceof WfAdHocActivityTemplateEditor :: "+(wfAssignedActivityTemplateEditor instanceof WfAdHocActivityTemplateEditor));
			System.out.println("template instanceof WfAdHocActivityTemplate :: "+(wfTemplate instanceof WfAdHocActivityTemplate));
			System.out.println("template instanceof WfAssignedActivityTemplate :: "+(wfTemplate instanceof WfAssignedActivityTemplate));
		}
	
		try {
			// The label texts and the choice contents are built only on the first successful call.
			// Everything after this block runs on every call.
			if (!initialized) {
	
				ResourceBundle rb5 = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",WTContext.getContext().getLocale());

				ClassInfo classInfo = wfTemplate.getClassInfo();

				taskNameLabel.setText(rb5.getString("314"));

				// The task-type table is static, so only the first panel to initialize reads the
				// properties. Every later panel reuses the same label/key pairs.
				if (editors == null) {
					editors = new Hashtable(10);
					displayableEditors = new Vector(10);
			
		   		WTProperties pc = WTProperties.getLocalProperties();
	
		    	int index = 1;
		        String editor = null;
				// Reads wt.clients.workflow.tasks.task.1, .2 and so on until the first index that
				// has no value. A gap ends the scan: with .1, .2 and .4 set, only two task types
				// load.
				while (true)  {			    	
		            String editorValue = null;
			    	String key = "wt.clients.workflow.tasks.task." + index;
			    	editor = pc.getProperty(key);
		       	 	if (editor == null)  {
		        		break;
		        	}

					// A key with no TasksRB entry is shown as the raw key, so its label and its
					// key are the same string.
					try {
					   editorValue = rb.getString(editor);
					} 
					catch(MissingResourceException ex) {
					   editorValue = editor;
					}

		
	    		    editors.put(editorValue, editor);
		    	    displayableEditors.addElement(editorValue);
			        index++;
				}
		    }

		    // Both choices are emptied before refilling, so they end up holding exactly the shared
		    // list plus the templates fetched below.
		    taskChoice.removeAll();
	
			templateChoice.removeAll();
			

	    	for (int i = 0; i < displayableEditors.size(); i++ ) {
				taskChoice.add((String)displayableEditors.elementAt(i));
			}


			ArrayList list = new ArrayList();
			// isActivityTemplate_SetUpParticipant_Adhoc, called inside getRenderenerType, reads
			// the current taskChoice selection. Just after the refill above, that is the first
			// listed task type rather than the template's stored task. A service error is shown to
			// the user and leaves the template list empty.
			try{
				String extn=getRenderenerType(wfTemplate,wfTemplate.getContextSignature().getRenderer(),wfTemplate.getTaskName());
				if (VERBOSE) System.out.println("WfAssignedActivityTemplateTask::fileExtension :: "+extn);

				list = TaskFormTemplateHelper.service.getAllTaskFormTemplateName(wfTemplate.getContainerReference(),wfTemplate.getTaskName(),extn);
			
			}catch(WTException e){
				Util.displayException(this, e);
			}
		
			if (list.size() > 0 ) {
				for(int i=0;i<list.size();i++) {
					templateChoice.add((String) list.get(i));
			 	}
			}  

		
			Util.setLabel(emailCheckbox, classInfo, "sendNotification");

			Util.setLabel(electronicIdentification, classInfo, "signingRequired");
			
			instructionsLabel.setText(rb5.getString("319"));

			// Reached only when no exception was thrown. An IOException or introspection failure
			// returns early with the flag still false, so the next call rebuilds the lists.
			initialized = true;
 		}
		// The stored key is localized the same way as the list entries so that select can match
		// the displayed label. AWT ignores a select(String) call for an item that is not present,
		// which leaves the first entry selected.
		if (wfTemplate.getTaskName() != null) {
	    		String name = wfTemplate.getTaskName();
				try {
					name = rb.getString(name);
				}
				catch(MissingResourceException ex) {
				   //use taskKey if resource bundle lookup fails
				}
	    		taskChoice.select(name);
		}
		emailCheckbox.setState(wfTemplate.isSendNotification());
		electronicIdentification.setState(wfTemplate.isSigningRequired());
		instructionsTextArea.setText(wfTemplate.getInstructions());

		// The renderer value stored in the context signature is used directly as a position in
		// rendererChoice.
		int renderer = wfTemplate.getContextSignature().getRenderer();
	
		if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask::initialize:renderer::"+renderer);

		// A negative stored value falls back to position 0. For example, -1 is what
		// getRenderenerIndex returns for an unknown type in the three-entry layout.
		if(renderer < 0){
			renderer=0;
		}

		// The two-entry layout (ad hoc template, or task key WfAugment) has no position 2, so a
		// stored 2 is shown at position 1. save converts position 1 back to 2.
		if(isActivityTemplate_SetUpParticipant_Adhoc(wfTemplate) && (renderer==2)){
			if(VERBOSE) System.out.println("isActivityTemplate_SetUpParticipant_Adhoc ::setting renderer=1");
			renderer=1;
		}

		ResourceBundle rb2 = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",WTContext.getContext().getLocale());

		// Removing the key-317 entry produces the two-entry layout. For an ad hoc editor that
		// entry was never added, so Choice.remove(String) throws IllegalArgumentException, which
		// is ignored here.
		if(isActivityTemplate_SetUpParticipant_Adhoc(wfTemplate)){
			if(VERBOSE) System.out.println("PDF Format is removed for AssignedActivityTemplate and SetUp");
			try{
				rendererChoice.remove(rb2.getString("317"));
			}catch(IllegalArgumentException e){
				
			}
		}
		System.out.println("Test WfAssignedActivityTemplateTask::selecting renderer::"+renderer);
		// Position 0 here maps to jsp in both layouts. The last position maps to Native.
		rendererChoice.select(renderer);

		// A stored template name that is not in the freshly loaded list leaves templateChoice on
		// its first entry.
		if(wfTemplate.getContextSignature().getTaskTemplateName() !=null){
			
			templateChoice.select( wfTemplate.getContextSignature().getTaskTemplateName() );

		}
		// In read-only mode each choice is hidden and a non-editable text field in the same grid
		// cell shows the selected text instead. Editable mode reverses this on every call.
		if(!wfAssignedActivityTemplateEditor.isEditable()) {

			rendererChoice.setVisible(false);
			rendererTextField.setVisible(true);
			rendererTextField.setText( rendererChoice.getItem( renderer) );
			templateTextField.setText( templateChoice.getSelectedItem() );			
			templateChoice.setVisible(false);
			templateTextField.setVisible(true);

		}else {

			rendererTextField.setVisible(false);
			rendererChoice.setVisible(true);
			templateChoice.setVisible(true);
			templateTextField.setVisible(false);
		}


		// taskChoice and taskTextField occupy the same cell (1,0). One of them is removed from the
		// panel for good, so the mode seen on the first call decides which one this panel keeps.
		if(!wfAssignedActivityTemplateEditor.isEditable()) {

			instructionsTextArea.setEditable(false);
			taskTextField.setText(taskChoice.getSelectedItem());

			remove(taskChoice);

			emailCheckboxPanel.setEnabled(false);

			electronicIdentification.setEnabled(false);
	
	} else {
		
			remove(taskTextField);

		}
		}
		catch(IOException ex) {
			Util.displayException(this, ex);
			return;
		}
		catch( WTIntrospectionException ex) {
			Util.displayException(this, ex);
			return;
		}
    }

	/*
	*  Writes the widget values back to the activity template.
	*/
	void save() throws WTException {

		// The widget values are written to the template the editor holds at the moment save is
		// called.
		WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();


		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
		// The selected label is mapped back to its raw key through the shared table. A label that
		// is not in the table gives a null task name, and having no selection at all throws
		// NullPointerException, since Hashtable rejects null keys.
		String tmpTaskName=(String)editors.get(taskChoice.getSelectedItem());
	
		wfTemplate.setTaskName(tmpTaskName);
		wfTemplate.setSendNotification(emailCheckbox.getState());
		// A vetoed setter is rethrown as WTException. The task name and notification flag set
		// above remain applied when that happens.
		try {
			wfTemplate.getContextSignature().setTaskTemplateName(templateChoice.getSelectedItem());
			wfTemplate.setInstructions(instructionsTextArea.getText());		    
			wfTemplate.setSigningRequired(electronicIdentification.getState());
		} 
		catch(WTPropertyVetoException ex) {
		    throw new WTException(ex);
		}
	  
		// The raw position is translated with the same layout rules that initialize and the
		// listeners use.
		int rendererChoiceSelectedIndex=rendererChoice.getSelectedIndex();

		
		String extn=getRenderenerType(wfTemplate,rendererChoiceSelectedIndex,tmpTaskName);


	  
		if(VERBOSE){
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: rendererChoiceSelectedIndex:"+rendererChoiceSelectedIndex);
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: setTaskName:"+tmpTaskName);
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: setSendNotification:"+emailCheckbox.getState());
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: setTaskTemplateName:"+templateChoice.getSelectedItem());
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: setInstructions:"+instructionsTextArea.getText());		    
			System.out.println("WfAssignedActivityTemplateTask.java ::save :: setSigningRequired:"+electronicIdentification.getState());
		}
	
		// In the two-entry layout, position 1 is the last entry. getRenderenerType maps it to
		// Native and getRenderenerIndex maps Native to 2. Example: ad hoc, position 1 becomes
		// Native and then stored 2, and initialize later shows 2 as position 1 again.
		if(isActivityTemplate_SetUpParticipant_Adhoc(wfTemplate) && (rendererChoiceSelectedIndex==1)){

			int renderer=getRenderenerIndex(wfTemplate,extn,tmpTaskName);  
			if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask.java ::save ::if setRenderer:"+renderer);
			wfTemplate.getContextSignature().setRenderer(renderer);
		
		}else{		
	
			if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask.java ::save ::else setRenderer:"+rendererChoiceSelectedIndex);
			// In the three-entry layout the position is stored unchanged, for example position 1
			// stores 1, which getRenderenerType maps to xdp.
			wfTemplate.getContextSignature().setRenderer(rendererChoiceSelectedIndex);		
		
		}
	
	}

    /**
     * Pushes the instructions text to the template when the text area loses focus. A veto is
     * wrapped in the unchecked WTRuntimeException because focusLost cannot throw checked
     * exceptions.
     */
    class InstructionsTextAreaFocusListener extends FocusAdapter {
		  public void focusLost(FocusEvent e) {
			WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
			try {
			    wfTemplate.setInstructions(instructionsTextArea.getText());
			} catch (WTPropertyVetoException ex) {
				throw new WTRuntimeException(ex);
			}
		   }
    }

    /**
     * Same write of the instructions text as above, but triggered when focus is gained, with a
     * veto wrapped the same way.
     */
    class ThisFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
			try {
				wfTemplate.setInstructions(instructionsTextArea.getText());
			} catch (WTPropertyVetoException ex) {
				throw new WTRuntimeException(ex);
			}
		}
	}

	
	
    /**
     * Listens to rendererChoice. It refreshes the template list for the newly chosen renderer type
     * and enables the generate button only for positions other than 0.
     */
    class ChoiceListener implements ItemListener {
		/**
		 * The template is captured once, when the listener is built in the constructor, so later
		 * calls use that template object.
		 */
		WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
		public void itemStateChanged(ItemEvent e) {
		    int rendererValue = -1;
    		
		    String key = (String)editors.get(taskChoice.getSelectedItem());
		    int rendererIndex = rendererChoice.getSelectedIndex(); 
		    int itemCount = rendererChoice.getItemCount();
    		
		    ResourceBundle local = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
    		    
		    rendererValue = rendererChoice.getSelectedIndex(); 
		    String renderType = getRenderenerType(template,rendererValue,key);

			// Position 0 maps to jsp in both layouts, so the XML skeleton button is off only for
			// jsp.
			if(rendererChoice.getSelectedIndex() == 0) {
				generateXMLButton.disable();
			} else {
				generateXMLButton.enable();
			}

		    if(VERBOSE){           
		        System.out.println("WfAssignedActivityTemplateTask.java::ChoiceListener :: rendererValue::"+rendererValue);
		        System.out.println("WfAssignedActivityTemplateTask.java ::ChoiceListener :: itemStateChanged::renderType::"+renderType);
		        System.out.println("WfAssignedActivityTemplateTask.java::ChoiceListener :: taskType::"+key);
			}

		    // The task key comes from the current taskChoice selection, so the reloaded list
		    // matches both the task and the renderer shown.
		    choice_itemStateChanged(key,renderType);
       
		}
    }

	/**
	 * Replaces the entries of templateChoice with the service's names for the given task key and
	 * renderer type. Because the list is cleared after the try block, a service error leaves the
	 * choice empty.
	 */
	private void choice_itemStateChanged(String _taskType,String _renderType){
	 
	    WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
	    ArrayList list = new ArrayList();
		if(VERBOSE) System.out.println("choice_itemStateChanged::_taskType:"+_taskType);
		if(VERBOSE) System.out.println("choice_itemStateChanged::_renderType:"+_renderType);

	    try{
		    list = TaskFormTemplateHelper.service.getAllTaskFormTemplateName(wfTemplate.getContainerReference(),_taskType,_renderType);
		}catch(WTException e){
			Util.displayException(this, e);
		}

	    templateChoice.removeAll();
			
		if (list.size() > 0 ) {  
		    for(int i=0;i<list.size();i++ ){
				if(VERBOSE) System.out.println("choice_itemStateChanged::"+list.get(i));
				templateChoice.add((String)list.get(i));
		    }   
		} 
	}

	/**
	 * Converts a rendererChoice position into the type string sent to the form-template service.
	 * In the two-entry layout, 0 gives jsp and any other value gives Native. In the three-entry
	 * layout, 0, 1 and 2 give jsp, xdp and Native, and any other value, such as -1, returns an
	 * empty string.
	 */
	private String getRenderenerType(WfAssignedActivityTemplate wfTemplate,int rendererItemIndex,String taskName){
	
	    boolean isSetUpParticipant=false;
	    String rendererType = "";
	    ResourceBundle local = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
	    
	    // This flag only feeds the verbose output. The layout decision below uses
	    // isActivityTemplate_SetUpParticipant_Adhoc, which looks at the widget rather than at
	    // taskName.
	    if("WfAugment".equals(taskName)){
			isSetUpParticipant=true;
	     }
	    if(VERBOSE){
	  	    System.out.println("In getRenderenerType(WfAssignedActivityTemplate,int,String)::");
	  	    System.out.println("isSetUpParticipant::"+isSetUpParticipant);
	  	    System.out.println("rendererItemIndex::"+rendererItemIndex);
		 	System.out.println("taskName::"+taskName);
	    }
	    // The two-entry layout has only jsp and Native.
	    if( isActivityTemplate_SetUpParticipant_Adhoc(wfTemplate) ){
			if(VERBOSE) System.out.println( "Either Adhoc Or SetUpPartcipant");
			if(rendererItemIndex == 0 ){
			    rendererType = jspStr  ;
			    
			}else {
			    rendererType = configurableWorkflowStr ;		
		 	}
	    }else{
		 	if(VERBOSE) System.out.println("Neither Adhoc Nor SetUpPartcipant");
			// The three-entry layout puts jsp, xdp and Native at positions 0, 1 and 2, in the
			// order the constructor inserts them.
			if(rendererItemIndex == 0 ){
			    rendererType = jspStr  ;
			    
			}else if(rendererItemIndex == 1 ){
			    rendererType = xdpStr  ;		
			    
			}else if( rendererItemIndex == 2 ) {
			    rendererType = configurableWorkflowStr ;		
		   }
		}
	    
		if(VERBOSE) System.out.println("Out getRenderenerType(WfAssignedActivityTemplate,int,String )::"+rendererType);
		return rendererType;
	}
	
	
	 
	/**
	 * Decides which renderer layout applies. It is true for an ad hoc template, or when the task
	 * currently selected in taskChoice maps to key WfAugment. It requires that selection to be a
	 * key of the editors table, otherwise taskName is null and equals throws NullPointerException.
	 */
	boolean isActivityTemplate_SetUpParticipant_Adhoc(WfAssignedActivityTemplate wfTemplate){
	  String taskName=(String)editors.get(taskChoice.getSelectedItem());
	  boolean isSetUpParticipant=false;
      if(taskName.equals("WfAugment")){
			isSetUpParticipant=true;
	  }

   	  if(VERBOSE) {
		System.out.println( "WfAssignedActivityTemplateTask.java ::isActivityTemplate_SetUpParticipant_Adhoc ::isSetUpParticipant:"+isSetUpParticipant );
		System.out.println("WfAssignedActivityTemplateTask.java ::isActivityTemplate_SetUpParticipant_Adhoc ::First Condition:"+(wfTemplate != null   && wfTemplate instanceof WfAssignedActivityTemplate  && isSetUpParticipant ));
		
		System.out.println("WfAssignedActivityTemplateTask.java ::isActivityTemplate_SetUpParticipant_Adhoc ::Second Condition:"+(wfTemplate !=null && wfTemplate instanceof WfAdHocActivityTemplate )   );
	  
		System.out.println(  "WfAssignedActivityTemplateTask.java ::isActivityTemplate_SetUpParticipant_Adhoc ::Final Value:"+((wfTemplate != null   && wfTemplate instanceof WfAssignedActivityTemplate  && isSetUpParticipant ) || (wfTemplate !=null && wfTemplate instanceof WfAdHocActivityTemplate ) )  );
	  }

 	  // Either the template is ad hoc, or the widget's task is WfAugment. The template's stored
 	  // task name plays no part.
 	  if(((wfTemplate != null  && wfTemplate instanceof WfAssignedActivityTemplate  && isSetUpParticipant ))    ||
			(wfTemplate !=null && wfTemplate instanceof WfAdHocActivityTemplate ) ){
	     		
		   return true;
		}
		return false; 
	}
	
   
    /**
     * Inverse of getRenderenerType: turns a type string back into the number stored in the context
     * signature. In the two-entry layout every value except jsp gives 2. In the three-entry layout
     * an unknown string returns -1.
     */
    private int getRenderenerIndex(WfAssignedActivityTemplate wfTemplate,String rendererType,String taskName){
	
	    boolean isSetUpParticipant=false;
	    
	    ResourceBundle local = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());

		int index = -1;
	    
	    if(taskName.equals("WfAugment")){
			isSetUpParticipant=true;
	     }
	    if(VERBOSE){
	  	    System.out.println("In getRenderenerIndex(WfAssignedActivityTemplate,String ,String )::");
	  	    System.out.println("isSetUpParticipant::"+isSetUpParticipant);
	  	    System.out.println("rendererType::"+rendererType);
		 	System.out.println("taskName::"+taskName);
	    }
	    
	    // Returning 2 rather than 1 here keeps the stored numbers of the two layouts identical, so
	    // Native is always stored as 2.
	    if( isActivityTemplate_SetUpParticipant_Adhoc(wfTemplate) ){
			if(VERBOSE) System.out.println( "Either Adhoc Or SetUpPartcipant");
			if(rendererType.equals(jspStr)){
			    index = 0;
			}else {
			    index =  2;		
		 	}
	    }else{
		 	if(VERBOSE) System.out.println("Neither Adhoc Nor SetUpPartcipant");
			if(rendererType.equals(jspStr) ){
				index = 0;
		    }else {
			    if(rendererType.equals(xdpStr)){
			    	index = 1;
				}else {
					if(rendererType.equals(configurableWorkflowStr)){
				    	index =  2;		
					}
		    	}
		   }
		}
	    
		if(VERBOSE) System.out.println("Out getRenderenerIndex(WfAssignedActivityTemplate,String,String )::"+index);

		return index;

	}


    /**
     * Listens to taskChoice. Outside an ad hoc editor it rebuilds the renderer list for the chosen
     * task. It then resets the renderer to position 0 and reloads the template list for jsp.
     */
    class TaskChoiceListener implements ItemListener {
        ResourceBundle task_rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
		WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate();
    
		public void itemStateChanged(ItemEvent e) {
		    String taskName = ((Choice)e.getItemSelectable()).getSelectedItem();	    
		    String taskType = (String)editors.get( ((Choice)e.getItemSelectable()).getSelectedItem() );

		    int rendererIndex = rendererChoice.getSelectedIndex();

			if(VERBOSE) {
				System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener: rendererChoice renderer: " + rendererIndex);
			}

		 
		    // Ad hoc editors never carry the key-317 entry, so their renderer list is left alone.
		    if(!(wfAssignedActivityTemplateEditor instanceof WfAdHocActivityTemplateEditor )){
			 	if( taskName.equals(task_rb.getString("observe"))    ||
					taskName.equals(task_rb.getString("submit"))     ||
					taskName.equals(task_rb.getString("review"))     ||
					taskName.equals(task_rb.getString("promote"))    ||
					taskName.equals(task_rb.getString("WfTask"))){

					try{
					rendererChoice.remove(rb.getString("317") );
					}catch(Exception ee) {
					}
					// The entry is removed first and then inserted at position 1, so a task switch
					// between two of these five tasks never leaves two copies. These tasks get the
					// three-entry list.
					rendererChoice.insert(rb.getString("317"),1);
					if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener: In If block");
				}
				else{
					if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener: In Else block");
					if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener: Before Remove PDF::"+rendererIndex);
					try{

					// Any other task loses the entry. Selecting WfAugment therefore gives the
					// two-entry list that isActivityTemplate_SetUpParticipant_Adhoc expects.
					rendererChoice.remove(rb.getString("317") );
					}catch(Exception ee) {
					}
					if(VERBOSE) System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener: After Remove PDF::"+rendererIndex);
				 }
			}

			int rendererItemIndex = 0;
			String renderType1= jspStr;
			
			if(VERBOSE) {
				System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener itemStateChanged:renderType::"+renderType1);
				System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener taskType::"+taskType);
			}	
		    try {
				System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener selecting index::"+rendererItemIndex);
				// Position 0 is jsp in either layout, matching renderType1. A programmatic select
				// fires no item event, so ChoiceListener does not run and the generate button
				// keeps its previous state.
				rendererChoice.select(rendererItemIndex);

				System.out.println("WfAssignedActivityTemplateTask::TaskChoiceListener after selection index::"+rendererItemIndex);
			}catch(Exception ee) {
		    }

			// The raw task key, not its label, is what the form-template service receives.
			choice_itemStateChanged(taskType,renderType1);
    
		}
    }

	/**
	 * Renderer type strings passed to the form-template service. getRenderenerIndex compares
	 * incoming values against exactly these strings.
	 */
	static final private String configurableWorkflowStr = "Native";
	static final private String jspStr = "jsp";
	static final private String xdpStr = "xdp";

	/**
	 * Defaults to false and is overwritten by the static block from
	 * wt.clients.workflow.definer.verbose.
	 */
	private static boolean VERBOSE = false;

    /**
     * Becomes true whenever wt.org.electronicIdentification has any value at all, and false when
     * it is absent.
     */
    private static boolean SIGNING_REQUIRED = false;

	private static String  electronicID = null;

	// Reads the verbose flag and whether electronic identification is configured.
	static {
		// Any failure while reading local properties is rethrown as ExceptionInInitializerError,
		// which leaves this class unusable.
		try {
			WTProperties localProperties = WTProperties.getLocalProperties();
			electronicID = localProperties.getProperty("wt.org.electronicIdentification");
			VERBOSE = localProperties.getProperty("wt.clients.workflow.definer.verbose", false);
			if (electronicID == null) {
				SIGNING_REQUIRED = false;
			} else {
				SIGNING_REQUIRED = true;
			}
		} catch (Throwable t) {
			System.err.println("Error reading install parameters");
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

    
   
    /**
     * These widgets are created with the panel. The constructor places them, and initialize and
     * save read and write them.
     */
    Label taskNameLabel = new Label();
    TextField taskTextField = new TextField();
    Panel emailCheckboxPanel = new Panel();
    Checkbox emailCheckbox = new Checkbox();
    Checkbox electronicIdentification = new Checkbox();
    Choice taskChoice = new Choice();
	Label instructionsLabel = new Label();
	/**
	 * Four rows, with only a vertical scrollbar, so long instructions wrap instead of scrolling
	 * sideways.
	 */
	TextArea instructionsTextArea = new TextArea("",4,0,TextArea.SCROLLBARS_VERTICAL_ONLY ); 
	Choice rendererChoice = new Choice();
	Label rendererLabel = new Label();
	Label templateLabel = new Label();
	Choice templateChoice = new Choice();
	TextField templateTextField = new TextField();
	TextField rendererTextField = new TextField();
	Button generateXMLButton = new Button();
	/**
	 * Context group handed to WTContext at the start of each generate thread and reset to null at
	 * its end.
	 */
	ThreadGroup threadGroup = null;

    /**
     * WfAssignedActivityTemplateTask class constructor
     */
    WfAssignedActivityTemplateTask(WfAssignedActivityTemplateEditor wfAssignedActivityTemplateEditor) {
	
		// The editor is stored first because both listeners created below read the template from
		// it when they are constructed.
		this.wfAssignedActivityTemplateEditor = wfAssignedActivityTemplateEditor;

		ResourceBundle rb3 = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
	
		setLayout(new GridBagLayout());
		setSize(611,331);
		

		taskNameLabel.setText(rb3.getString("314"));
		taskNameLabel.setAlignment(Label.RIGHT);
		add(taskNameLabel, new GridBagConstraintsD(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		taskNameLabel.setBounds(0,10,52,23);

		// A blank placeholder keeps the choice from being empty until initialize clears and
		// refills it.
		taskChoice.addItem("                        ");
	
		try {
		    taskChoice.select(0);
		}
		catch(IllegalArgumentException ex) {
		}
 
		taskTextField.setEditable(false);
		add(taskTextField, new GridBagConstraintsD(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
		taskTextField.setBounds(122,10,133,23);
	
		rendererLabel.setText(rb3.getString("315"));
		rendererLabel.setAlignment(Label.RIGHT);
		add(rendererLabel, new GridBagConstraintsD(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));  
		rendererLabel.setBounds(0,29,117,23);
		
		// The renderer entries sit at positions 0, 1 and 2 in the normal editor. For an ad hoc
		// editor only one item exists when the insert at 2 runs, so Choice.insert appends it at
		// position 1, producing the two-entry layout.
		rendererChoice.insert(rb3.getString("316"),0); 
	
		if(!(this.wfAssignedActivityTemplateEditor instanceof WfAdHocActivityTemplateEditor )){
			rendererChoice.insert(rb3.getString("317"),1);
		}
	
		rendererChoice.insert(rb3.getString("416"),2);
		add(rendererChoice, new GridBagConstraintsD(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rendererChoice.setBounds(122,30,133,25);
		rendererChoice.addItemListener(new ChoiceListener());

		rendererTextField.setEditable(false);
		rendererTextField.setBounds(122,39,133,23);
		// Shares cell (1,1) with rendererChoice and stays hidden until initialize finds the editor
		// read-only.
		add(rendererTextField, new GridBagConstraintsD(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		rendererTextField.setVisible(false);

		templateLabel.setText(rb3.getString("318"));
		templateLabel.setAlignment(Label.RIGHT);
		add(templateLabel, new GridBagConstraintsD(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));  
		templateLabel.setBounds(121,69,117,23);

		// Selecting position 0 in the still-empty choice throws IllegalArgumentException, which is
		// caught and ignored.
		try {
		    templateChoice.select(0);
		}
		catch(IllegalArgumentException ex) {
		}

		add(templateChoice, new GridBagConstraintsD(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		templateChoice.setBounds(122,68,133,25);

		templateTextField.setEditable(false);
		templateTextField.setBounds(122,69,133,23);
		add(templateTextField, new GridBagConstraintsD(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		templateTextField.setVisible(false);
        
		// With the row count fixed at 1, GridLayout works out the columns from the component
		// count, so the two checkboxes sit side by side.
		emailCheckboxPanel.setLayout(new GridLayout(1,1,0,0));
 		add(emailCheckboxPanel, new GridBagConstraintsD(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));

		emailCheckboxPanel.setBounds(372,11,162,23);

    	// When signing is not configured the checkbox is hidden but still added, and save still
    	// writes its state to the template.
    	if (!SIGNING_REQUIRED) {
			electronicIdentification.setVisible(false);
		}

		
		electronicIdentification.setLabel("XSigning Required");
		emailCheckboxPanel.add(electronicIdentification);
		electronicIdentification.setBounds(0,0,162,23);

		emailCheckbox.setLabel("XSend E-mail Notification");
		emailCheckboxPanel.add(emailCheckbox);
		emailCheckbox.setBounds(0,0,162,23);


		// Added to the same cell as taskTextField. initialize later removes whichever of the two
		// the editor's mode does not need.
		add(taskChoice, new GridBagConstraintsD(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
	   

	
		taskChoice.setBounds(96,10,100,25);
		taskChoice.addItemListener(new TaskChoiceListener());
	
		instructionsLabel.setText(rb3.getString("319"));
		instructionsLabel.setAlignment(Label.RIGHT);
		instructionsLabel.setBounds(0,98,117,23);
		add(instructionsLabel, new GridBagConstraintsD(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));  


	
		// The instructions area spans two columns and has weight 1.0 in both directions, so it
		// takes all the spare space when the panel is resized.
		add(instructionsTextArea, new GridBagConstraintsD(1, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 10), 0, 0));

		instructionsTextArea.setBounds(122,98,479,223);


		generateXMLButton.setLabel(rb3.getString("320"));
	    generateXMLButton.setEnabled(true);
        generateXMLButton.setBounds(453,5,87,23);
        generateXMLButton.setBackground(Color.lightGray);
	    // Adding with a constraints object sets the component's constraints again. The button
	    // therefore ends up at cell (2,2), and the (2,0) constraints set just below are replaced.
	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.gridx = 2;
	    constraints.gridy = 0;
	    constraints.anchor = GridBagConstraints.EAST; 
	    constraints.fill = GridBagConstraints.NONE; 
	    constraints.insets =  new Insets(5, 0, 0, 10); 
	    ((GridBagLayout)getLayout()).setConstraints(generateXMLButton, constraints);

	    add(generateXMLButton, new GridBagConstraintsD(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

	    GenerateXmlAction action = new GenerateXmlAction();
	    generateXMLButton.addActionListener(action);

    }
	
    /**
     * Forwards only events whose source is the generate button.
     */
    class GenerateXmlAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == generateXMLButton)
				generateXMLButton_ActionPerformed(e);
		}
    }

    /**
     * To pressed the Popup the xml generated code in the popup Dialog. The Xml code is generated from the 
     * contextSignature of the Template.
     */

	void generateXMLButton_ActionPerformed(ActionEvent event)
	{


		// The work runs on a new thread, so the AWT event thread returns at once while the dialog
		// is filled.
		GenerateThread thread = new GenerateThread();
		thread.start();
    }


    /**
     * Assembles the skeleton in a fixed order. The variable section opens form and the signature
     * section closes form and taskform, so the sections must be appended in this sequence for the
     * tags to nest.
     */
    class GenerateThread extends Thread {

		/**
		 * On any exception the partly filled dialog is disposed and the error is shown. The
		 * finally block restores the cursor and clears the context group in every case.
		 */
		public void run() {
		  GenerateProgress progress = null;
		  try {	
			WTContext.setContextGroup(threadGroup);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			progress = new GenerateProgress(Util.getParentFrame(WfAssignedActivityTemplateTask.this), false);
			progress.setVisible(true);
			progress.appendText(getStaticXMLContentHeader());
		    progress.appendText(getVariableNameForXMLContent());
			progress.appendText(getRoutingEventForXMLContent()); // for xml contax of event.
			progress.appendText(getVotingEventForXMLContent());  // for vote need to generate xml contax.
			progress.appendText(getElectronicSignForXMLContent()); // electronic signature section and closing tags
			progress.enableOK();
		  }
		  catch(Exception ex) {
		    if (progress != null) {
			 progress.dispose();
		    }
		    Util.displayException(WfAssignedActivityTemplateTask.this, ex);
		  }
		  finally {
		    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    WTContext.setContextGroup(null);
		  }
		}


	/**
	 * Every value and display name in the header is left empty, as a template for form authors to
	 * fill in.
	 */
	public String getStaticXMLContentHeader() {
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		xmlContent.append( "<taskform>\n" );
		xmlContent.append( "<!-- header portion contains an informative data which can be map with appropriate non interactive field on the form. -->\n");
		xmlContent.append("<header>\n");

		
		xmlContent.append("<taskname></taskname>\n");
		xmlContent.append("<instruction displayname=\"\"></instruction>\n");

		xmlContent.append("<processinitiator displayname=\"\"></processinitiator>\n");		
		xmlContent.append("<priority displayname=\"\"></priority>\n");
		xmlContent.append("<assignee displayname=\"\"></assignee>\n");
		xmlContent.append("<duedate displayname=\"\"></duedate>\n");

		xmlContent.append("<role displayname=\"\"></role>\n");
		xmlContent.append("<process displayname=\"\"></process>\n");		
		xmlContent.append("<container displayname=\"\"></container>\n");
		xmlContent.append("<pbo displayname=\"\"></pbo>\n");
		
		xmlContent.append( "<!-- projectdetails portion contain project related data can be utilized when workflow process started through project link context only. -->\n");
		xmlContent.append("<projectdetails>\n");
		xmlContent.append("<projectname displayname=\"\" link=\"\"></projectname>\n");
		xmlContent.append("<owner displayname=\"\"></owner>\n");
		xmlContent.append("<hostorganization displayname=\"\"></hostorganization>\n");
		xmlContent.append("<description displayname=\"\"></description>\n");
		xmlContent.append("</projectdetails>\n");		

		xmlContent.append( "</header>\n" );
		return xmlContent.toString();
	}

	   /**
		* Parse the context signature and generate the xml contax for each variable present into the context signature. 
		*/
		
	    public String getVariableNameForXMLContent() throws Exception
	    {
		  	// Opens the form element, which getElectronicSignForXMLContent closes later.
		  	StringBuffer xmlContent = new StringBuffer();
		  	xmlContent.append("<form>\n");

		  	WfVariableInfo[] variables = wfAssignedActivityTemplateEditor.getContextSignature().getVariableList();

		  	// Numbering starts at 1 and moves on for each variable passed to activityVariableXML,
		  	// even when that call returns an empty string. Example: x hidden, y a WTObject that is
		  	// not a principal, team or enumerated type, z a String. x is skipped uncounted, y uses
		  	// 1 but emits nothing, and z emits variable2.
		  	int _index=1;
		  	for( int i=0; i < variables.length; i++ ) {

		  		if( showVariable(variables[i].getName(),variables[i].isVisible()) ) {
					try
					{
						xmlContent.append( activityVariableXML( variables[i],_index ) );
						_index++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						throw e;
					}
    	    	}
		  	}

 			return xmlContent.toString();	  
	    }
	    
	    /**
	     * Returns one placeholder element named variable plus the index. Types that do not extend
	     * WTObject always get an empty element. Principals, Team, TeamTemplate and enumerated
	     * types get a selection skeleton unless the variable is read-only. All other WTObject
	     * types return an empty string.
	     */
	    String activityVariableXML(WfVariableInfo varInfo,int semiticIndex) throws WTException
	    {
			StringBuffer xmlContent = new StringBuffer("");
			String name = varInfo.getName();
			Class varClass = varInfo.getVariableClass();
			String varClsName = varInfo.getTypeName();
			
			if ( !showVariable(name,varInfo.isVisible()) )
			    return "";
		
			// Both branches below append the same empty element, so every type outside WTObject
			// ends up with identical output.
			if (!WTObject.class.isAssignableFrom(varClass)) {
					
	    		if (varInfo.getTypeName().equals("java.lang.String") ||
					varInfo.getTypeName().equals ("int") || varInfo.getTypeName().equals("float") ||
					varInfo.getTypeName().equals("java.util.Date")  || varInfo.getTypeName().equals("wt.workflow.engine.WfDueDate") ||
					varInfo.getTypeName().equals("java.net.URL") || varInfo.getTypeName().equals("java.lang.Boolean") || varInfo.getTypeName().equals("boolean") )  {

					xmlContent.append("<variable"+semiticIndex+" displayname=\"\">");
		  			xmlContent.append("</variable"+semiticIndex+">\n");
		  			return xmlContent.toString();
					
				}else {
					xmlContent.append("<variable"+semiticIndex+" displayname=\"\">");
		  			xmlContent.append("</variable"+semiticIndex+">\n");
		  			return xmlContent.toString();
				}

			} else {
				// Principals, teams and enumerated types get a selected value and two sample
				// items, matching a drop-down control on the form.
				if (WTPrincipal.class.isAssignableFrom(varClass) ||
					varClsName.equals("wt.team.Team") ||
					varClsName.equals("wt.team.TeamTemplate") ||
					EnumeratedType.class.isAssignableFrom(varClass) ) {
						if(varInfo.isReadOnly()){

							xmlContent.append("<variable"+semiticIndex+" displayname=\"\">");
		  					xmlContent.append("</variable"+semiticIndex+">\n");
		  					return xmlContent.toString();
						} else {

							xmlContent.append("<variable"+semiticIndex+" displayname=\"\">\n");
							xmlContent.append("<displayvalue>\n");
							xmlContent.append("<selected></selected>\n");
							xmlContent.append("<items>\n");
							xmlContent.append("<item id=\"\"></item>\n");
							xmlContent.append("<item id=\"\"></item>\n");
							xmlContent.append("</items>\n");
							xmlContent.append("</displayvalue>\n");
		  					xmlContent.append("</variable"+semiticIndex+">\n");
		 					return xmlContent.toString();
						}
				}
				else
				{
					
	    	  		return "";
				}
			    
			    
			}
	    	
	    	}  

	   /**
		* Returns sample xml content for the routing events.
		*/
	    public String getRoutingEventForXMLContent()
	    {
		
			// Two sample event elements. Authors repeat or remove them to match the activity's
			// actual events.
			StringBuffer xmlContent = new StringBuffer();
	
			xmlContent.append( "<!-- event element represent Events defined in the workflow activity. This element can be used for both manual and ManualExclusive type of event. The form control is considered to be checkbox for manual and radiobutton for ManualExclusive. data always 0 or 1 for events. -->\n");

			xmlContent.append("<event displayname=\"\"></event>\n");
			xmlContent.append("<event displayname=\"\"></event>\n");

 			return xmlContent.toString();
		}

	   /**
		* Explicit xml content of the voting type of the event.
		*/
		
	    public String getVotingEventForXMLContent()
	    {

			// Two sample vote elements, for radio-button voting controls.
			StringBuffer xmlContent = new StringBuffer();
			xmlContent.append( "<!-- vote element can be utilized in LifecycleRelated task type such as review, promote. Form control should always be radio button. -->\n");

			xmlContent.append("<vote displayname=\"\"></vote>\n");
			xmlContent.append("<vote displayname=\"\"></vote>\n");

 			return xmlContent.toString();
		}
		
	
	   /**
		* Explicit xml contac of the Electronic signature.
		*/
		
	    public String getElectronicSignForXMLContent()
	    {

			// Besides the signature section, this closes the form and taskform elements opened
			// earlier, so it must be the last section appended.
			StringBuffer xmlContent = new StringBuffer();
			xmlContent.append("<elcsig>\n");
			xmlContent.append("<vfm>Electronic signature</vfm>\n");
  			xmlContent.append("<password displayname=\"\"></password>\n");
			xmlContent.append("<usrname  displayname=\"\"></usrname>\n");
		 	xmlContent.append("</elcsig>\n");
		 	xmlContent.append("</form>\n");
		 	xmlContent.append("</taskform>\n");
 			return xmlContent.toString();
		}

		/**
		 * Hides variables that are marked invisible, as well as instructions and
		 * primaryBusinessObject, which the header already covers.
		 */
		private boolean showVariable(String varName, boolean isVisible) {

			if ( isVisible == false )
				return false;

			if (varName.equals("instructions")) {
				return false;
			}
			if (varName.equals("primaryBusinessObject")) {
				return false;
			}

			return true;
		}

	}
}
