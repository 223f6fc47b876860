/*
 * Edits the subject, message body, message template and subject check flag of a notification
 * method template, all kept as default values of named variables in the template's context
 * signature. initialize copies those defaults into the widgets. save checks the subject and writes
 * the widget values back, creating the subjectCheck variable if it is missing. reinitialize fills
 * a shared popup with the container's variable names. Each variable button sets which text widget
 * receives the insertion and shows the popup, and picking an entry inserts the name in braces at
 * that widget's caret.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfVariableInfo;

final class WfNotifierMessage extends Panel {

    static private final String versionID =
    	"$Header: /Windchill/current/wt/clients/workflow/definer/WfNotifierMessage.java 5     12/21/98 11:05a Dev $";

    /**
     * Owning editor, set by the constructor: it supplies the template, its editability, the
     * container whose variables fill the popup, and the message template names.
     */
    WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor = null;
    
    /**
     * Shared by both variable buttons; reinitialize creates it, and it is null until then.
     */
    PopupMenu popup = null;
    /**
     * Text widget that gets the next variable picked from the popup; the variable button pressed
     * last sets it.
     */
    TextComponent insertable = null;
    /**
     * Template name read from the context or picked in the Choice; save reads the Choice itself,
     * not this field.
     */
    String msg_template = null;
    WfVariableInfo msgTemplateVarInfo = null;

    /**
     * Loads widget state from the template's context signature. If a variable is absent, its
     * widget keeps its current content. Needs the editor passed to the constructor.
     */
    void initialize() {

	WfInternalMethodTemplate wfTemplate =
	    (WfInternalMethodTemplate)wfInternalMethodTemplateEditor.getWfTemplate();
	ResourceBundle resources =
	    ResourceBundle.getBundle(
		"wt.clients.workflow.definer.DefinerRB",
		WTContext.getContext().getLocale());

	ProcessDataInfo ctx = wfTemplate.getContextSignature();
	
	subjectLabel.setText(resources.getString("331"));
	subjectVariableButton.setLabel(resources.getString("193") + ">");

	messageVariableButton.setLabel(resources.getString("193") + ">");
	
	WfVariableInfo subjectVarInfo = ctx.getVariableInfo("subject");
	if (subjectVarInfo != null) {
	    // The default is cast to String, so this variable must hold a String default.
	    subjectTextField.setText((String)subjectVarInfo.getDefaultValue());
	}

	WfVariableInfo messageVarInfo = ctx.getVariableInfo("message");
	if (messageVarInfo != null) {
	    messageTextArea.setText((String)messageVarInfo.getDefaultValue());
	}

	msgTemplateVarInfo = ctx.getVariableInfo("msgTemplateName");
	// A missing msgTemplateName variable gives null, which the choice list treats as the
	// NotificationRobot template.
	msg_template = (msgTemplateVarInfo != null) ? (String)msgTemplateVarInfo.getDefaultValue() : null;
	initializeTemplateNameChoiceList(msg_template);
	msgTemplateChoice.setEnabled(true);
	//Check Boxs for subject
	WfVariableInfo subjectCheckVarInfo = ctx.getVariableInfo("subjectCheck");
	if (subjectCheckVarInfo != null) {
	        System.out.println("subjectCheck.getDefaultValue() :: "+subjectCheckVarInfo.getDefaultValue());
		// The default must be a non-null Boolean, or the cast or unboxing throws.
		subjectCheckbox.setState(((Boolean)subjectCheckVarInfo.getDefaultValue()).booleanValue());
	} else {
	        System.out.println("subjectCheck. is null:: ");
	        //Defaut Value for Checkboxs is 'false'.
		subjectCheckbox.setState(false);
	}

	// A read-only editor locks every input, including the checkbox, so the checkbox handler can
	// never make the subject editable again.
	if (!wfInternalMethodTemplateEditor.isEditable()) {
	    subjectTextField.setEditable(false);
	    messageTextArea.setEditable(false);
	    msgTemplateChoice.setVisible(true);
	    msgTemplateChoice.setEnabled(false);
	    subjectCheckbox.setEnabled(false);
	}
	// When checked, no subject is typed here, so the field and its variable button are locked.
	// When unchecked, both follow the editor's editability, so a read-only editor keeps them
	// locked.
	if (subjectCheckbox.getState() == true) {
	      subjectTextField.setEditable(false);
	      subjectVariableButton.setEnabled(false);
	}
	else {
	      subjectTextField.setEditable(wfInternalMethodTemplateEditor.isEditable());
	      subjectVariableButton.setEnabled(wfInternalMethodTemplateEditor.isEditable());
	}
    }

    /**
     * Fills the variable popup from the container's context variables, creating it on the first
     * call. The variable buttons call popup.show, so this must run before either button is pressed.
     */
    public void reinitialize() {
	WfInternalMethodTemplate wfTemplate =
	    (WfInternalMethodTemplate)wfInternalMethodTemplateEditor.getWfTemplate();

	WfVariableInfo varInfos[] =
            wfInternalMethodTemplateEditor.getContainer().getContextSignature().getVariableList();

        // The popup is created and registered once. Later calls reuse it and only replace its
        // items, so repeated calls do not add more listeners.
        if (popup == null) {
            popup = new PopupMenu();
            this.add(popup);
            popup.addActionListener(new VariableActionListener());
        }
	popup.removeAll();
	// Adds one item per context variable, labelled with its name; that label is the action command
	// VariableActionListener reads.
	for (int i = 0; i < varInfos.length; i++) {
	    popup.add(varInfos[i].getName());
	}
    }

    class VariableActionListener implements ActionListener {
        /**
         * Splices {name} into insertable at the caret and moves the caret past it. Example: text
         * "Dear " with caret 5 and item "owner" gives "Dear {owner}" with caret 12.
         */
        public void actionPerformed(ActionEvent evt) {
	    int caret = insertable.getCaretPosition();
	    String variable = "{" + evt.getActionCommand() + "}";
	    StringBuffer strBuf = new StringBuffer(insertable.getText());
	    strBuf.insert(caret, variable);
	    insertable.setText(strBuf.toString());
	    insertable.setCaretPosition(caret + variable.length());
	    insertable.requestFocus();
        }
    }

    /**
     * Checks the subject before writing any variable, so a thrown WTException leaves the context
     * signature unchanged. Each existing variable gets its widget's value as its new default; only
     * subjectCheck is created when missing.
     */
    void save() throws WTException {

	WfInternalMethodTemplate wfTemplate =
	    (WfInternalMethodTemplate)wfInternalMethodTemplateEditor.getWfTemplate();
	ProcessDataInfo ctx = wfTemplate.getContextSignature();
	String value = subjectTextField.getText();
	   System.out.println("Subject Checkbox :: "+subjectCheckbox.getState());

	//subject can be EMPTY if Checkbox is ON
	if (value.length() == 0 && subjectCheckbox.getState()==false) {
	    Object obj[] = { null };
	    throw new WTException(
		null, "wt.clients.workflow.definer.DefinerRB", DefinerRB.REQUIRED_SUBJECT, obj);
	}
	// The subject's maximum length is the upper limit of the template's name attribute. Example:
	// with a limit of 60, a 61-character subject throws SUBJECT_TOO_LARGE carrying the text and
	// 60.
	int size = Util.getUpperLimit(wfTemplate, "name");
	if (value.length() > size) {
	    Object obj[] = { value, new Integer(size) };
	    throw new WTException(
		null, "wt.clients.workflow.definer.DefinerRB", DefinerRB.SUBJECT_TOO_LARGE, obj);
	}
	WfVariableInfo subjectVarInfo = ctx.getVariableInfo("subject");
	if (subjectVarInfo != null) {
	    subjectVarInfo.setDefaultValue(value);
	}

	WfVariableInfo messageVarInfo = ctx.getVariableInfo("message");
	if (messageVarInfo != null) {
	    messageVarInfo.setDefaultValue(messageTextArea.getText());
	}
	
	WfVariableInfo msgTemplateVarInfo = ctx.getVariableInfo("msgTemplateName");
	if (msgTemplateVarInfo != null) {
	    // Stores the visible selection, which is null when the Choice has no items.
	    msgTemplateVarInfo.setDefaultValue(msgTemplateChoice.getSelectedItem());
	}
	// If "subjectCheck" does not exist yet, a hidden, optional, local Boolean variable is added
	// with the checkbox state as its default.
	WfVariableInfo subjectCheckVarInfo = ctx.getVariableInfo("subjectCheck");
	if (subjectCheckVarInfo != null) {
	    subjectCheckVarInfo.setDefaultValue((subjectCheckbox.getState())?Boolean.TRUE:Boolean.FALSE);
	    System.out.println("subjectCheck  != null :: "+subjectCheckVarInfo.getDefaultValue());
	} else {
	    //if subjectCheck does not exist, create one.
	    System.out.println("subjectCheck  == null");
	    
	    WfVariableInfo variableNew = WfVariableInfo.newWfVariableInfo();
	    variableNew.setName("subjectCheck");
	    variableNew.setTypeName("java.lang.Boolean");
	    variableNew.setRequired(false);
	    variableNew.setVisible(false);
	    variableNew.setDefaultValue((subjectCheckbox.getState())?Boolean.TRUE:Boolean.FALSE);
	    variableNew.setDestination(WfDestination.LOCAL);
	    ctx.addVariableInfo(variableNew);
	    
	}
 
    }

    /**
     * Builds a four-row grid. Row 0 holds the subject label, field and variable button; row 1 the
     * template label and Choice; row 2 the checkbox label and checkbox. Row 3 is the message area
     * spanning two columns, with its variable button beside it. The constraints passed with each
     * add are the ones the layout keeps, replacing those set just before.
     */
    WfNotifierMessage(WfInternalMethodTemplateEditor wfEditor) {
	ResourceBundle resources =
	    ResourceBundle.getBundle(
		"wt.clients.workflow.definer.DefinerRB",
		WTContext.getContext().getLocale());
	this.wfInternalMethodTemplateEditor = wfEditor;

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	setLayout(gridBagLayout1);
	setSize(534,279);
	subjectLabel.setText(resources.getString("331"));
        subjectLabel.setAlignment(Label.CENTER);
	subjectLabel = new Label("Subject:", Label.CENTER);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        ((GridBagLayout)getLayout()).setConstraints(subjectLabel, gridBagConstraints);
        add(subjectLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
	subjectTextField = new TextField();
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        ((GridBagLayout)getLayout()).setConstraints(subjectTextField, gridBagConstraints);
        add(subjectTextField, new GridBagConstraintsD(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	subjectVariableButton.setLabel(resources.getString("193") + ">");
        add(subjectVariableButton, new GridBagConstraintsD(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
	subjectVariableButton.setBackground(Color.lightGray);
	msgTemplateLabel.setText(resources.getString("332"));
        msgTemplateLabel.setAlignment(Label.CENTER);
	msgTemplateLabel = new Label(resources.getString("332"), Label.CENTER);
        gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        ((GridBagLayout)getLayout()).setConstraints(msgTemplateLabel, gridBagConstraints);
        add(msgTemplateLabel, new GridBagConstraintsD(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        ((GridBagLayout)getLayout()).setConstraints(msgTemplateChoice, gridBagConstraints);
        add(msgTemplateChoice, new GridBagConstraintsD(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 10), 0, 0));
	subjectCheckboxLabel.setText(resources.getString("399"));
        subjectCheckboxLabel.setAlignment(Label.CENTER);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        ((GridBagLayout)getLayout()).setConstraints(subjectCheckboxLabel, gridBagConstraints);
        add(subjectCheckboxLabel, new GridBagConstraintsD(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
	subjectCheckbox = new Checkbox();
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        ((GridBagLayout)getLayout()).setConstraints(subjectCheckbox, gridBagConstraints);
        add(subjectCheckbox, new GridBagConstraintsD(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	messageTextArea = new TextArea("", 4, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
	gridBagConstraints.weightx = 1.0D;
	gridBagConstraints.weighty = 1.0D;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        ((GridBagLayout)getLayout()).setConstraints(messageTextArea, gridBagConstraints);
        // Weight 1.0 in both directions lets the message area take any extra space when the panel
        // grows.
        add(messageTextArea, new GridBagConstraintsD(0, 3, 2, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	messageVariableButton.setLabel(resources.getString("193") + ">");
        // Anchored north so the button stays at the top of the growing message row.
        add(messageVariableButton, new GridBagConstraintsD(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
	messageVariableButton.setBackground(Color.lightGray);

	// One listener per event kind sends each event to the handler for its source widget.
	SymAction lSymAction = new SymAction();
	subjectVariableButton.addActionListener(lSymAction);
	messageVariableButton.addActionListener(lSymAction);
	SymItem lSymItem = new SymItem();
	msgTemplateChoice.addItemListener(lSymItem);
	subjectCheckbox.addItemListener(lSymItem);
    }

    /**
     * The constructor assigns new instances to several of these before adding them to the panel.
     * Handlers use whatever the fields hold when the event arrives.
     */
    Label subjectLabel = new Label();
    TextField subjectTextField = new TextField();
    Button subjectVariableButton = new Button();
    TextArea messageTextArea = new TextArea("", 4, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
    Button messageVariableButton = new Button();
    Label msgTemplateLabel = new Label();
    Choice msgTemplateChoice = new Choice();
    Label subjectCheckboxLabel = new Label();
    Checkbox subjectCheckbox = new Checkbox();

    class SymAction implements ActionListener {
	public void actionPerformed(ActionEvent event) {
	    Object object = event.getSource();
	    if (object == subjectVariableButton)
		subjectVariableButton_ActionPerformed(event);
	    else if (object == messageVariableButton)
		messageVariableButton_ActionPerformed(event);
	    
	}
    }

    class SymItem implements ItemListener {
	public void itemStateChanged(ItemEvent event) {
	    Object object = event.getSource();
	    
	    System.out.println("itemStateChanged :: "+object);
	    if (object == msgTemplateChoice)
		msgTemplateChoice_ItemStateChanged(event);
	    if (object == subjectCheckbox)
		subjectCheckbox_ItemStateChanged(event);
	}
    }

    /**
     * Sends the next popup pick to the subject field and shows the popup just below this button,
     * in panel coordinates.
     */
    void subjectVariableButton_ActionPerformed(ActionEvent event) {
	insertable = subjectTextField;
        popup.show(this,
		   subjectVariableButton.getLocation().x,
		   subjectVariableButton.getLocation().y + subjectVariableButton.getSize().height);
    }

    /**
     * Same as the subject button, but sends insertions to the message area.
     */
    void messageVariableButton_ActionPerformed(ActionEvent event) {
	insertable = messageTextArea;
        popup.show(this,
		   messageVariableButton.getLocation().x,
		   messageVariableButton.getLocation().y + messageVariableButton.getSize().height);
    }

    /**
     * Index 0 is ignored, so msg_template stays as it was; any other pick stores the trimmed name
     * and reselects the same index.
     */
    void msgTemplateChoice_ItemStateChanged(ItemEvent event) {
	int pos = msgTemplateChoice.getSelectedIndex();
	if ( pos == 0 ) {
	    return;
	}
	
	msg_template = msgTemplateChoice.getSelectedItem().trim();
	msgTemplateChoice.select(pos);
    }

    //Template names carry a locale suffix (e.g. Template_en_US...);
    //only the part before "_en_US" is listed
    void initializeTemplateNameChoiceList(String msg_template) {
	// Rebuilds the Choice from the editor's template names, then selects the name given.
	String tempstring = "";
	int j;
	Enumeration temps = wfInternalMethodTemplateEditor.getNotifyRobotMsgTemplates().elements();

	msgTemplateChoice.removeAll();
	while (temps.hasMoreElements()) {
	    String name = (String)temps.nextElement();
	    // A name is listed only if _en_US occurs after at least one character. A name starting
	    // with it gives j == 0 and a name lacking it gives -1; both are dropped.
	    j = name.indexOf("_en_US");
	    if (j > 0) {
		String addName = new String (name.substring(0,j));
		// Excluded names are never offered, so a stored default equal to one of them finds no
		// match below.
		if( !addName.equals("General")
		    && !addName.equals("GeneralPlain")
		    && !addName.equals("GeneralSubject")
		    && !addName.equals("NotificationRobotSubject")
		    ) {
		    msgTemplateChoice.addItem(addName);
		}
	    }
	}


	int numItems = msgTemplateChoice.getItemCount();

	// This assignment changes only the parameter, which hides the field; the field keeps its null
	// or empty value.
	if ( msg_template == null || msg_template.equals("") ) {
	    msg_template = "NotificationRobot";
	}

	// The first exact match wins. With no match, the Choice keeps the selection AWT gave it, the
	// first item added.
	for (int kk = 0; kk < numItems; kk++) {
	    if ( msgTemplateChoice.getItem(kk).equals(msg_template) ) {
		msgTemplateChoice.select(kk);
		break;
	    }
	}
    }

    /**
     * Unchecking always makes the subject editable. A read-only editor never reaches this, because
     * initialize disabled the checkbox.
     */
    void subjectCheckbox_ItemStateChanged(ItemEvent event) {
       System.out.println("Checkbox event");
	if (subjectCheckbox.getState()) {
	      subjectTextField.setEditable(false);
	      subjectVariableButton.setEnabled(false);
	}
	else {
	      subjectTextField.setEditable(true);
	      subjectVariableButton.setEnabled(true);
	}
        
    }

}
