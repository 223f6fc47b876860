/*
 * Renders the parts of a license-usage notification email: a title, a description paragraph, the
 * host organization name, HTML table rows for compliance and license count, a header row and one
 * detail row per usage record. Most rendering methods read the context object as a Vector of
 * LicenseUsageInfo, take the report date and license count from its last element and the overall
 * compliance verdict from its first, and write through getPrintWriter on the given stream. The
 * static isConcurrentUsageReports flag, read once from AuditHelper at class load, picks between a
 * concurrent-license layout and a plain user-count layout. Externalization writes a version UID
 * ahead of the superclass fields and reads either that format or older superclass formats.
 */
package wt.audit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.pds.PDSObjectInput;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class UsageNotificationTemplateProcessor extends BasicNotificationTemplateProcessor implements Externalizable
{

	/**
	 * Bundle whose numbered and named keys supply the messages, column labels and date pattern
	 * printed below.
	 */
	private static final String RESOURCE = "wt.audit.auditResource";
	private static final String CLASSNAME = UsageNotificationTemplateProcessor.class.getName();
	static final long serialVersionUID = 1;

	/**
	 * Written ahead of the superclass data by writeExternal; readVersion treats any other leading
	 * long as an older format.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;
	/**
	 * A stream that starts with this UID is rejected by readOldVersion instead of being handed to
	 * the superclass.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 940443887577913456L;
	// Set flag for concurrent use reports
	private static final boolean isConcurrentUsageReports = AuditHelper.isConcurrentUsageReportDisplayed();

	/**
	 * Write out the fields of this object that have been internalized
	 *
	**/
	public void writeExternal( ObjectOutput output ) throws IOException
	{
		// The version UID is written first, followed by the superclass fields.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
		super.writeExternal (output);
	}

	/**
	 * Read in the fields of this object that have been internalized
	 *
	**/
	public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
	{
		// The leading long selects the format; this top-level call allows falling back to older
		// superclass formats.
		long readExternalizationVersionUID = input.readLong();
		readVersion(this, input, readExternalizationVersionUID, false /* recursive */, false /* no fall back */);
	}

	/**
	 * Do the work of actually reading in the fields of the specified 'dummy'
	 *  instance which has a Class (Type) "dummy.getClass()" and an
	 *  EXTERNALIZATION_VERSION_UID = 'readExternalizationVersionUID' from the
	 *  given input 'input'.
	 *
	**/

	protected boolean readVersion(UsageNotificationTemplateProcessor dummy, ObjectInput input, long readExternalizationVersionUID, boolean recursive, boolean doNotFallBack) throws IOException, ClassNotFoundException
	{
		boolean isHandled = false;
		if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			isHandled = readVersion4499440132877204671L(input, readExternalizationVersionUID, doNotFallBack);
		}
		else
		{
			isHandled = readOldVersion ( input, readExternalizationVersionUID, recursive, doNotFallBack );
			// Reached only after readOldVersion returned, since it throws on an incompatible UID;
			// for PDSObjectInput streams requestRewriteOfEvolvedBlobbedObject is then called,
			// while plain object streams skip it.
			if (input instanceof PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return isHandled;
	}



	private boolean readOldVersion ( ObjectInput input, long readExternalizationVersionUID, boolean recursive, boolean doNotFallBack ) throws IOException, ClassNotFoundException
	{
		boolean isHandled = false;
		// Throws InvalidClassException for the OLD_FORMAT UID and whenever fallback is disabled,
		// which is how the nested call below rejects an unrecognised trailing UID.
		if (readExternalizationVersionUID == OLD_FORMAT_VERSION_UID || doNotFallBack)
		{
			throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
				" stream classdesc externalizationVersionUID=" + readExternalizationVersionUID +
				" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}

		// The leading long is treated as a superclass format UID, and the superclass parses its
		// own fields from the stream.
		isHandled = super.readVersion(this, input, readExternalizationVersionUID, false, false);
		// Unless the UID equals the literal checked here, the code expects this class's own UID
		// after the superclass data. Example: leading UID handled by the superclass, next long
		// equal to EXTERNALIZATION_VERSION_UID, so readVersion4499440132877204671L returns true
		// without rereading superclass fields; any other trailing long throws
		// InvalidClassException.
		if (isHandled && ! recursive && readExternalizationVersionUID != 6938485487694863464L )
		{
			readVersion(this, input, input.readLong(), false, true);
		}
		return isHandled;
	}

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getDescription(Properties contextProp, Locale targetLocale, OutputStream contextStream)  
	{

		PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);
		Vector parameters = (Vector)this.getContextObj();
        // The context object must be a non-empty Vector; with no entries the index is -1 and
        // elementAt throws ArrayIndexOutOfBoundsException.
        LicenseUsageInfo targetInfo = (LicenseUsageInfo)parameters.elementAt(parameters.size() - 1);
		Calendar cal = Calendar.getInstance(WTContext.getContext().getTimeZone());
		cal.setTimeInMillis( targetInfo.getTimeframe().getTime());
		String strTime = this.getCurrentDateString(cal, targetLocale);
		String[] list = {strTime};
		String warning = "";
		String retStr = "";
		// In concurrent mode the verdict from getCompliantFlag picks the message, which takes the
		// last entry's date, followed by a paragraph break and a support message. Example: a first
		// entry with 12 concurrent users against 10 licenses gives false, so key "51" is used.
		// Otherwise a fixed text without a date is printed.
		if(UsageNotificationTemplateProcessor.isConcurrentUsageReports){
			if (getCompliantFlag()){
				retStr = WTMessage.getLocalizedMessage(RESOURCE, "52", list, targetLocale);
			}
			else{
				retStr = WTMessage.getLocalizedMessage(RESOURCE, "51", list, targetLocale);
			}
			printWriter.println(retStr);
			printWriter.println("<p>");
			printWriter.println(WTMessage.getLocalizedMessage(RESOURCE, "53", new String[]{"<a href=\"http://www.vendor.example\">http://www.vendor.example/support</a>"}, targetLocale));
		}else{
			printWriter.println(WTMessage.getLocalizedMessage(RESOURCE, "AUDIT_USAGE_EMAIL_EMBEDDED_TEXT", null, targetLocale));
		}
		printWriter.flush();
	}

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getTitle(Properties contextProp, Locale targetLocale, OutputStream contextStream)  
	{
		PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);
		Vector parameters = (Vector)this.getContextObj();
        LicenseUsageInfo targetInfo = (LicenseUsageInfo)parameters.elementAt(parameters.size() - 1);
		Calendar cal = Calendar.getInstance(WTContext.getContext().getTimeZone());
		// The date is formatted in the context time zone, as in getDescription.
		cal.setTimeInMillis( targetInfo.getTimeframe().getTime());
        
		String strTime = this.getCurrentDateString (cal, targetLocale);
		String[] list = {strTime};
		String retStr = "";
		// Both title variants receive the same formatted date as their only argument.
		if(UsageNotificationTemplateProcessor.isConcurrentUsageReports){
			retStr = WTMessage.getLocalizedMessage(RESOURCE, "54", list, targetLocale);
		}
		else{
			retStr = WTMessage.getLocalizedMessage(RESOURCE, "AUDIT_USAGE_REPORT", list, targetLocale);
		}
		printWriter.println(retStr);
		printWriter.flush();
	}


	/**
	 * the print writes the object to return as the template
	**/
	
	public void getHostOrganization(Properties contextProp, Locale targetLocale, OutputStream contextStream) throws WTException  
	{

		PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);
		try
		{
			// The name comes from the exchange container, not from the usage records; any
			// exception, a NullPointerException included, is rethrown wrapped in WTException, so
			// the flush below is then skipped.
			WTContainer targetContainer=(WTContainer) WTContainerHelper.service.getExchangeRef().getObject();
			printWriter.println(targetContainer.getOrganizationName());
		}
		catch (Exception ee)
		{
			WTException wte = new WTException(ee);
			throw wte;
		}

		printWriter.flush();
	}

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getCompliant(Properties contextProp, Locale targetLocale, OutputStream contextStream) 
	{

		// Outside concurrent mode nothing is written, not even a flush. The row pairs label "56"
		// with value "70" when getCompliantFlag holds and "72" when it does not.
		if(UsageNotificationTemplateProcessor.isConcurrentUsageReports){
			String licenseCountNameField = WTMessage.getLocalizedMessage(RESOURCE, "56", null, targetLocale);
			String licenseCountValueField = WTMessage.getLocalizedMessage(RESOURCE, "70", null, targetLocale); 
			if (!this.getCompliantFlag()){
				licenseCountValueField = WTMessage.getLocalizedMessage(RESOURCE, "72", null, targetLocale); 
			}

			String strAttributes = "<tr><td><b>" + licenseCountNameField + "</b></td><td>" + licenseCountValueField + "</td></td></tr>";

			PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);
			printWriter.println(strAttributes);
			printWriter.flush();
		}
	}

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getLincenseCount(Properties contextProp, Locale targetLocale, OutputStream contextStream) 
	{

		// Concurrent mode only; the count shown is the concurrent license count of the last entry,
		// the same entry whose date heads the title.
		if(UsageNotificationTemplateProcessor.isConcurrentUsageReports){
			String licenseCountNameField = WTMessage.getLocalizedMessage(RESOURCE, "57", null, targetLocale);
			Vector parameters = (Vector)this.getContextObj();
	        LicenseUsageInfo targetInfo = (LicenseUsageInfo)parameters.elementAt(parameters.size() - 1);
			int licenseCountValueField = targetInfo.getConcurrentLicenses();
			String strAttributes = "<tr><td><b>" + licenseCountNameField + "</b></td><td >" + licenseCountValueField + "</td></tr>";

			PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);
			printWriter.println(strAttributes);
			printWriter.flush();
		}
	}

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getTableColumn(Properties contextProp, Locale targetLocale, OutputStream contextStream) 
	{
		PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);

		String tableColumn;
		tableColumn = WTMessage.getLocalizedMessage(RESOURCE, "58", null, targetLocale);
	
		String complianceColumn = WTMessage.getLocalizedMessage(RESOURCE, "63", null, targetLocale);
			
		// Concurrent mode writes four header cells (keys "58", "64", "65", "63"), otherwise two
		// (keys "58", "60"), matching the cells of the rows getReportDetailTable writes in each
		// mode.
		if (UsageNotificationTemplateProcessor.isConcurrentUsageReports)
		{
			String licenseColumn = WTMessage.getLocalizedMessage(RESOURCE, "64", null, targetLocale);
			String usersColumn = WTMessage.getLocalizedMessage(RESOURCE, "65", null, targetLocale);
			printWriter.println("<tr align=\"left\"><th width=\"150\">" + tableColumn + "</th>" + "<th width=\"100\">" + licenseColumn + "</th>" + "<th width=\"150\">" + usersColumn + "</th>" + "<th width=\"100\">" + complianceColumn + "</td></tr>");

		}
		else{
			String usersColumn = WTMessage.getLocalizedMessage(RESOURCE, "60", null, targetLocale);
			printWriter.println("<tr align=\"left\"><th width=\"100\">" + tableColumn + "</th>" + "<th width=\"100\">" + usersColumn + "</td></tr>");
		}
		
		printWriter.flush();
	}
	
	 

	/**
	 * the print writes the object to return as the template
	**/
	
	public void getReportDetailTable(Properties contextProp, Locale targetLocale, OutputStream contextStream) 
	{

		String strTime = "";

		PrintWriter printWriter = getPrintWriter(contextStream, targetLocale);

		Vector parameters = (Vector)this.getContextObj();
	
		 
		TimeZone timeZone = WTContext.getContext().getTimeZone();
		
		// Walks the vector from last element to first, so the entry that supplies the title date
		// is written as the first row.
		for ( int i = parameters.size() - 1; i >= 0; --i )    
		{
			LicenseUsageInfo auditUsage = (LicenseUsageInfo) parameters.elementAt(i);
	        
		
			Calendar cal = Calendar.getInstance(timeZone);
			// Same context time zone as the title, applied to each row.
			cal.setTimeInMillis( auditUsage.getTimeframe().getTime());
             
			
			strTime = this.getCurrentDateString(cal, targetLocale);

			// Reset on every row so one non-compliant row does not mark the rows after it.
			String complianceString = WTMessage.getLocalizedMessage(RESOURCE, "70", null, targetLocale);
			
			if(!UsageNotificationTemplateProcessor.isConcurrentUsageReports){
                               
				int users = auditUsage.getUsers();
				printWriter.println("<tr><td align=\"left\">" + strTime + "</td><td align=\"right\">" + users);
			}else{
				int licenses = auditUsage.getConcurrentLicenses();
				int users = auditUsage.getConcurrentUsers();
				
				// Strictly greater: 10 users on 10 licenses stays "70", 11 users gives "72";
				// unlike getCompliantFlag this is judged per row.
				if ( users > licenses)	{
					complianceString = WTMessage.getLocalizedMessage(RESOURCE, "72", null, targetLocale);
				}

				printWriter.println("<tr><td align=\"left\">" + strTime + "</td><td align=\"right\">" + licenses + "</td><td align=\"right\">" + users + "</td><td align=\"left\">" + complianceString + "</td></tr>");
			}
		}

		printWriter.flush();
	}
	 
	

	/**
	 * Read in the current externalization version of UsageNotificationTemplateProcessor
	 *
	**/
	private boolean readVersion4499440132877204671L( ObjectInput input, long readExternalizationVersionUID, boolean doNotFallBack ) throws IOException, ClassNotFoundException
	{

		// Fallback is disabled only when readOldVersion calls in after the superclass fields were
		// already read, so they are not read twice; the result is true either way.
		if (! doNotFallBack)
		{
			super.readExternal( input );
		}

		return true;
	}

	/**
	 * Formats the instant held in the given calendar, not the current time, with the date pattern
	 * from key "50"; taking the formatter's zone from the calendar keeps the printed date in the
	 * context time zone set by callers.
	 */
	private String getCurrentDateString (Calendar localCal, Locale locale)
	{
		Date date = new Date();
		date.setTime( localCal.getTimeInMillis());
		String strDatePattern = WTMessage.getLocalizedMessage(RESOURCE, "50",null, locale);
		SimpleDateFormat formatter = new SimpleDateFormat (strDatePattern, locale);
		formatter.setTimeZone(localCal.getTimeZone());
		String strTime= formatter.format(date);

		return strTime;
	
	}   

	
	/**
	 * Overall compliance is judged from the first vector entry alone and is always true outside
	 * concurrent mode. Example: 8 concurrent users on 8 licenses gives true; 9 users gives false.
	 */
	private boolean getCompliantFlag(){
		boolean flag = true;
		Vector parameters = (Vector)this.getContextObj();
		LicenseUsageInfo auditLicense = (LicenseUsageInfo) parameters.elementAt(0);
		if(UsageNotificationTemplateProcessor.isConcurrentUsageReports){
			int licenseCount = auditLicense.getConcurrentLicenses(); 
			int concurrentUsers = auditLicense.getConcurrentUsers(); 
			if(concurrentUsers > licenseCount){
				flag = false;
			}
		}
		return flag;
	}
}
