/*
 * Renders lifecycle information about a request's context object as localized HTML fragments, and
 * externalizes the request state that those renderers read. Each public render method takes query
 * data, the client locale and an output stream, checks that the context object held in the
 * HTTPState is LifeCycleManaged, and writes nothing otherwise. Composite renderers such as
 * getObjPropVerbose write table markup and call the simpler renderers in a fixed order; each
 * renderer opens its own writer on the same stream and flushes it. Links come from buildURL, which
 * falls back to the plain label when no gateway URL can be made. Externalization writes a version
 * number and, for non-PDS streams only, the HTTPState, and reading accepts that layout or one
 * older layout.
 */
package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.GatewayURL;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.ProcessorService;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfProcess;

/**
 * Most ProcessorService accessors forward to the single HTTPState field, so setState must run
 * before any renderer can find a context object.
 */
public class StateProcessorService implements ProcessorService, Externalizable {
	/**
	 * Bundle name passed to every WTMessage below; the numeric and dotted keys used with it are
	 * looked up in this bundle at the client locale.
	 */
	private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
	/**
	 * Serves both as the logger name and as the class name reported in InvalidClassException.
	 */
	private static final String CLASSNAME = StateProcessorService.class.getName();

	/**
	 *  theState is the state of this StateProcessor
	 **/
	private HTTPState theState;
	
    /**
     * The current version identifier
     **/
   static final long serialVersionUID = 1L;

   /**
    * First long written by writeExternal and the value readVersion compares against to pick the
    * current reader; a stream carrying any other value falls through to readOldVersion, which
    * accepts only OLD_FORMAT_VERSION_UID.
    */
   public static final long EXTERNALIZATION_VERSION_UID =
        957977401221134810L;

    /**
     * this is the predecessor version
     **/
    protected static final long OLD_FORMAT_VERSION_UID = 6373672782026655984L;

	/**
	 * Target class and method handed to GatewayURL.buildAuthenticatedURL in buildURL; every link
	 * this class produces routes through them with action and oid parameters.
	 */
	static private String URLCLASSNAME = "wt.enterprise.URLProcessor";
	static private String URLMETHODNAME = "URLTemplateAction";
	private static final Logger logger = LogR.getLogger (CLASSNAME);

	/**
	 * Assigned once by the static block from the local property wt.lifecycle.verbose, which
	 * defaults to false.
	 */
	private static final boolean VERBOSE;
	static {
		try {
			
			VERBOSE = WTProperties.getLocalProperties().getProperty ("wt.lifecycle.verbose", false);
			// Only raises the logger level: when debug is already enabled the configured level is
			// left alone, and a false property never lowers it.
			if ( VERBOSE && ! logger.isDebugEnabled()) {
				logger.setLevel (Level.DEBUG);
			}	
		} catch (Throwable t) {
			logger.error ("Error reading wt.lifecycle.* properties", t);
			// Rethrowing as ExceptionInInitializerError makes class loading fail, so a property
			// read failure surfaces on first use instead of leaving VERBOSE unassigned.
			throw new ExceptionInInitializerError (t);
		}
	}
	
	/**
	 * The version long is always written; the state object follows only for non-PDS streams, so a
	 * PDS blob carries just the version and reading it back does not assign theState.
	 */
	@Override
	public void writeExternal(ObjectOutput theOutput) throws java.io.IOException 
    {
        theOutput.writeLong (EXTERNALIZATION_VERSION_UID);
        if (!(theOutput instanceof PDSObjectOutput))
           theOutput.writeObject(theState);
	}
	@Override
    public void readExternal(ObjectInput theInput) throws IOException,
                                                          ClassNotFoundException
    {
        // The leading long decides the layout of everything after it; both boolean flags passed on
        // here are false.
        long theStreamSerialID = theInput.readLong();
        readVersion(this,theInput,theStreamSerialID,false,false);
    }
    /**
     * Dispatches on the version read from the stream: the current version goes to
     * readVersion957977401221134810L and returns at once, and any other value goes through
     * readOldVersion.
     */
    protected boolean readVersion(StateProcessorService theSPS,
				  ObjectInput theInput,
				  long theVersionNumber,
				  boolean readSuperClass,
				  boolean simple)
               throws IOException, ClassNotFoundException
  {
      // see if the new format is here
      if ( theVersionNumber == EXTERNALIZATION_VERSION_UID )
      {
            return readVersion957977401221134810L(theInput,theVersionNumber,simple);
       }
        // otherwise read the old format
       boolean readResult = readOldVersion(theInput,theVersionNumber,readSuperClass,simple);
       // Reached only after an old-format read succeeded, since readOldVersion throws for unknown
       // versions; the EvolvableHelper call is made only for PDS input in the old format, never
       // for current-format or non-PDS input.
       if (theInput instanceof PDSObjectInput)
       {
          EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }
       return  readResult;
    }
	
    /**
     * Accepts exactly OLD_FORMAT_VERSION_UID, whose layout always has the HTTPState after the
     * version, even on PDS input; when it returns, the result is true.
     */
    private boolean readOldVersion(ObjectInput theInput,
			  long theVersionNumber,
			  boolean readSuperClass,
			  boolean simple)
     throws IOException, ClassNotFoundException
{
       boolean readResult = true;
       if ( theVersionNumber == OLD_FORMAT_VERSION_UID )
       {
           theState = (HTTPState)theInput.readObject();
       }
       else
       {
           // Any other version, such as one written with a different EXTERNALIZATION_VERSION_UID,
           // fails here, and the message names both the stream version and the local version.
           throw new InvalidClassException(CLASSNAME,
           "Local class not compatible: stream classdesc externalizationVersionUID="+theVersionNumber+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
       }
        return readResult;
    }

    /**
     * Writes the lifecycle state label for the current object.
     */
	public void getStateLabel (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";

        logger.debug ("Enter StateProcessorService.getStateLabel");
		
       	// getContextObj returns null when no HTTPState is set, and null fails instanceof, so a
       	// missing state also renders nothing instead of throwing.
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
        	// Each renderer gets its own writer over the shared stream and flushes after println,
        	// which keeps its text in order with what composite callers write through their own
        	// writers.
        	PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
					
        	// The label is three localized pieces joined in this order: message 157, the display
        	// name of the state attribute, then message 158.
        	theResponse = new WTMessage (RESOURCE, "157", null).getLocalizedMessage (theClientLocale);
			theResponse += new WTMessage (RESOURCE, "LifeCycleState.state.DisplayName", null).getLocalizedMessage(theClientLocale);
			theResponse += new WTMessage (RESOURCE, "158", null).getLocalizedMessage (theClientLocale);			
          	out.println (theResponse);
          	out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getStateLabel " + theResponse);
		}
   
	}

    /**
     * Writes the lifecycle state of the current object.
     */
	public void getState (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";

        logger.debug ("Enter StateProcessorService.getState");
		
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
					
        	PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
			// Writes only the localized display name with no markup; getStateLink reuses this
			// method as its fallback, so the unlinked output matches this one exactly.
			theResponse = theContext.getLifeCycleState().getDisplay(theClientLocale);
			out.println (theResponse);
          	out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getState " + theResponse);
		}
	}

    /**
     * Writes the lifecycle state of the current object as a link to its
     * current workflow process, or just the state if there is none.
     */
	public void getStateLink (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";

        logger.debug ("Enter StateProcessorService.getStateLink");
		
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			
			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
			String theAction = getContextAction();			
			// The action is compared case-insensitively; when it already is ProcessManager, output
			// is delegated to getState so that no link to that same action is produced.
			if (theAction != null && theAction.equalsIgnoreCase("ProcessManager")) {
				logger.debug ("The context action is ProcessManager, no links to the process manager should be displayed");

				this.getState(queryData, theClientLocale, theOutputStream);
				
			} else {

				WfProcess theProcess = null;
				String theOid = "";
			
				// get the current workflow process of the object
				try {
					// Lookup failures, whether a checked WTException or a WTRuntimeException from
					// resolving the reference, are only logged at debug level and leave theProcess
					// null, which selects the plain getState fallback.
					ObjectReference thePBOReference = LifeCycleHelper.service.getCurrentWorkflow(theContext);
					if (thePBOReference != null) {
						theProcess = (WfProcess)(thePBOReference.getObject());
					} 
				} catch (WTException e) {
					logger.debug ("Error getting the current workflow");
				} catch (WTRuntimeException wtre) {
					logger.debug ("Error getting the current workflow - probably couldn't find Workflow");
				}

				if (theProcess != null) {
        		
					PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
        		
					// The link targets the workflow process with action ProcessManager and uses
					// the state display name as its text, so if buildURL cannot build the URL the
					// output equals getState's.
					theResponse = buildURL (theProcess, "ProcessManager", theContext.getLifeCycleState().getDisplay(theClientLocale));
					out.println (theResponse);
					out.flush ();
			
				} else {
					// no workflow process found, just show the value
					this.getState(queryData, theClientLocale, theOutputStream);
				}
			}

		}
        
		// theResponse is set only on the link path, so after a delegation to getState the exit log
		// shows an empty response even though text was written.
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getStateLink " + theResponse);
		}
	}
	
    /**
     * Writes the label for the list of lifecycle states of the current object.
     */
	public void getStatesLabel (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getStatesLabel");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {

            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
        	PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
						
        	// Uses the same three message keys as getStateLabel, so both labels render identical
        	// text.
        	theResponse = new WTMessage (RESOURCE, "157", null).getLocalizedMessage (theClientLocale);
			theResponse += new WTMessage (RESOURCE, "LifeCycleState.state.DisplayName", null).getLocalizedMessage(theClientLocale);
			theResponse += new WTMessage (RESOURCE, "158", null).getLocalizedMessage(theClientLocale);
          	out.println (theResponse);
          	out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getStatesLabel " + theResponse);
		}
	}

    /**
     * Writes the list of lifecycle states of the current object's template,
     * marking the current state.
     */
	public void getStates (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getStates");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
       		
        	// A WTException from loading the phase templates is logged at error level and nothing
        	// is written; the exit log still shows whatever was concatenated before the failure.
        	try {
        		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
				boolean isValid = false;

				// get current and display it differently
				State currentState = theContext.getLifeCycleState();

				// get the available States through the template
				Vector vtmp = LifeCycleHelper.service.getPhaseTemplates((LifeCycleTemplate)theContext.getLifeCycleTemplate().getObject());
				for(Enumeration templates = vtmp.elements(); templates.hasMoreElements(); ) {
					// phase template holds the phase name for the state
					PhaseTemplate pt = (PhaseTemplate)templates.nextElement();
					State nextState = pt.getPhaseState();
					
					// The test looks at the accumulated text, so the first entry gets no
					// separator; if the first phase's display name were empty, the second entry
					// would get none either.
					if (theResponse.length() > 0) {
						// separate multiple states
						theResponse += new WTMessage (RESOURCE, "154", null).getLocalizedMessage (theClientLocale);
					}
						
					// States are matched by their toString values, not by identity; a match sets
					// isValid and wraps the entry in messages 155 and 156. Example: phases A, B, C
					// with current state B give A, 154, 155 B 156, 154, C.
					if (nextState.toString().equals(currentState.toString())) {
						// render this one specially by wrapping formatting around it
						isValid = true;
						theResponse += new WTMessage (RESOURCE, "155", null).getLocalizedMessage (theClientLocale);
						theResponse += nextState.getDisplay(theClientLocale);
						theResponse += new WTMessage (RESOURCE, "156", null).getLocalizedMessage (theClientLocale);
					} else {
						theResponse += nextState.getDisplay(theClientLocale);
					}						
				}

				// Example: phases A, B with current state D give A, 154, B, then 161, 155 D 156,
				// 162, with no 154 separator before the appended part.
				if (! isValid) {
					// state isn't defined in template so add it to the list and alert user
					theResponse += new WTMessage (RESOURCE, "161", null).getLocalizedMessage (theClientLocale);
					theResponse += new WTMessage (RESOURCE, "155", null).getLocalizedMessage (theClientLocale);
					theResponse += currentState.getDisplay(theClientLocale);
					theResponse += new WTMessage (RESOURCE, "156", null).getLocalizedMessage (theClientLocale);
					theResponse += new WTMessage (RESOURCE, "162", null).getLocalizedMessage (theClientLocale);
				}
          		// The whole list goes out in a single println, unlike the composite renderers,
          		// which write piece by piece.
          		out.println (theResponse);
          		out.flush ();
        	} catch (WTException e) {
        		logger.error ("Error finding the life cycle states", e);
        	}     	

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getStates " + theResponse);
		}
	}

    /**
     * Writes the list of lifecycle states of the current object's template,
     * rendering the current state as a link to the current workflow process.
     */
	public void getStatesLink (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getStatesLink");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			String theAction = getContextAction();			
			// Same ProcessManager check as getStateLink, but the fallback is getStates, which
			// marks the current state with 155/156 instead of linking it.
			if (theAction != null && theAction.equalsIgnoreCase("ProcessManager")) {
				logger.debug ("The context action is ProcessManager, no links to the process manager should be displayed");

				this.getStates(queryData, theClientLocale, theOutputStream);
				
			} else {

				LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
				WfProcess theProcess = null;
				String theOid = "";
			
				// get the current workflow process of the object
				try {
					// As in getStateLink, lookup failures are only logged, and a null theProcess
					// falls back to getStates.
					ObjectReference thePBOReference = LifeCycleHelper.service.getCurrentWorkflow(theContext);
					if (thePBOReference != null) {
						theProcess = (WfProcess)(thePBOReference.getObject());
					} 
				} catch (WTException e) {
					logger.debug ("Error getting the current workflow");
				} catch (WTRuntimeException wtre) {
					logger.debug ("Error getting the current workflow - process is probably not found");
				}

				if (theProcess == null) {

					// no workflow process found, just show the value
					this.getStates(queryData, theClientLocale, theOutputStream);
				} else {	
				
					// The getStates fallback covers only a missing process; a WTException from the
					// template lookup below is logged and writes nothing at all.
					PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
					try {
						boolean isValid = false;

						// get current and display it differently
						State currentState = theContext.getLifeCycleState();

						// get the available States through the template
						Vector vtmp = LifeCycleHelper.service.getPhaseTemplates((LifeCycleTemplate)theContext.getLifeCycleTemplate().getObject());
						for(Enumeration templates = vtmp.elements(); templates.hasMoreElements(); ) {
							// phase template holds the phase name for the state
							PhaseTemplate pt = (PhaseTemplate)templates.nextElement();
							State nextState = pt.getPhaseState();
						
							if (theResponse.length() > 0) {
								// separate multiple states
								theResponse += new WTMessage (RESOURCE, "154", null).getLocalizedMessage (theClientLocale);
							}
						
							// Same toString comparison as getStates, but the matching entry
							// becomes a ProcessManager link to the process, labeled with the
							// state's display name, in place of the 155/156 wrapping.
							if (nextState.toString().equals(currentState.toString())) {
								// states are similar - render current state as a link
								isValid = true;
								theResponse += buildURL (theProcess, "ProcessManager", nextState.getDisplay(theClientLocale));
							} else {
								theResponse += nextState.getDisplay(theClientLocale);
							}						
						}

						// An unmatched current state is still shown with the 155/156 wrapping, not
						// as a link, even though a process was found.
						if (! isValid) {
							// state isn't defined in template so add it to the list and alert user
							theResponse += new WTMessage (RESOURCE, "161", null).getLocalizedMessage (theClientLocale);
							theResponse += new WTMessage (RESOURCE, "155", null).getLocalizedMessage (theClientLocale);
							theResponse += currentState.getDisplay(theClientLocale);
							theResponse += new WTMessage (RESOURCE, "156", null).getLocalizedMessage (theClientLocale);
							theResponse += new WTMessage (RESOURCE, "162", null).getLocalizedMessage (theClientLocale);
						}
          				out.println (theResponse);
          				out.flush ();
        			} catch (WTException e) {
        				logger.error ("Error finding the life cycle states", e);
        			}     
				}
			}
		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getStatesLink " + theResponse);
		}
	}

    /**
     * Writes the life cycle label for the current object.
     */
	public void getLifeCycleLabel (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getLifeCycleLabel");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
        	PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
						
        	// Same 157/158 framing as the state label, placed around message 208 instead of an
        	// attribute display name.
        	theResponse = new WTMessage (RESOURCE, "157", null).getLocalizedMessage (theClientLocale);
			theResponse += new WTMessage (RESOURCE, "208", null).getLocalizedMessage(theClientLocale);
			theResponse += new WTMessage (RESOURCE, "158", null).getLocalizedMessage(theClientLocale);
          	out.println (theResponse);
          	out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getLifeCycleLabel " + theResponse);
		}
	}

    /**
     * Writes the life cycle template name of the current object.
     */
	public void getTemplateName (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getTemplateName");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {

			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);

			// The lifecycle name is written as stored; unlike the state renderers, no
			// locale-specific display conversion is applied.
			theResponse = theContext.getLifeCycleName();
			out.println (theResponse);
			out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getTemplateName " + theResponse);
		}
	}

    /**
     * Writes the life cycle template name of the current object as a link
     * to the template's properties.
     */
	public void getTemplateNameLink (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getTemplateNameLink");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {

			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);

			// Links to the LifeCycleTemplate resolved from the context's template reference, with
			// action ObjProps and the lifecycle name as text, so a URL failure yields the same
			// text as getTemplateName.
			theResponse = buildURL ((LifeCycleTemplate)theContext.getLifeCycleTemplate().getObject(),
				"ObjProps",
				theContext.getLifeCycleName());
			out.println (theResponse);
			out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getTemplateNameLink " + theResponse);
		}
	}

    /**
     * Writes the "at gate" label for the current object.
     */
	public void getAtGateLabel (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.getAtGateLabel");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
        	PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
						
        	// set the message on the label
        	theResponse = new WTMessage (RESOURCE, "157", null).getLocalizedMessage (theClientLocale);
			// The middle piece is the bundle's display name for the lifeCycleAtGate attribute,
			// framed by the same 157/158 messages as the other labels.
			theResponse += new WTMessage (RESOURCE, "LifeCycleManaged.lifeCycleAtGate.DisplayName", null).getLocalizedMessage(theClientLocale);
			theResponse += new WTMessage (RESOURCE, "158", null).getLocalizedMessage(theClientLocale);
          	out.println (theResponse);
          	out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.getAtGateLabel " + theResponse);
		}
	}

    /**
     * Writes whether the current object is at the gate.
     */
	public void isAtGate (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		String theResponse = "";
		
        logger.debug ("Enter StateProcessorService.isAtGate");

       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {

			LifeCycleManaged theContext = (LifeCycleManaged)getContextObj();
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);

			// The boolean selects one of two localized messages, 165 when at the gate and 166
			// otherwise, instead of printing true or false.
			if (theContext.isLifeCycleAtGate()) {
				theResponse = new WTMessage (RESOURCE, "165", null).getLocalizedMessage(theClientLocale);
			} else {				
				theResponse = new WTMessage (RESOURCE, "166", null).getLocalizedMessage(theClientLocale);
			}
			out.println (theResponse);
			out.flush ();

		}
        
		if (logger.isDebugEnabled()) {
 			logger.debug ("Exit StateProcessorService.isAtGate " + theResponse);
		}
	}

    /**
     * Writes a link to the life cycle history of the current object.
     */
	public void getHistoryLink (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		logger.debug ("Enter StateProcessorService.getHistoryLink");
		
		String theResponse = "";
		
       	// The lchistory test in the next branch puts the constant first, so a null context action,
       	// which getContextAction returns when no state is set, simply fails the comparison; when
       	// the action is lchistory, no link is written.
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else if ("lchistory".equalsIgnoreCase(getContextAction())) {
			logger.debug ("The context action is lchistory, no links to the history should be displayed");
       	} else {
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
			
			// The link points at the context object itself with action lchistory and uses message
			// 153 as its text.
			theResponse = buildURL ((LifeCycleManaged)getContextObj(), 
													"lchistory",
													(new WTMessage (RESOURCE, "153", null)).getLocalizedMessage (theClientLocale));
			
       		out.println (theResponse);
       		out.flush ();
		}

		if (logger.isDebugEnabled()) {
  			logger.debug ("Exit StateProcessorService.getHistoryLink " + theResponse);
		}
	}

    /**
     * Writes a brief table of the life cycle information of the current object.
     */
	public void getObjPropBrief (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		logger.debug ("Enter StateProcessorService.getObjPropBrief");
		
		String theResponse = "";
		
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
			// Builds a one-row table of four cells, holding the lifecycle label, the template
			// link, the state label and the state link; flushing after each markup piece lets each
			// sub-renderer's own writer append in sequence.
			out.println ("<TABLE border=0 width=75%><TR><TD ALIGN=RIGHT>");
			out.flush ();

			this.getLifeCycleLabel (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD>");
			out.flush ();

			this.getTemplateNameLink (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD ALIGN=RIGHT>");
			out.flush ();

			this.getStateLabel (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD>");
			out.flush ();

			this.getStateLink (queryData, theClientLocale, theOutputStream);
			out.println ("</TD></TR></TABLE>");
			out.flush ();
       		
		}

  		logger.debug ("Exit StateProcessorService.getObjPropBrief");
	}

    /**
     * Writes the life cycle information of the current object.
     */
	public void getObjProp (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		logger.debug ("Enter StateProcessorService.getObjProp");
		
		String theResponse = "";
		
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);

			// Writes the label, the template link, message 163, the state list, message 164 and
			// then the history link, with no table markup; the first two calls are separated only
			// by the line break println adds.
			this.getLifeCycleLabel (queryData, theClientLocale, theOutputStream);
			this.getTemplateNameLink (queryData, theClientLocale, theOutputStream);
			out.println (new WTMessage (RESOURCE, "163", null).getLocalizedMessage (theClientLocale));
			out.flush ();

			this.getStatesLink (queryData, theClientLocale, theOutputStream);
			out.println (new WTMessage (RESOURCE, "164", null).getLocalizedMessage (theClientLocale));
			out.flush ();
       		
			// getHistoryLink writes nothing when the context action is lchistory, so in that case
			// this output ends after message 164.
			this.getHistoryLink (queryData, theClientLocale, theOutputStream);
		}

  		logger.debug ("Exit StateProcessorService.getObjProp");
	}

    /**
     * Writes a detailed table of the life cycle information of the current object.
     */
	public void getObjPropVerbose (Properties queryData,
														 Locale theClientLocale,
														 OutputStream theOutputStream
														 ) 
	{
		logger.debug ("Enter StateProcessorService.getObjPropVerbose");
		
		String theResponse = "";
		
       	if (! (getContextObj() instanceof LifeCycleManaged)) {
            logger.debug ("The current context object is not Life Cycle Managed - doing nothing");
        	// don't do anything
       	} else {
			
       		PrintWriter out = getPrintWriter(theOutputStream, theClientLocale);
			// Same layout as getObjPropBrief extended to six cells: the lifecycle label and
			// template link, the states label and linked state list, then the at-gate label and
			// its 165/166 message.
			out.println ("<TABLE border=0 width=75%><TR><TD ALIGN=RIGHT>");
			out.flush ();

			this.getLifeCycleLabel (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD>");
			out.flush ();

			this.getTemplateNameLink (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD ALIGN=RIGHT>");
			out.flush ();

			this.getStatesLabel (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD>");
			out.flush ();

			this.getStatesLink (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD ALIGN=RIGHT>");
			out.flush ();

			this.getAtGateLabel (queryData, theClientLocale, theOutputStream);
			out.println ("</TD><TD>");
			out.flush ();

			this.isAtGate (queryData, theClientLocale, theOutputStream);
			out.println ("</TD></TR></TABLE>");
			out.flush ();
       		
		}

  		logger.debug ("Exit StateProcessorService.getObjPropVerbose");
	}

////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////
// Things to implement for Template Commands


	@Override
	public HTTPState getState() {
		// This no-argument getState is the ProcessorService accessor for the HTTPState, distinct
		// from the three-argument getState that renders the lifecycle state.
		return this.theState;
	}
	@Override
	public void setState(HTTPState theState) {
		this.theState = theState;
	}
	@Override
	public String getContextAction() {
		try {
			// Catching NullPointerException makes a null theState yield null; the getters below
			// follow the same pattern, and getStatus returns 0 in that case.
			return getState ().getContextAction();
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setContextAction(String newContextAction) {
		// The setters have no such guard, so calling any of them before setState throws
		// NullPointerException.
		getState ().setContextAction(newContextAction);
	}
	@Override
	public Object getContextObj() {
		try {
			return getState ().getContextObj();
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setContextObj(Object newContextObj) {
		getState ().setContextObj(newContextObj);
	}
	@Override
	public String getContextClassName() {
		try {
			return getState ().getContextClassName();		
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setContextClassName(String newContextClassName) {
		getState ().setContextClassName(newContextClassName);		
	}
	@Override
	public Properties getContextProperties() {
		try {
			return getState ().getContextProperties();
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setContextProperties(Properties newContextProperties) {
		getState ().setContextProperties(newContextProperties);		
	}
	@Override
	public Vector getResponseExceptions() {
		try {
			return getState ().getResponseExceptions();		
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setResponseExceptions(Vector newResponseExceptions) {
		getState ().setResponseExceptions(newResponseExceptions);		
	}
	@Override
	public Vector getResponseFooters() {
		try {
			return getState ().getResponseFooters();
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setResponseFooters(Vector newResponseFooters) {
		getState ().setResponseFooters(newResponseFooters);		
	}
	@Override
	public Vector getResponseHeaders() {
		try {
			return getState ().getResponseHeaders();
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setResponseHeaders(Vector newResponseHeaders) {
		getState ().setResponseHeaders(newResponseHeaders);		
	}
	@Override
	public Vector getResponseMessages() {
		try {
			return getState ().getResponseMessages();		
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setResponseMessages(Vector newResponseMessages) {
		getState ().setResponseMessages(newResponseMessages);		
	}
	@Override
	public String getResponseString() {
		try {
			return getState ().getResponseString();		
		} catch (NullPointerException npe) {
			return null;
		}
	}
	@Override
	public void setResponseString(String newResponseString) {
		getState ().setResponseString(newResponseString);		
	}
	@Override
	public int getStatus() {
		try {
			return getState ().getStatus();		
		} catch (NullPointerException npe) {
			return 0;
		}
	}
	@Override
	public void setStatus(int newStatus) {
		getState ().setStatus(newStatus);
	}

	@Override
	public Properties getFormData() {
		try {
			return getState ().getFormData();	
		} catch (NullPointerException npe) {
			return null;
		}			
	}

	@Override
	public void setFormData(Properties newFormData) {
		getState ().setFormData(newFormData);
	}
	@Override
	public Properties getQueryData() {
		try {
			return getState ().getQueryData();	
		} catch (NullPointerException npe) {
			return null;
		}			
	}
	@Override
	public void setQueryData(Properties newQueryData) {
		getState ().setQueryData(newQueryData);
	}
	@Override
	public void addToResponseExceptions(Exception newExceptionToAdd) {
		
	}
	@Override
	public void addToResponseMessages(LocalizableMessage newMessageToAdd) {
		
	}
	@Override
	public void addToResponseHeaders(LocalizableMessage newStringToAdd) {
		
	}
	@Override
	public void addToResponseFooters(LocalizableMessage newStringToAdd) {
		
	}

////////////////////////////////////////////////////////////	
////////////////////////////////////////////////////////////
// Read / Write Version Implementation 

	private boolean readVersion957977401221134810L(ObjectInput theInput,
						       long theVersionNumber,
						       boolean simple)
				throws IOException, ClassNotFoundException
	{
	    // Mirrors writeExternal: PDS input holds nothing after the version, so theState keeps its
	    // current value; for any other input the next object is read and cast to HTTPState.
	    if (!(theInput instanceof PDSObjectInput))
	       theState = (HTTPState)theInput.readObject();
	    return true;
	}

////////////////////////////////////////////////////////////	
////////////////////////////////////////////////////////////
// Helper Methods 

	private String buildURL (Persistable theObject, String theAction, String theName) {
		
		String theResponse = "";
		Properties theURLData = new Properties ();

		try {
			// The URL carries two parameters, action and oid, where oid is the reference string
			// ReferenceFactory produces for the object. For example, buildURL(process,
			// "ProcessManager", label) yields a link to URLProcessor.URLTemplateAction with
			// action=ProcessManager and the process's oid, with label as its text.
			theURLData.put ("action", theAction);
			theURLData.put ("oid", 
			((new ReferenceFactory()).getReferenceString(theObject)));
			// actually build out the text
			theResponse = HtmlUtil.createLink (GatewayURL.buildAuthenticatedURL 
							(URLCLASSNAME, URLMETHODNAME, theURLData).toString(), null, theName);
		} catch (WTException e) {
			// A WTException from building the reference or the URL never reaches callers; they
			// receive the unlinked label instead, so the rendered text stays the same, only
			// without a link.
			if (logger.isDebugEnabled()) {
				logger.debug ("Not able to create the " + theAction + " URL.  Returning just the label.");
			}
			// not able to generate the link, use just the label
			theResponse = theName; 
		}
		
		return theResponse;
	}

	/**
	 * A thin wrapper over TemplateOutputStream.getPrintWriter; every renderer calls it separately
	 * on the same stream, which is why each write is followed by a flush.
	 */
	private PrintWriter getPrintWriter (OutputStream theOutputStream, Locale theClientLocale) {
		return TemplateOutputStream.getPrintWriter (theOutputStream, theClientLocale);
	}
}
