/*
 * Edits a workflow robot template that calls a server method, and shows it as a name field, a
 * robot type and a primary business object. The type and business object each appear as either a
 * choice or a read-only text field, picked by the editor's editability. The constructor lays out
 * the widgets and fills the robot type choice. initialize() then selects the stored type and
 * business object, and it loads a detail sub-panel for setState or checkoutTo. The item listener
 * swaps that sub-panel and can retitle the frame when the type changes. save() maps the chosen
 * type label back to a service name, method name and signature, and it rewires the process link's
 * variable maps for the chosen business object.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.shape.HorizontalLine;

import wt.fc.WTObject;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;

/**
 * UI to edit template of internal method. The user not only will
 * be able to specify the Robot's name but also the choose the robot type from a
 * choice box.
 */
public class WfInternalMethodTemplatePanel extends WfTemplateObjectPanel
{

  private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WfInternalMethodTemplatePanel.java 10    12/02/98 4:29p Sbl $";
  /**
   * Variable name that save() puts first in every signature it builds; setPrimaryBusinessObject()
   * replaces it with the chosen item before the signatures are written.
   */
  private String primary_business_object = "primaryBusinessObject";

  /**
   * Editor passed to the constructor; it supplies the template, subtype, checkpoint flag, refresh
   * type and editability read throughout this panel.
   */
  WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor = null;

  /**
   * The detail sub-panel now in the Center slot, removed before another is added so only one shows
   * at a time.
   */
  private Panel lastUsedPanel = null;
  /**
   * Created once by LoadSetStateRobotPanel() and then reused, so its edits survive switching the
   * type away and back; save() and cancel() call it when the setState type is selected.
   */
  private WfSetState setstatepanel = null;
  /**
   * Created once by LoadCheckOutPanel() and reused; save() calls its save() before writing the
   * checkoutTo signature.
   */
  private WfCheckoutAs checkoutpanel = null;
  /**
   * Context signature loaded by initializeParameterCombo(); setPrimaryBusinessObject() looks up
   * variable infos in it, so initialize() must run before save().
   */
  ProcessDataInfo data_info = null;
  /**
   * Business object name now mapped in the process link, taken from the stored signature; while it
   * is null, setPrimaryBusinessObject() leaves the variable maps untouched.
   */
  String origionalPBO = null;
  /**
   * Fetched on the first setPrimaryBusinessObject() call and cached for later saves.
   */
  ProcessStepTemplateLink processLink=null;


  /**
   * Adds no tabs, because the constructor builds this panel's whole layout.
   */
  protected void addTabs() { }

  /**
     * Initialize item for internal method robot
     * @exception WTException
     */
  protected void initialize() throws WTException
  {
      ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());

      WfInternalMethodTemplate template = ( WfInternalMethodTemplate ) wfInternalMethodTemplateEditor.getWfTemplate();
      // The business object choice is filled first so that the stored signature below can be
      // selected in it.
      initializeParameterCombo();

      SignatureVector sv = template.getSignature();
      if ( !sv.isEmpty() )
      {
          // The first signature element is the business object variable name; the other elements
          // that save() appends for some types are not read back here.
          String signature = ( String ) sv.elementAt( 0 );
          primaryBusObjChoice.select( signature );
          primaryBusObjTextField.setText( signature );
          origionalPBO = signature;
      } //end if ( !sv.isEmpty() )


      String methodname = template.getMethodName();

        if(methodname != null )
       {
            // Each stored method name selects the type label under the same bundle key that save()
            // maps back to that method, so a template keeps its type when reopened. A method name
            // that matches none of these leaves the selection made by initializeRobotCombo().
            if( methodname.equals( "submit" ) )
               robotTypeChoice.select(  res.getString( "98" )  );
            else if( methodname.equals( "promote" ) )
               robotTypeChoice.select(  res.getString( "99" )  );
            else if( methodname.equals( "demote" ) )
               robotTypeChoice.select(  res.getString( "100" )  );
            else if( methodname.equals( "deny" ) )
               robotTypeChoice.select(  res.getString( "101" )  );
            else if( methodname.equals( "drop" ) )
               robotTypeChoice.select(  res.getString( "102" )  );
            else if( methodname.equals( "checkoutTo" ) )
            {
               robotTypeChoice.select(  res.getString( "104" )  );
               // This type has extra settings, so its detail panel goes into the Center slot.
               LoadCheckOutPanel();
            }
            else if( methodname.equals( "checkin" ) )
               robotTypeChoice.select(  res.getString( "105" )  );
            else if( methodname.equals( "setState" ) )
            {
               robotTypeChoice.select(  res.getString( "153" )  );
               LoadSetStateRobotPanel();
            }


            else if( methodname.equals( "checkPoint" ) )
            {
               robotTypeChoice.select(  res.getString( "397" )  );
               // A checkpoint robot keeps its type, so the choice is locked.
               robotTypeChoice.setEnabled( false );
            }

       }
       // Mirrors the selection into the read-only field that shows when the editor is not
       // editable.
       robotTypeTextField.setText( robotTypeChoice.getSelectedItem() );

       // Must follow the type selection, since initializeRobotName() compares the selected type
       // with the template name.
       initializeRobotName();

  }



  // Lets the set-state panel discard its edits
  protected void cancel() throws WTException
  {
      ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());
      // Only the set-state sub-panel holds edits to discard; every other type has nothing to
      // cancel.
      if( robotTypeChoice.getSelectedItem().equals( res.getString( "153" ) ) )
          setstatepanel.cancel();
  }
  /**
     * Save item for internal method robot
     * @exception WTException
     */
  protected void save() throws WTException
  {
      // The trimmed name must be non-empty; otherwise the else branch throws a required-name
      // exception.
      String robotName = robotNameTextField.getText().trim();
      if(  !robotName.equals( "" ) && robotName != null   ) {
          // a robot may not reuse the name of a checkpoint robot
          Enumeration elements= wfNodeTemplateEditor.getBatchContainer().elements();
          while(elements.hasMoreElements()){
              Object obj=elements.nextElement();
              if(obj instanceof WfInternalMethodTemplate)
              {
                  WfInternalMethodTemplate robot = (WfInternalMethodTemplate)obj;
                  String robotname = robot.getName();
                  System.out.println("RobotName:: " + robotname);
                  if(robot.getMethodName().equals( "checkPoint" ) && robotName.equals(robotname))
                  {
                      System.out.println("Exception check");
                      Object[] args = { "CheckPoint" };
                      throw new WTException( (Throwable) null,  "wt.clients.workflow.definer.DefinerRB",DefinerRB.NAME_ALREADY_EXIST,args );
                  }
              }
          }

          wfNodeTemplateEditor.replaceWfTemplate();

          //set the method's name based on subtype name
          ResourceBundle res = ResourceBundle.getBundle(
              "wt.clients.workflow.definer.DefinerRB",
              WTContext.getContext().getLocale());
          WfInternalMethodTemplate template = ( WfInternalMethodTemplate ) wfInternalMethodTemplateEditor.getWfTemplate();
          // Runs before the branches below so that primary_business_object already holds the
          // chosen variable when the signatures are built.
          setPrimaryBusinessObject( );

          String res1 = WfInternalMethodTemplateEditor.getSubtypeName( "sendNotification" );
          // When getSubtypeName returns this same "sendNotification" string, saving is left to the
          // superclass and none of the name, service or signature settings below are applied.
          if( ( res1 == "sendNotification" ) )
              super.save();
          else
          {
              // The name goes to both the template and the editor.
              template.setName(robotName);
              wfInternalMethodTemplateEditor.setName( robotName );

              // The selected localized label picks the service, method and a fresh signature whose
              // first element is the business object variable. For example, the label under key 99
              // yields LifeCycleService.promote with a one-element signature. The blank entry
              // matches no branch, so the template keeps its previous service, method and
              // signature.
              String typeName = robotTypeChoice.getSelectedItem();
              if( typeName.equals( res.getString( "105" ) ) )
              {
                  template.setServiceName( "wt.vc.wip.WorkInProgressService" );
                  template.setMethodName( "checkin" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "104" ) ) )
              {
                  // The sub-panel saves first; if it throws, this template's service, method and
                  // signature stay unchanged.
                  checkoutpanel.save();
                  template.setServiceName( "wt.workflow.work.WorkflowService" );
                  template.setMethodName( "checkoutTo" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  // checkoutTo takes four more arguments after the business object, in this fixed
                  // order.
                  signature .addElement( "principals" );
                  signature .addElement( "roles" );
                  signature .addElement( "actors" );
                  signature .addElement( "self" );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "100" ) ) )
              {
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  template.setMethodName( "demote" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "101" ) ) )
              {
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  template.setMethodName( "deny" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "102" ) ) )
              {
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  template.setMethodName( "drop" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "99" ) ) )
              {
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  template.setMethodName( "promote" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "98" ) ) )
              {
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  template.setMethodName( "submit" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "153" ) ) )
              {
                  // Same ordering as checkoutTo: the sub-panel saves before the method name and
                  // signature are set.
                  setstatepanel.save();
                  template.setMethodName( "setState" );
                  template.setServiceName( "wt.lifecycle.LifeCycleService" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  // setState takes the target state as its second signature element.
                  signature .addElement( "aState" );
                  template.setSignature( signature );
              }
              else if( typeName.equals( res.getString( "397" ) ) )
              {
                  template.setMethodName( "checkPoint" );
                  template.setServiceName( "wt.workflow.engine.WfCheckPointService" );
                  SignatureVector signature = new SignatureVector();
                  signature .addElement( primary_business_object );
                  // A checkpoint passes the business object and "self".
                  signature .addElement( "self" );
                  template.setSignature( signature );
              }
          } //end else != sendNotification
     } //if(  !robotName.equals( "" ) ) {
      else
      {
          Object[] args = { null };
          // Reached when the trimmed name is empty.
          throw new WTException( (Throwable) null,  "wt.clients.workflow.definer.DefinerRB",DefinerRB.REQUIRED_NAME,args );
      } //end else

  }

/*
 * get the parameter from the combo box and set it in the template
 *
  */
  private void setPrimaryBusinessObject() throws WTException
  {

      Vector variableInfo = null;
      WfVariableInfo currentMatch = null;
      // Starts as a fresh variable info and is replaced by the context's info for the chosen item
      // when one is selected.
      WfVariableInfo varInfo = WfVariableInfo.newWfVariableInfo();
      if(  primaryBusObjChoice.getSelectedItem() != null && primaryBusObjChoice.getSelectedItem() != ""  )
      {
          primary_business_object = primaryBusObjChoice.getSelectedItem();
          varInfo = data_info.getVariableInfo( primary_business_object );
      }
      if(processLink == null){
          // Looked up once. When the editor's refresh type is non-zero, the fetched link also
          // replaces its copy in the batch container.
          processLink = WfDefinerHelper.service.getProcessStepTemplateLink(  ( WfTemplateObject ) wfInternalMethodTemplateEditor.getWfTemplate() );
          if( ( processLink != null ) && ( wfInternalMethodTemplateEditor.getRefreshType() != 0 ) )
          {
              wfInternalMethodTemplateEditor.getBatchContainer().replace( processLink );
          }
      }
      if( processLink != null )
      {

          WfVariableMap inputMap = ( WfVariableMap ) processLink.getInputVariableMap();
          WfVariableMap outputMap = ( WfVariableMap ) processLink.getOutputVariableMap();


          // Swaps the old business object's input and output pairs for pairs built on the newly
          // chosen one, marks the step variable INOUT, and then records the new name. For example,
          // with origionalPBO "a" and choice "b", the pairs built from "a" are removed, pairs for
          // "b" are added, and origionalPBO becomes "b", so the next save removes the right pair.
          if(  origionalPBO != null )
          {
              inputMap.removePair(  origionalPBO, data_info.getVariableInfo( origionalPBO).getName()  );
              outputMap.removePair(  data_info.getVariableInfo( origionalPBO ).getName(), origionalPBO  );
              inputMap.addPair(  data_info.getVariableInfo( primary_business_object ), varInfo  );
              outputMap.addPair(  varInfo, data_info.getVariableInfo( primary_business_object )  );
              varInfo.setDestination( WfDestination.INOUT );
              origionalPBO = primary_business_object;
          }
      }
  }

  public String getHelpTag()
  {
      ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());
      // Checkpoint robots get their own help tag; every other subtype shares the internal-method
      // one.
      if( wfInternalMethodTemplateEditor.getSubtype().equalsIgnoreCase( res.getString( "397" ) ) )
          return "WFRobotCheckpointHelp";
      return "InternalMethodHelp";
  }


  protected void localize()
  {
    try
    {
        ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());

        // Resets the three label texts from the locale's bundle; any failure is shown to the user,
        // not thrown.
        robotTypeLabel.setText( res.getString( "333" ) );
        robotParameterLabel.setText( res.getString( "334" )  );
        robotNameLabel.setText( res.getString( "311" ) );
    }
    catch(Exception e)
    {
        Util.displayException(e);
    }
  }


  /**
     * initialize the Robot Name field
     */
  private void initializeRobotName()
  {
      WfInternalMethodTemplate template = ( WfInternalMethodTemplate ) wfInternalMethodTemplateEditor.getWfTemplate();
      // An editable editor shows the template name for editing; otherwise the field shows a
      // read-only class name and id.
      if(wfInternalMethodTemplateEditor.isEditable())
      {
          robotNameTextField.setText( template.getName() );
          robotNameTextField.setEditable( true );
      } //end if(wfInternalMethodTemplateEditor.isEditable())
      else
      {
          robotNameTextField.setText( Util.addClassNameAndId(template).toString() );
          robotNameTextField.setEditable( false );
      } //end else
      // The item listener rewrites the name and title only while the name field equals
      // last_robot_name. If the selected type is non-blank and differs from the name, the flag
      // becomes "#", so a user-chosen name is kept unless the field holds "#" itself. Otherwise
      // the flag is the current name, so the next type change renames and retitles.
      if( !robotTypeChoice.getSelectedItem().equals(  template.getName()  ) && !robotTypeChoice.getSelectedItem().trim().equals( "" ) )
          last_robot_name = "#";
      //  String last_robot_name is a flag will be used for easily change Title.
      //  Set it or not is depending on initial robot is user-defined or system-defined.
      else
          last_robot_name = robotNameTextField.getText();

  }

  /**
     * initialize the Robot Type field
     */
  private void initializeRobotCombo()
  {

    // Only one of the choice and the text field sharing this grid cell is made visible.
    if(wfInternalMethodTemplateEditor.isEditable())
    {
        robotTypeChoice.setVisible( true );
    }
    else
    {
        robotTypeTextField.setVisible( true );
    }
    // Disabled while the list is filled; it is re-enabled below.
    robotTypeChoice.setEnabled( false );
    ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());
    Enumeration wfNameList = WfInternalMethodTemplateEditor.getRobotNames().elements();
    // A blank first entry stands for no type chosen; it is selected below until initialize() picks
    // the stored type.
    robotTypeChoice.add("     ");
    while( wfNameList.hasMoreElements() ){
        String wfName = wfNameList.nextElement().toString();
        // A checkpoint editor lists only the checkpoint type, and any other editor lists every
        // type except it.
        if( wfInternalMethodTemplateEditor.isCheckPoint() && wfName.equals( res.getString( "397" ) ) )
            robotTypeChoice.add(  wfName  );
        else if( !wfInternalMethodTemplateEditor.isCheckPoint() && !wfName.equals( res.getString( "397" ) ) )
            robotTypeChoice.add(  wfName  );
    } //end while ( wfNameList.hasMoreElements() )


    // The blank entry means the count is at least one, so the choice is always enabled and entry 0
    // selected here; initialize() may disable it again for a checkpoint.
    robotTypeChoice.setEnabled( robotTypeChoice.getItemCount() > 0 );
    if( robotTypeChoice.getItemCount() > 0 )
        robotTypeChoice.select(0);
    robotTypeTextField.setText( robotTypeChoice.getSelectedItem() );
  }

  /**
     * Initialize the Primary Business Object field
     */
  private void initializeParameterCombo()
  {
    // Shows either the choice or the read-only field, per editability.
    if( wfInternalMethodTemplateEditor.isEditable() )
        primaryBusObjChoice.setVisible( true );
    else
        primaryBusObjTextField.setVisible( true );
    // Cleared first so that repeated initialization does not duplicate entries.
    primaryBusObjChoice.removeAll();

    WfVariableInfo[] valueList;
    int i;
    Vector entries;

    data_info = wfNodeTemplateEditor.getContainer().getContextSignature();
    valueList = data_info.getVariableList();
    entries = new Vector( valueList.length );

    try
    {
        for( i = 0; i < valueList.length; ++i )
        {
            // Only variables whose class is WTObject or a subclass of it are offered as the
            // business object.
            if( WTObject.class.isAssignableFrom(valueList[i].getVariableClass() ) )
            {
                primaryBusObjChoice.add( valueList[i].getName() );
            } //end if
        }//end for
        if( primaryBusObjChoice.getItemCount() > 0 )
        {
            // Defaults to the first candidate; initialize() then selects the stored signature if
            // there is one.
            primaryBusObjChoice.select( 0 );
        }
        primaryBusObjTextField.setText( primaryBusObjChoice.getSelectedItem() );

        validate();
    }
    catch ( Exception e )
    {
        Util.displayException( this, e );
    }
  }

  private void LoadSetStateRobotPanel()
  {


  	  try
  	  {
          // Drops whichever detail panel is showing, then creates the set-state panel on first use
          // and reuses it afterwards.
          if( lastUsedPanel != null )
          {
          	remove( lastUsedPanel );
          } //end if
          if( setstatepanel == null )
          {
              setstatepanel = new WfSetState( wfInternalMethodTemplateEditor );
              setstatepanel.initializepanel();
          } //end if
          lastUsedPanel = setstatepanel;
          // Validation is needed for the layout to show the newly added Center panel.
          add( "Center", setstatepanel );
          validate();
    	}
    	catch( WTException wtex )
    	{
      	   // Initialization errors are shown to the user, and the Center slot may be left empty.
      	   Util.displayException(this, wtex) ;
    	}
  }//end LoadSetStateRobotPanel


  private void LoadCheckOutPanel()
  {


    try
    {
        // Same pattern as LoadSetStateRobotPanel(): remove the current panel, then create the
        // checkout panel once and reuse it.
        if( lastUsedPanel != null )
        {
        	remove( lastUsedPanel );
        } //end if
        if( checkoutpanel == null )
        {
            checkoutpanel = new WfCheckoutAs( wfInternalMethodTemplateEditor );
            checkoutpanel.initialize();
        } //end if
        lastUsedPanel = checkoutpanel;
        add( "Center", checkoutpanel );
        validate();
    }
    catch( WTException wtex )
    {
         Util.displayException(this, wtex) ;
  }
 }

  public void addNotify(){
      super.addNotify();
      // Resizes the enclosing window once the panel joins a displayable hierarchy, when a parent
      // window is available.
      Util.getParentWindow(this).setSize(700, 450);
      // Moves the caret to the start so a long name shows from its beginning.
      robotNameTextField.setCaretPosition(0);
  }

  public WfInternalMethodTemplatePanel( WfInternalMethodTemplateEditor aParent )
  {
    // The superclass is built from the same editor, and its fields such as wfNodeTemplateEditor
    // are used by save() and initializeParameterCombo().
    super( aParent );

    ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());

    this.wfInternalMethodTemplateEditor = aParent;

    // Clears the superclass's components so this panel can build its own BorderLayout content.
    removeAll();
    setBackground( Color.lightGray );
    setLayout( new BorderLayout(0,0) );
    // These fixed bounds are design-time sizes; the layout managers set the real ones once the
    // panel is laid out.
    setSize( 428,307 );
    northPanel.setLayout( new GridBagLayout() );
    add( "North", northPanel );
    northPanel.setBounds( 0,0,428,120 );
    panel2.setLayout( new FlowLayout( FlowLayout.CENTER,5,5 ) );
    northPanel.add( panel2, new GridBagConstraintsD( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(  0, 0, 0, 0 ), 0, 0 ) );
    panel2.setBounds( 0,0,428,113 );
    panel1.setLayout( new GridBagLayout() );
    panel2.add( panel1 );
    panel1.setBounds( 151,5,125,103 );
    robotNameLabel.setText( res.getString( "311" ) );
    robotNameLabel.setAlignment( Label.RIGHT );
    // panel1 holds three rows of label and field: name in row 0, type in row 1, business object in
    // row 2.
    panel1.add( robotNameLabel, new GridBagConstraintsD( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(  10, 0, 5, 3 ), 0, 0 ) );
    robotNameLabel.setBounds( 0,10,94,23 );
    panel1.add( robotNameTextField, new GridBagConstraintsD( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(  10, 0, 5, 0 ), 0, 0 ) );
    robotNameTextField.setBounds( 97,10,28,23 );
    robotTypeLabel.setText( res.getString( "333" ) );
    robotTypeLabel.setAlignment( Label.RIGHT );
    panel1.add( robotTypeLabel, new GridBagConstraintsD( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(  0, 0, 5, 3 ), 0, 0 ) );
    robotTypeLabel.setBounds( 8,39,86,23 );
    // The type choice and the read-only type field share grid cell (2,1). Both start hidden, and
    // initializeRobotCombo() reveals one.
    panel1.add( robotTypeChoice, new GridBagConstraintsD( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(  0, 0, 5, 0 ), 0, 0 ) );
    robotTypeChoice.setBounds( 97,38,28,25 );
    robotTypeChoice.setVisible( false );
    robotTypeTextField.setEditable( false );
    panel1.add( robotTypeTextField, new GridBagConstraintsD( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(  0, 0, 5, 0 ), 0, 0 ) );
    robotTypeTextField.setBounds( 99,39,24,23 );
    robotTypeTextField.setVisible( false );
    robotParameterLabel.setText( res.getString( "334" ) );
    robotParameterLabel.setAlignment( Label.RIGHT );
    panel1.add( robotParameterLabel, new GridBagConstraintsD( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(  0, 0, 10, 3 ), 0, 0 ) );
    robotParameterLabel.setBounds( 12,69,82,23 );
    // The business object choice and its read-only field share cell (2,2);
    // initializeParameterCombo() reveals one.
    panel1.add( primaryBusObjChoice, new GridBagConstraintsD( 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(  0, 0, 10, 0 ), 0, 0 ) );
    primaryBusObjChoice.setBounds( 97,68,28,25 );
    primaryBusObjChoice.setVisible( false );
    primaryBusObjTextField.setEditable( false );
    panel1.add( primaryBusObjTextField, new GridBagConstraintsD( 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(  0, 0, 10, 0 ), 0, 0 ) );
    primaryBusObjTextField.setBounds( 99,69,24,23 );
    primaryBusObjTextField.setVisible( false );
    try
    {
        // If the bevel change is vetoed, the line keeps its default style.
        horizontalLine1.setBevelStyle( HorizontalLine.BEVEL_LOWERED );
    }
    catch (PropertyVetoException e)
    {
    }
    northPanel.add( horizontalLine1, new GridBagConstraintsD( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(  0, 5, 5, 5 ), 0, 0 ) );
    horizontalLine1.setBounds( 5,113,418,2 );

    localize();
    // Fills the type choice, which initialize() later selects from.
    initializeRobotCombo();

    SymItem lSymItem = new SymItem();
    // Programmatic select() calls on an AWT Choice fire no item events, so this listener reacts
    // only to the user's changes.
    robotTypeChoice.addItemListener(lSymItem);
   }

  Panel northPanel = new Panel();
  Panel panel2 = new Panel();
  Panel panel1 = new Panel();
  Label robotNameLabel = new Label();
  /**
   * Ten columns wide; the name row stretches horizontally in the grid.
   */
  TextField robotNameTextField = new TextField(10);
  Label robotTypeLabel = new Label();
  Choice robotTypeChoice = new Choice();
  TextField robotTypeTextField = new TextField();
  Label robotParameterLabel = new Label();
  Choice primaryBusObjChoice = new Choice();
  TextField primaryBusObjTextField = new TextField();
  HorizontalLine horizontalLine1 = new HorizontalLine();

  /**
   * Holds the name that the item listener last wrote, or "#"; initializeRobotName() sets it.
   */
  String last_robot_name=null;


  /**
   * Reacts to changes of the robot type: it may rename and retitle, and it swaps the detail
   * sub-panel.
   */
  class SymItem implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      Object object = event.getSource();
        ResourceBundle res = ResourceBundle.getBundle(
          "wt.clients.workflow.definer.DefinerRB",
          WTContext.getContext().getLocale());

        String frame_title = "";

        if (object == robotTypeChoice)
        {
             String selectedItem = robotTypeChoice.getSelectedItem();

             // Retitles and renames only while the name still equals what was last set
             // automatically. For example, picking the label under key 98 sets the frame title to
             // the string under key 345 and copies the label into both the name field and
             // last_robot_name, so the next change retitles again.
             if(robotNameTextField.getText().equals( last_robot_name ) ){
                  if(  selectedItem.equals( res.getString( "105" ) ) )
                      frame_title = res.getString("338");
                  else if(  selectedItem.equals( res.getString( "104" ) ) )
                      frame_title = res.getString("339");
                  else if(  selectedItem.equals( res.getString( "100" ) ) )
                      frame_title = res.getString("340");
                  else if(  selectedItem.equals( res.getString( "101" ) ) )
                      frame_title = res.getString("341");
                  else if(  selectedItem.equals( res.getString( "102" ) ) )
                      frame_title = res.getString("342");
                  else if(  selectedItem.equals( res.getString( "99" ) ) )
                      frame_title = res.getString("343");
                  else if(  selectedItem.equals( res.getString( "153" ) ) )
                      frame_title = res.getString("344");
                  else if(  selectedItem.equals( res.getString( "98" ) ) )
                      frame_title = res.getString("345");
                  else if(  selectedItem.equals( res.getString( "397" ) ) )
                      frame_title = res.getString("398");
                  else
                      frame_title = res.getString("32");

                  Util.getParentFrame(WfInternalMethodTemplatePanel.this).setTitle(  frame_title );

                  last_robot_name = selectedItem;
                  robotNameTextField.setText(  selectedItem  );
              }
              // The current detail panel is always removed; only the setState and checkoutTo types
              // load a new one, so any other type leaves the Center slot empty.
              if( lastUsedPanel != null )
              {
                   remove( lastUsedPanel );
              }
              if( selectedItem.equals( res.getString( "153" ) ) )
              {
                   LoadSetStateRobotPanel();
              } //end if
              if( selectedItem.equals( res.getString( "104" ) ) )
              {
                   LoadCheckOutPanel();
              }
         }//end of if ( object == robotTypeChoice )
    }
  }
  //=================End of SymItem class====================

}
