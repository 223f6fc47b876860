/*
 * Renders the cells of one lifecycle signature row: role, signer, vote, comments and a cell style
 * class. Each get method reads the instance's signature, encodes the text and writes one line, and
 * an exception writes the localized not-displayed message instead. Whether the pdmSystem product
 * is installed is read once per class load and chooses between two sets of approve and reject
 * messages. The promoter vote text and the cell class are per-instance values that callers set
 * before the template runs.
 */
package wt.lifecycle.history;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.lifecycle.LifeCycleSignature;
import wt.lifecycle.lifecycleResource;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.project.Role;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class HistorySignatureRowProcessor extends DefaultTemplateProcessor {
	private static String CLASSNAME = HistorySignatureRowProcessor.class.getName();
    /**
     * The signature belongs to this instance, so constructing or calling
     * setSignature changes only what this instance renders.
     */
    private LifeCycleSignature mySignature;
    private String myCellClass;

    private static Object myObject;
    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    private String blank_string = " ";
    /**
     * Starts as a single space and is shown only for signatures whose role is the promoter.
     */
    private String promoterVote = blank_string;

    /**
     * Static and set once in the static block, so every instance uses the same choice of vote
     * messages.
     */
    private static boolean pdmSystemInstalled = false;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final boolean VERBOSE;
    
    /**
     * A failure while reading the verbose property or checking for the installed product is logged
     * at error level and ends class loading with ExceptionInInitializerError.
     */
    static
    {
        try
        {
          VERBOSE = WTProperties.getLocalProperties().getProperty("wt.lifecycle.verbose", false);
          pdmSystemInstalled = InstalledProperties.isInstalled( "pdmSystem" );
          if( VERBOSE ) {
            if( !logger.isDebugEnabled() )  logger.setLevel( Level.DEBUG );
          }
        }
        catch(Throwable t) {
          logger.error( WTMessage.getLocalizedMessage(RESOURCE, lifecycleResource.PROPERTIES_NOT_READ, null), t );
          throw new ExceptionInInitializerError(t);
        }
    }
    
    public HistorySignatureRowProcessor(LifeCycleSignature s)
    {
        setContextObj(s);
        mySignature = s;
        logger.debug("Constructed the HistorySignatureRowProcessor");
    }

    public HistorySignatureRowProcessor()
    {
	}
   
    public void getRole(Properties prop, Locale locale, OutputStream out)
    {
		String roleName = " ";
        logger.debug( "Enter getRole" );
		PrintWriter printWriter = getPrintWriter( out, locale );
        try {
			// The stored role name is a string and is turned into a Role before its display text
			// is taken.
			roleName = Role.toRole(mySignature.getRoleName()).getDisplay();
        } catch (Exception e) {
            roleName = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null );
            logger.error( "", e );
        }
        
        printWriter.println( HTMLEncoder.encodeForHTMLContent(roleName) );
        printWriter.flush();
        logger.debug( "Exit getRole" );
    }
	
	public void getSigner(Properties prop, Locale locale, OutputStream out)
    {
        String name = " ";
        logger.debug( "Enter getSigner" );
		PrintWriter printWriter = getPrintWriter( out, locale );

		try {
			// Uses the user's full name, falls back to the login name when the full name is null,
			// and falls back to the stored signer name when no user matches.
			WTUser user = OrganizationServicesHelper.manager.getUser( mySignature.getSignerName() );
			if ( user != null )
			{
				name = user.getFullName();
				if ( name == null )
					name = user.getName();
			}
			else
			{
				name = mySignature.getSignerName();
			}
		} catch (Exception e) {
			name = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null );
			logger.error( "", e );
		}

		printWriter.println( HTMLEncoder.encodeForHTMLContent(name) );
		printWriter.flush();
		logger.debug( "Exit getSigner" );
    }

	public void getVote(Properties prop, Locale locale, OutputStream out)
    {
        String vote = " ";
        logger.debug( "Enter getVote" );
		PrintWriter printWriter = getPrintWriter( out, locale );
		try {
			// Promoter signatures skip the approve and reject logic entirely and write
			// promoterVote, which is a blank space unless setPromoterVote was called.
			if ( Role.PROMOTER.toString().equals(mySignature.getRoleName()) )
			{
				vote = promoterVote;
			}
			else
			{
				// isVote true gives approve and false gives reject; for example, a reviewer with
				// isVote false on a system without pdmSystem shows the VOTE_REJECT text.
				if ( mySignature.isVote() )
				{
					if ( pdmSystemInstalled )
						vote = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.PDM_VOTE_APPROVE, null, locale );
					else
						vote = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.VOTE_APPROVE, null );
				}
				else
				{
					if ( pdmSystemInstalled )
						vote = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.PDM_VOTE_REJECT, null, locale );
					else
						vote = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.VOTE_REJECT, null );
				}
			}
		} catch (Exception e) {
			vote = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
			logger.error( "", e );
		}

		printWriter.println( HTMLEncoder.encodeForHTMLContent(vote) );
		printWriter.flush();
		logger.debug( "Exit getVote" );
    }

	public void getComments(Properties prop, Locale locale, OutputStream out)
    {
		String comments = " ";
        logger.debug( "Enter getComment" );
		PrintWriter printWriter = getPrintWriter( out, locale );
		try {
			comments = mySignature.getComments();
			// A null comment becomes a single space so the cell is not empty.
			if ( comments == null )
				comments = blank_string;
		} catch (Exception e) {
			comments = WTMessage.getLocalizedMessage( RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null, locale );
			logger.error( "", e );
		}
        printWriter.println( HTMLEncoder.encodeForHTMLContent(comments) );
        printWriter.flush();
        logger.debug( "Exit getComment" );
    }

	/**
	 * Updates the field and the context object together, so the template and the get methods both
	 * see the same signature.
	 */
	public void setSignature( LifeCycleSignature sig )
	{
		mySignature = sig;
        setContextObj(sig);
    }

	public void setCellClass( String cellClassName )
	{
		myCellClass = cellClassName;
	}

	public void getCellClass(Properties prop, Locale locale, OutputStream out)
    {
		PrintWriter printWriter = getPrintWriter( out, locale );
		// Printed without encoding and without a newline, so the value can sit inside an
		// attribute; an unset class prints as "null", as PrintWriter does for a null string.
		printWriter.print( myCellClass );
		printWriter.flush();
	}

	/**
	 * Affects only the getVote output for signatures with the promoter role.
	 */
	public void setPromoterVote( String promoterVote )
	{
		this.promoterVote = promoterVote;
	}
}
