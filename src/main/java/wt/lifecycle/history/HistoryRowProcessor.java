/*
 * Renders one lifecycle history entry as HTML table cells during template processing: each get
 * method reads one field of the history held by the instance, HTML-encodes it and writes it as a
 * line to the output stream. A blank field becomes a non-breaking space, and an exception becomes
 * the localized not-displayed message, so one bad field does not stop the rest of the row.
 * getSignatures and getCriteria follow links from the history to related records, emit a title
 * template once, then render each record through a row template with its own row processor. A
 * history must be given through a constructor before any get method is called.
 */
package wt.lifecycle.history;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.lifecycle.Criterion;
import wt.lifecycle.CriterionHistory;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleSignature;
import wt.lifecycle.SignatureHistory;
import wt.lifecycle.lifecycleResource;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class HistoryRowProcessor extends BasicTemplateProcessor {
	private static String CLASSNAME = HistoryRowProcessor.class.getName();
    /**
     * Each instance keeps its own history and object, so a row renders the values of the
     * instance that processes it.
     */
    private LifeCycleHistory myHistory;
    private LifeCycleManaged myObject;
    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    private static String ROW_HTML_TEMPLATE = "templates/lifecycle/HistoryRow";
    private static String CRITERION_ROW_HTML_TEMPLATE = "templates/lifecycle/HistoryCriterionRow";
    private static String SIGNATURE_ROW_HTML_TEMPLATE = "templates/lifecycle/HistorySignatureRow";
    private static String CRITERION_TITLE_HTML_TEMPLATE = "templates/lifecycle/HistoryCriterionTitle";
    private static String SIGNATURE_TITLE_HTML_TEMPLATE = "templates/lifecycle/HistorySignatureTitle";
    
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Read once when the class loads, from the wt.lifecycle.verbose property, which defaults to
     * false.
     */
    private static final boolean VERBOSE;
    
    /**
     * When verbose is on, the logger is lowered to DEBUG unless debug is already enabled. A
     * failure to read the properties is logged and rethrown as ExceptionInInitializerError, which
     * makes the class unusable.
     */
    static
    {
        try
        {
          VERBOSE = WTProperties.getLocalProperties().getProperty("wt.lifecycle.verbose", false);
          if( VERBOSE ) {
            if( !logger.isDebugEnabled() )  logger.setLevel( Level.DEBUG );
          }
        }
        catch(Throwable t) {
          logger.debug( WTMessage.getLocalizedMessage(RESOURCE, lifecycleResource.PROPERTIES_NOT_READ, null), t );
          throw new ExceptionInInitializerError(t);
        }
    }
    
    /**
     * The history itself becomes the template context object, and myObject stays unset.
     */
    public HistoryRowProcessor(LifeCycleHistory h)
    {
        setContextObj(h);
        myHistory = h;
        logger.debug("Constructed the HistoryRowProcessor");
    }

    /**
     * The managed object becomes the template context, while the history still supplies every
     * value written by the get methods.
     */
    public HistoryRowProcessor(LifeCycleManaged theObj, LifeCycleHistory h)
    {
        setContextObj(theObj);
        myHistory = h;
        myObject = theObj;
        logger.debug("Constructed the HistoryRowProcessor");
    }

    /**
     * Leaves the history unset, so the get methods write the error text.
     */
    public HistoryRowProcessor()
    {
    }
   
    @Override
    public void handleRequest(HTTPRequest httprequest, HTTPResponse httpresponse)
        throws WTException
    {
    }
    
    public HTMLTemplate getTemplate(Vector vector)
        throws WTException
    {
        return null;
    }

    /**
     * Looks up the user named by the history's actor name and writes that user's full name. When
     * no user is found, the raw actor name is written instead, and any exception writes the
     * not-displayed text.
     */
    public void getActorName(Properties prop, Locale locale, OutputStream out)
    {
        String actorName = " ";
        logger.debug( "Enter getActorName" );
        PrintWriter printWriter = getPrintWriter(out, locale);
        try {
                WTUser user = OrganizationServicesHelper.manager.getUser( myHistory.getActorName() );
				if ( user != null )
				{
					actorName = user.getFullName();
				}
				else
				{
					actorName = myHistory.getActorName();
				}
				if ( actorName == null )
					actorName = user.getName();
        } catch (Exception e) {
            actorName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }

        // The name is encoded before printing, so markup characters in a user name appear as text
        // and not as HTML.
        printWriter.println( HTMLEncoder.encodeForHTMLContent( actorName ) );
        printWriter.flush();
        logger.debug( "Exit getActorName" );
    }

    public void getAction(Properties prop, Locale locale, OutputStream out)
    {
        // The defaults are a non-breaking space character, so encoding still yields a blank cell.
        String action = "\u00a0";
        logger.debug( "Enter getAction" );
        PrintWriter printWriter = getPrintWriter( out, locale );
        try {
                // The stored action is a resource key, not display text, and is turned into words
                // for the caller's locale through the lifecycle resource bundle.
                String nonlocalizedAction = myHistory.getAction();
				if ( logger.isDebugEnabled() )
					logger.debug( "nonlocalized action = " + nonlocalizedAction +
								"  : locale = " + locale );

			    action = WTMessage.getLocalizedMessage( RESOURCE, nonlocalizedAction, null, locale );
				if ( logger.isDebugEnabled() )
					logger.debug( "action = " + action );
        } catch (Exception e) {
            action = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }

        printWriter.println( HTMLEncoder.encodeForHTMLContent( action ) );
        printWriter.flush();
        logger.debug( "Exit getAction" );
    }

    public void getLifeCycleTemplateName(Properties prop, Locale locale, OutputStream out)
    {
        String tempName = "\u00a0";
        logger.debug( "Enter getLifeCycleTemplateName" );
        PrintWriter printWriter = getPrintWriter( out, locale );
        try {
				tempName = myHistory.getLifeCycleName();
				if ( tempName == null || tempName.trim().length() == 0)
				{
				   tempName = "\u00a0";
				}
        } catch (Exception e) {
            tempName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }
        printWriter.println(HTMLEncoder.encodeForHTMLContent(tempName));
        printWriter.flush();
        logger.debug( "Exit getLifeCycleTemplateName" );
    }

    public void getLifeCycleStateName(Properties prop, Locale locale, OutputStream out)
    {
        String stateName = "\u00a0";
        logger.debug( "Enter getLifeCycleStateName" );
        PrintWriter printWriter = getPrintWriter( out, locale );
        try {
				// The state is translated with getDisplay(locale), so the same history shows a
				// different state name in each locale.
				stateName = myHistory.getState().getDisplay(locale);
				if ( stateName == null || stateName.trim().length() == 0)
				{
				   stateName = "\u00a0";
				}
        } catch (Exception e) {
            stateName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }
        printWriter.println(HTMLEncoder.encodeForHTMLContent(stateName));
        printWriter.flush();
        logger.debug( "Exit getLifeCycleStateName" );
    }

    public void getPhaseName(Properties prop, Locale locale, OutputStream out )
    {
        String newPhaseName = "\u00a0";
        logger.debug( "Enter getPhaseName" );
        PrintWriter printWriter = getPrintWriter( out, locale );
        try {
                newPhaseName = myHistory.getPhaseName();
				if ( newPhaseName == null || newPhaseName.trim().length() == 0)
				{
				   newPhaseName = "\u00a0";
				}
        } catch (Exception e) {
            newPhaseName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }
        printWriter.println(HTMLEncoder.encodeForHTMLContent(newPhaseName));
        printWriter.flush();
        logger.debug( "Exit getPhaseName" );
    }

    public void getTeamTemplateIdentity(Properties prop, Locale locale, OutputStream out)
    {
        String tempName = "\u00a0";
        logger.debug( "Enter getTeamTemplateIdentity" );
        PrintWriter printWriter = getPrintWriter( out, locale );
        try {
				tempName = myHistory.getTeamTemplateIdentity();
				if ( tempName == null || tempName.trim().length() == 0)
				{
				   tempName = "\u00a0";
				}
        } catch (Exception e) {
            tempName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
            logger.error( "", e );
        }
        printWriter.println(HTMLEncoder.encodeForHTMLContent(tempName));
        printWriter.flush();
        logger.debug( "Exit getTeamIdentity" );
    }

	public void getSignatures( Properties prop, Locale locale, OutputStream out)
	{
	    String error = "&nbsp;";
        logger.debug( "Enter getSignatures" );
        PrintWriter printWriter = getPrintWriter( out, locale );

		// let's loop through the signatures
		try {
			// Follows the "signature" role through SignatureHistory links from this history, and
			// each element is cast to LifeCycleSignature.
			QueryResult qr  = PersistenceHelper.manager.navigate( myHistory,
											"signature",
											SignatureHistory.class, true ) ;

			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Found " + qr.size() + " LifeCycleSignature objects" );
			}
			// The title template is rendered only when at least one signature exists, so a history
			// with no signatures writes nothing at all. The title is rendered with this processor
			// as its context.
			if ( qr.hasMoreElements() )
			{
				// print table headings
				HTMLTemplate titletmplt = new HTMLTemplate( SIGNATURE_TITLE_HTML_TEMPLATE );
	            titletmplt.init( locale, true );
				titletmplt.process( out, this );

				while ( qr.hasMoreElements() )
				{
			        // Each row has its own try, so a failure in one signature is logged and the
			        // loop moves on to the next one; rows already written stay in the output.
			        try
			        {
						LifeCycleSignature sig = (LifeCycleSignature )qr.nextElement();
						// Each row gets its own processor, which keeps its own signature.
						HistorySignatureRowProcessor signatureObj = new HistorySignatureRowProcessor( sig );
				        HTMLTemplate rowtmplt = new HTMLTemplate( SIGNATURE_ROW_HTML_TEMPLATE );
		                rowtmplt.init( locale, true );
						rowtmplt.process( out, signatureObj );
					}
					catch (Exception e)
					{
					    error = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
						logger.error( "", e );
					}
			    }
		        printWriter.flush();
			}
		}
		catch( Exception e )
		{
		    // Reached when the navigation or the title template fails; the encoded not-displayed
		    // text is then written in place of the table.
		    error = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
			logger.error( "", e );
	        printWriter.println( HTMLEncoder.encodeForHTMLContent( error ) );
	        printWriter.flush();
		}

        logger.debug( "Exit getSignatures" );
    }

	public void getCriteria( Properties prop, Locale locale, OutputStream out)
	{
	    String error = "&nbsp;";
        logger.debug( "Enter getCriteria" );
        PrintWriter printWriter = getPrintWriter( out, locale );

		// let's loop through the criteria
		try {
			// Follows the "criterion" role through CriterionHistory links from this history, and
			// renders the results the same way getSignatures does.
			QueryResult qr = PersistenceHelper.manager.navigate( myHistory,
											"criterion",
											CriterionHistory.class, true ) ;

			if ( logger.isDebugEnabled() )
			{
				logger.debug( "Found " + qr.size() + " Criterion objects" );
			}
			// As with signatures, the title and rows appear only when the query returns something,
			// and each row is rendered by its own HistoryCriterionRowProcessor.
			if ( qr.hasMoreElements() )
			{
				// print table headings
				HTMLTemplate titletmplt = new HTMLTemplate( CRITERION_TITLE_HTML_TEMPLATE );
	            titletmplt.init( locale, true );
				titletmplt.process( out, this );

				while ( qr.hasMoreElements() )
				{
			        try
			        {
						Criterion criterion = (Criterion )qr.nextElement();
						HistoryCriterionRowProcessor criterionObj = new HistoryCriterionRowProcessor( criterion );
				        HTMLTemplate rowtmplt = new HTMLTemplate( CRITERION_ROW_HTML_TEMPLATE );
		                rowtmplt.init( locale, true );
						rowtmplt.process( out, criterionObj );
					}
					catch (Exception e)
					{
					    error = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
						logger.error( "", e );
					}
			    }
		        printWriter.flush();
			}
		}
		catch( Exception e )
		{
		    error = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
			logger.error( "", e );
	        printWriter.println( error );
	        printWriter.flush();
		}

        logger.debug( "Exit getCriteria" );
    }
}
