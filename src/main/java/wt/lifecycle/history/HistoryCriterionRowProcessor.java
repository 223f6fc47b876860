/*
 * Supplies template callbacks that write details of one life cycle criterion as HTML in a history
 * row. The criterion comes from the one-argument constructor or from setCriterion, and both also
 * make it the context object. Each callback HTML-encodes the text it writes and then flushes: a
 * localized satisfied or not-satisfied word, the criterion's assertion, or the cell class given to
 * setCellClass. Any exception while reading the criterion, including the NullPointerException when
 * no criterion was set, is logged and replaced by the localized history-not-displayed message.
 */
package wt.lifecycle.history;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.lifecycle.Criterion;
import wt.lifecycle.lifecycleResource;
import wt.log4j.LogR;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.util.HTMLEncoder;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class HistoryCriterionRowProcessor extends DefaultTemplateProcessor
{
	private static String CLASSNAME = HistoryCriterionRowProcessor.class.getName () ;
	/**
	 * Each instance renders the criterion most recently given to its own
	 * constructor or to its setCriterion.
	 */
	private Criterion myCriterion ;

    static private final String RESOURCE = "wt.lifecycle.lifecycleResource";

	private static final Logger logger = LogR.getLogger(CLASSNAME) ;
	private static final boolean VERBOSE ;

    private String myCellClass;

    /**
     * Reads wt.lifecycle.verbose once, at class load; when it is true, the logger is forced to
     * DEBUG. Any failure is logged and rethrown as ExceptionInInitializerError, so loading the
     * class fails.
     */
    static 
    {
        try
        {
            VERBOSE = WTProperties.getLocalProperties().getProperty( "wt.lifecycle.verbose", false ) ;
            if( VERBOSE )
            {
                if (!logger.isDebugEnabled()) logger.setLevel (Level.DEBUG) ;
            }
        }
        catch (Throwable e)
        {
            logger.error (WTMessage.getLocalizedMessage (RESOURCE, lifecycleResource.PROPERTIES_NOT_READ, null), e) ;
            throw new ExceptionInInitializerError(e) ;
		}
	}
    
	public HistoryCriterionRowProcessor( Criterion inCriterion )
	{
		setContextObj( inCriterion ) ;
		myCriterion = inCriterion ;
		logger.debug( "Constructed the HistoryCriterionRowProcessor" ) ;
	}

    /**
     * Leaves both the criterion and the context object unset; call setCriterion before the
     * template runs, or the criterion callbacks print the not-displayed message.
     */
    public HistoryCriterionRowProcessor()
	{
	}
    /**
	 * Method to display whether the criterion is satisfied or not 
	 *  
	 */
	public void getSatisfiedIndicator(Properties props, Locale aLocale,
			OutputStream stream) {
		String satisfied = " ";
		logger.debug("Enter getSatisfactionIndicator");
		PrintWriter writer = getPrintWriter(stream, aLocale);
		try {
			// Example: for a satisfied criterion the CRITERION_SATISFIED text is written; with no
			// criterion set, this line throws NullPointerException and the catch writes
			// HISTORY_NOT_DISPLAYED instead.
			if (myCriterion.isSatisfied()) {
				satisfied = WTMessage.getLocalizedMessage(RESOURCE,
						lifecycleResource.CRITERION_SATISFIED, null);
			} else {
				satisfied = WTMessage.getLocalizedMessage(RESOURCE,
						lifecycleResource.CRITERION_NOT_SATISFIED, null);
			}
		} catch (Exception e) {
			satisfied = WTMessage.getLocalizedMessage(RESOURCE,
					lifecycleResource.HISTORY_NOT_DISPLAYED, null);
			logger.error("", e);
		}
		// The result is encoded because the localized message is written into HTML content.
		writer.println(HTMLEncoder.encodeForHTMLContent(satisfied));
        writer.flush();
		logger.debug("Exit getSatisfactionIndicator");
	}

	/**
	 * Method to display the criterion's assertion 
	 *  
	 */
	public void getAssertion(Properties props, Locale aLocale,
			OutputStream stream) {
		String assertion = " ";
		logger.debug("Enter getAssertion");
		PrintWriter writer = getPrintWriter(stream, aLocale);
		try {
			// The assertion is text that comes from the criterion, so encoding it before writing
			// keeps any markup it holds from being read as HTML.
			assertion = myCriterion.getAssertion() ;
		} catch (Exception e) {
			assertion = WTMessage.getLocalizedMessage(RESOURCE,
					lifecycleResource.HISTORY_NOT_DISPLAYED, null);
			logger.error("", e);
		}
		writer.println(HTMLEncoder.encodeForHTMLContent(assertion));
        writer.flush();
		logger.debug("Exit getAssertion");
	}

    /**
     * Method to set the criterion that this class will process.
     */
    public void setCriterion(Criterion inCriterion) 
    {
        myCriterion = inCriterion;
        // Keeps the context object on the same criterion that the callbacks read, as the
        // one-argument constructor does.
        setContextObj( inCriterion ) ;
    }

    /**
     * Method to set the class of the cell.
     */
    public void setCellClass(String cellClass) 
    {
        myCellClass = cellClass;
    }

    /**
     * Callback method to get the class of the cell.
     */
    
    public void getCellClass(Properties props, Locale aLocale,
        OutputStream stream)
    {
        PrintWriter writer = getPrintWriter(stream, aLocale);
        // myCellClass stays null until setCellClass is called.
        writer.print(HTMLEncoder.encodeForHTMLContent(myCellClass));                
        writer.flush();
    }
}
