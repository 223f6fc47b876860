/*
 * Interactive command-line tool for managing data format records, each of which ties a name to a
 * MIME type, a description, an indexable flag, an icon path and a list of file extensions. main
 * takes each flag in turn and runs a console loop that prompts, checks input and acts, with every
 * prompt reading System.in through readInString. Add and update pack the answers into a Hashtable
 * of strings and send it through LightweightServiceHelper.invoke to the matching server method,
 * which hands it to LoadDataFormat; delete and rename act through PersistenceHelper.manager.
 * WTContext.init and SessionMgr.setAdministrator must run before any command. Any exception ends
 * the program with status 1.
 */
package wt.content;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.RemoteAccess;
import wt.services.LightweightServiceHelper;
import wt.session.SessionMgr;
import wt.util.WTContext;
import wt.util.WTException;

public class DataFormatUtil implements RemoteAccess
{
    /**
     * Names the class that LightweightServiceHelper.invoke looks in for the server-side create and
     * update methods.
     */
    private static String CLASSNAME = DataFormatUtil.class.getName();
    public static final void main(String[] args) throws WTException
    {
	try
	{
	    // printUsage exits with status 1, so with no arguments the context is never set up.
	    if(args.length == 0)
		printUsage();
            // Setup must come before the administrator session is set and before any service call
            // made by the commands.
            WTContext.init(args);
            SessionMgr.setAdministrator();
	    
	    // Flags run in the order given and must match exactly, so "-list -add" lists and then
	    // adds. An unknown flag such as "-Add" reaches printUsage, which exits with status 1 even
	    // after earlier commands have finished.
	    for(int ii=0; ii < args.length; ii++)
	    {
		if(args[ii].equals("-add"))
		    doAdd();
		else if(args[ii].equals("-update"))
		    doUpdate();
		else if(args[ii].equals("-list"))
		    doList();
		else if(args[ii].equals("-rename"))
		    doRename();
		else if(args[ii].equals("-delete"))
		    doDelete();
		else
		    printUsage();
	    }
	    
	    // Reached only when every flag has run without an exception.
	    System.exit(0);
	}
	catch(Exception e)
	{
	    // Each command wraps its failures in a WTException, so any failure lands here and the
	    // process exits with status 1.
	    System.out.println("Error detected ...");
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    /**
     * Creates one data format per pass of the loop and asks after each pass whether to go on. A
     * required answer that is blank repeats that prompt; a blank name restarts the whole pass. An
     * extension already held by any format throws, which ends the command and the program before
     * anything from that pass is created.
     */
    private static void doAdd() throws WTException
    {
	try
	{
	    String name = null;
	    String extensions = null;
	    String mimeType = null;
	    String description = null;
	    String indexableStr = "false";
	    
	    String validMimeTypeSeperator = "/";
	    
	    boolean repeat = true;
	    
	    while(repeat)
	    {
		// Clears the previous pass's answers so that values cannot carry over into the next
		// format.
		name = mimeType = description = indexableStr = extensions = null;
		System.out.println("");
		System.out.print("Enter name of mime type (i.e. Microsoft Word) (REQUIRED):  ");
		name = readInString();
		if((name == null) || (name.length() == 0))
		{
		    System.out.println("Error:  Name is a required field");
		    continue;
		}
		
		extensions = null;
		// Only the extensions prompt repeats here, so the name already entered is kept.
		while(extensions == null)
		{
		    System.out.println("");
		    System.out.print("Enter a space seperated list of the valid file extensions for this MIME (i.e. doc wiz) (REQUIRED):  ");
		    extensions = readInString();
		    if((extensions == null) || (extensions.length() == 0))
		    {
			extensions = null;
			System.out.println("Error:  Extension is a required field");
			continue;
		    }
		    // Upper-cases the list so that stored values and the lookups below use one case, e.g.
		    // "doc Wiz" becomes "DOC WIZ".
		    extensions = extensions.toUpperCase();
		}
		
		mimeType = null;
		while(mimeType == null)
		{
		    System.out.println("");
		    System.out.print("Enter the actual mime type (i.e. text/plain) (REQUIRED):  ");
		    mimeType = readInString();
		    // A blank answer leaves mimeType null and the prompt repeats. Otherwise the value
		    // needs a '/' that is neither first nor last: "text/plain" passes, while "text",
		    // "/plain" and "text/" are rejected.
		    if((mimeType == null) || (mimeType.length() == 0))
		    {
			System.out.println("Error:  Mime type is a required field");
			continue;
		    }
		    else if ((mimeType.indexOf(validMimeTypeSeperator.charAt(0)) == -1)||
			    (mimeType.indexOf(validMimeTypeSeperator.charAt(0)) == 0) ||
			    (mimeType.indexOf(validMimeTypeSeperator.charAt(0)) == mimeType.length()-1))
		    {
			mimeType = null;
			System.out.println("Error:  Invalid mime type - try again");
			continue;
		    }
		}
		
		System.out.println("");
		System.out.print("Enter description of mime type:  ");
		description = readInString();
		
		indexableStr = null;
		// Repeats until the answer starts with Y or N in either case, so "yes" gives "true" and
		// "nope" gives "false". A blank answer is refused.
		while(true)
		{
		    System.out.println("");
		    System.out.print("Is this mime type indexable? (Y/N):  ");
		    String tempString = readInString();
		    if (tempString == null)
		    {
			System.out.println("Not a valid response");
			continue;
		    }
		    tempString = tempString.toUpperCase();
		    if(tempString.startsWith("N"))
		    {
			indexableStr = "false";
			break;
		    }
		    if(tempString.startsWith("Y"))
		    {
			indexableStr = "true";
			break;
		    }
		    System.out.println("Not a valid response");
		}
		System.out.println();
		System.out.print("Enter the path to the icon file.  This" +
		" should be under your Windchill codebase\n(i.e. wt/clients" +
		"/images/generic.gif) (REQUIRED): ");
		String icon = readInString();
		
		// check to see if the extensions have already been entered...
		extensions = extensions.toUpperCase();
		// Spaces split the list and runs of spaces give no empty tokens. Each extension is looked
		// up separately, so "DOC WIZ" makes two lookups, and the first one already in use throws.
		StringTokenizer myST = new StringTokenizer(extensions, " ", false);
		while (myST.hasMoreElements())
		{
		    String currentExt = (String) myST.nextElement();
		    DataFormatReference preexistingDF = ContentHelper.service.
			getDataFormatForExtension(currentExt);
		    if(preexistingDF != null)
		    {
			throw new WTException("Error : Extension ["+currentExt+
			"] already present for data format "+preexistingDF.getFormatName());
		    }
		}
		
		// Every value is a string, including the flags. fileFormatOnly is always "true". The
		// extension table and preview list sent with it are empty.
		Hashtable formatHT = new Hashtable();
		formatHT.put("formatName",name);
		formatHT.put("mimeType",mimeType);
		formatHT.put("description",description);
		formatHT.put("indexable",indexableStr);
		formatHT.put("fileFormatOnly","true");
		formatHT.put("standardIconStr",icon);
		formatHT.put("extensions",extensions);
		
		System.out.println("");
		// Runs on the server through invoke. A false result only prints a warning and the loop
		// still asks whether to continue.
		boolean result = _createDataFormat(formatHT,new Hashtable(),new Vector());
		if(!result)
		    System.out.println("WARNING - unable to create data format");
		
		// continue question
		System.out.println("");
		System.out.println("");
		System.out.print("Would you like to continue entering new Mime types" +
		" to the System (y/n) :  ");
		String cont = readInString();
		// A blank answer or one starting with N stops the loop; any other answer starts another
		// pass.
		if((cont == null) || (cont.toUpperCase().startsWith("N")))
		    repeat = false;
		else
		{
		    System.out.println("");
		    System.out.println("");
		}
	    }
	}
	catch(Exception e)
	{
	    // Wraps the exception so that main reports it and exits with status 1.
	    System.out.println("Error detected adding");
	    throw new WTException(e);
	}
    }
    
    /**
     * Changes an existing format looked up by name. Blank answers keep the stored value: mime
     * type, description, indexable flag and icon fall back to the old record. New extensions are
     * either added to the old ones or replace them, and each result is checked so that no
     * extension belongs to another format before the table goes to the server.
     */
    private static void doUpdate() throws WTException
    {
	try
	{
	    String formatName = null;
	    String extensions = null;
	    String mimeType = null;
	    String description = null;
	    String indexableStr = null;
	    String userAnswer = null;
	    String tempString = null;
	    boolean validMimeTypeEntered = false;
	    boolean validExtensionsEntered = false;
	    boolean substExtensions = true;
	    boolean repeat = true;
	    while(repeat)
	    {
		extensions = mimeType = description = indexableStr = null;
		// substExtensions starts each pass false and becomes true only on a Y answer below.
		validMimeTypeEntered = substExtensions = false;
		
		System.out.println("");
		System.out.print("Enter name of mime type that you want to update" +
			"(i.e. Microsoft Word):  ");
		formatName = readInString();
		if((formatName == null) || (formatName.length() == 0))
		{
		    System.out.println("Error:  Name is required for an update");
		    continue;
		}
		
		// Get the existing object
		DataFormat dfrOld = ContentHelper.service.getFormatByName(formatName);
		
		System.out.println("");
		System.out.println("Updating format ...");
		System.out.println("  formatName = " + dfrOld.getFormatName());
		System.out.println("  mimeType = " + dfrOld.getMimeType());
		System.out.println("  description = " + dfrOld.getDescription());
		System.out.println("  indexable = " + dfrOld.isIndexable());
		System.out.println("  icon = " + dfrOld.getStandardIconStr());
		System.out.print("  extensions = ");
		for(Enumeration extEnum = dfrOld.getExtensions().elements(); extEnum.hasMoreElements();)
		    System.out.print((String) extEnum.nextElement() + " ");
		System.out.println("");
		
		// Accepts only Y, YES, N or NO in any case. Y sets substExtensions, N leaves it false, and
		// anything else, including a blank answer, repeats the question.
		while (true)
		{
		    System.out.print("\nWould you like to substitute the current list" +
		    " of extensions with a new one ? (Y/N):  ");
			
		    if ((userAnswer=readInString()) != null)
		    {
			userAnswer = userAnswer.toUpperCase();
			
			if (userAnswer.equals("Y") || userAnswer.equals("YES"))
			    substExtensions = true;

			if (substExtensions || userAnswer.equals("N") || userAnswer.equals("NO"))
			    break;
		    }
		    System.out.println("Error:  Invalid response: please, type Y or N  ");
			
		}	
			
		// When replacing, a blank list is refused because the format would lose all its
		// extensions. When adding, a blank list is accepted and means no change.
		validExtensionsEntered = false;
		while (!validExtensionsEntered)
		{
		    System.out.println("");
		    if (substExtensions)
			System.out.print("Enter a space seperated list of the valid file extensions to add for this MIME " +
				"(i.e. doc wiz):  ");
		    else
			System.out.print("Enter a space seperated list of the valid file extensions to add for this MIME " +
				"(i.e. doc wiz) (blank to leave as is):  ");
					
		    extensions = readInString();
		    if (substExtensions)
		    {
			if((extensions == null) || (extensions.length() == 0))
			{
			    extensions = null;
			    System.out.println("Error:  Extension is a required field");
			}
			else
			{
			    extensions = extensions.toUpperCase();
			    validExtensionsEntered = true;
			}
		    }
		    else
		    {
			if (extensions != null)
			    extensions = extensions.toUpperCase();
			validExtensionsEntered = true;
		    }
		}

		validMimeTypeEntered = false;
		// A blank answer is accepted here and later replaced by the stored MIME type. A non-blank
		// answer must pass the same '/' check used when adding.
		while(!validMimeTypeEntered)
		{
		    System.out.println("");
		    System.out.print("Enter the actual mime type (i.e. text/plain) (blank to leave as is):  ");
		    mimeType = readInString();
		    
		    if (mimeType  != null)
		    {
			if ((mimeType.indexOf('/') == -1) || (mimeType.indexOf('/') == 0) ||
			    (mimeType.indexOf('/') == mimeType.length()-1))
			{
			    mimeType = null;
			    System.out.println("Error:  Invalid mime type - try again");
			}
			else
			    validMimeTypeEntered = true;
		    }
		    else
			validMimeTypeEntered = true;
		}
		
		System.out.println("");
		System.out.print("Enter description of mime type (blank to leave as is):  ");
		description = readInString();
		
		// A blank answer leaves indexableStr null, which is later replaced by the stored flag;
		// otherwise the answer must start with Y or N.
		while(true)
		{
		    System.out.println("");
		    System.out.print("Is this mime type indexable? (Y/N) (blank to leave as is):  ");
		    tempString = readInString();
		    if (tempString == null)
			break;
		    
		    tempString = tempString.toUpperCase();
		    
		    if(tempString.startsWith("N"))
		    {
			indexableStr = "false";
			break;
		    }
		    if(tempString.startsWith("Y"))
		    {
			indexableStr = "true";
			break;
		    }
		    if ((tempString == null) || (tempString.length() == 0))
			break;
		    
		    System.out.println("Invalid response");
		}
		
		System.out.println();
		System.out.print("Enter the path to the icon file\n(i.e. wt/clients/images/generic.gif)(blank to leave as is): ");
		String icon = readInString();
		
		// check for blank input
		if ((mimeType == null) || (mimeType.length() == 0))
		    mimeType = dfrOld.getMimeType();
		
		// readInString returns null for blank input, so the null test is the one that triggers
		// these fallbacks to the stored values.
		if ((description == null) || (description.length() == 0))
		    description = dfrOld.getDescription();
		
		if ((indexableStr == null) || (indexableStr.length() == 0))
		    indexableStr = new Boolean(dfrOld.isIndexable()).toString();
		
		if ((icon == null) || (icon.length() == 0))
		    icon = dfrOld.getStandardIconStr();
		
		// Example with stored DOC and DOT. Adding "wiz" gives "WIZ DOC DOT", replacing with "wiz"
		// gives "WIZ", and a blank list gives "DOC DOT " (the tokenizer below ignores the trailing
		// space).
		if ((extensions != null) && (extensions.length() != 0))
		{
		    // keep the current extensions as well unless they are being substituted
		    if (!substExtensions)
		    {
			Vector currExt = dfrOld.getExtensions();
			
			for (int ii=0; ii < currExt.size(); ii++)
			{
			    String curr = currExt.get(ii).toString();
			    extensions = extensions + " " + curr;
			}
		    }
		}
		else
		{
		    Vector currExt = dfrOld.getExtensions();
		    extensions = "";
		    
		    for (int ii=0; ii < currExt.size(); ii++)
		    {
			String curr = currExt.get(ii).toString();
			extensions = extensions + curr + " ";
		    }
		}
		
		// check to see if the extensions have already been entered...
		String upperExtensions = extensions.toUpperCase();
		// An extension already held by this same format is allowed, so the kept old extensions
		// pass. An extension held by a different format throws and ends the command.
		StringTokenizer myST = new StringTokenizer(upperExtensions, " ", false);
		while (myST.hasMoreElements())
		{
		    String currentExt = (String) myST.nextElement();
		    DataFormatReference preexistingDF = ContentHelper.service.
			getDataFormatForExtension(currentExt);
		    if(preexistingDF != null)
		    {
			if (dfrOld == null || !preexistingDF.references(dfrOld))
			{
			    throw new WTException("Error : Extension ["+currentExt+
				"] already present for data format "+preexistingDF.getFormatName());
			}
		    }
		}
					
		// formatName is the name typed at the start, which the server uses to find the record to
		// change; renaming is done only by doRename.
		Hashtable formatHT = new Hashtable();
		formatHT.put("formatName",formatName);
		formatHT.put("mimeType",mimeType);
		formatHT.put("description",description);
		formatHT.put("indexable",indexableStr);
		formatHT.put("fileFormatOnly","true");
		formatHT.put("standardIconStr",icon);
		formatHT.put("extensions",extensions);
		
		System.out.println("");
		// False only prints a warning and the loop continues.
		boolean result = _updateDataFormat(formatHT,new Hashtable(),new Vector());
		if(!result)
		    System.out.println("WARNING - unable to update data format");
		
		// continue question
		System.out.println("");
		System.out.println("");
		System.out.print("Would you like to continue updating data formats (y/n) :  ");
		String cont = readInString();
		if((cont == null) || (cont.toUpperCase().startsWith("N")))
		    repeat = false;
		else
		{
		    System.out.println("");
		    System.out.println("");
		}
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    throw new WTException(e);
	}
    }

    /**
     * Prints every data format returned by getDataFormats, one block each with its extensions on
     * one line. It asks for no input and runs once.
     */
    private static void doList() throws WTException
    {
	try
	{
	    QueryResult qratOld = ContentHelper.service.getDataFormats();
	    while(qratOld.hasMoreElements())
	    {
		DataFormat dfrOld = (DataFormat) qratOld.nextElement();
		System.out.println("------------------------------");
		System.out.println("  formatName = " + dfrOld.getFormatName());
		System.out.println("  mimeType = " + dfrOld.getMimeType());
		System.out.println("  description = " + dfrOld.getDescription());
		System.out.println("  indexable = " + dfrOld.isIndexable());
		System.out.println("  icon = " + dfrOld.getStandardIconStr());
		System.out.print("  extensions = ");
		for(Enumeration extEnum = dfrOld.getExtensions().elements(); extEnum.hasMoreElements();)
		    System.out.print((String) extEnum.nextElement() + " ");
		System.out.println("");
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    throw new WTException(e);
	}
    }

    /**
     * Each call makes a single read of at most 200 bytes, decoded with the platform charset.
     * Longer input is left for the next prompt. trim drops the line ending and the zero bytes left
     * in the unused part of the buffer. Blank input returns null, never an empty string. End of
     * input throws a WTException.
     */
    private static String readInString() throws WTException
    {
	try
	{
	    String resultStr = null;
	    byte[] buffer = new byte[200];
	    if(System.in.read(buffer) == -1)
		throw new WTException("End of input reached");
	    resultStr = new String(buffer);
	    resultStr = resultStr.trim();
	    if(resultStr.length() != 0)
		return resultStr;
	}
	catch(Exception e)
	{
	    throw new WTException(e);
	}
	return null;
    }
    
    /**
     * Deletes formats one at a time by name after showing the record and asking for confirmation.
     * An unknown name throws and ends the command. Any failure, including one from the delete
     * itself, prints the failure text and ends the program.
     */
    private static void doDelete() throws WTException
    {
	try
	{
	    String formatName = null;
	    String answer = null;
	    String continueStr = null;
	    boolean doAgain = true;
	    while(doAgain)
	    {
		formatName = null;
		System.out.println("");
		System.out.print("Enter name of mime type that you want to delete" +
		"(i.e. Microsoft Word):  ");
		
		formatName = readInString();
		if((formatName == null) || (formatName.length() == 0))
		{
		    System.out.println("Error:  Name is required for delete");
		    continue;
		}
		
		// Get the existing object
		DataFormat dfrOld = ContentHelper.service.getFormatByName(formatName);
		
		// The null check means an unknown name stops the command instead of failing later on the
		// printouts.
		if(dfrOld == null)
		{
		    throw new WTException("Data format with name " + formatName + 
		    " not found");
		}
		
		System.out.println("");
		System.out.println("Found DataFormat ...");
		System.out.println("  formatName = " + dfrOld.getFormatName());
		System.out.println("  mimeType = " + dfrOld.getMimeType());
		System.out.println("  description = " + dfrOld.getDescription());
		System.out.println("  indexable = " + dfrOld.isIndexable());
		System.out.println("  icon = " + dfrOld.getStandardIconStr());
		System.out.print("  extensions = ");
		for(Enumeration extEnum = dfrOld.getExtensions().elements(); extEnum.hasMoreElements();)
		    System.out.print((String) extEnum.nextElement() + " ");
		System.out.println("");
		System.out.println("");
		System.out.println("Are you sure you want to delete this mime type" +
		" with format name '"+formatName+"' (y/n) :");
		
		answer = readInString();
		
		// Only an answer starting with Y deletes; a blank or any other answer skips the delete and
		// goes on to the continue question.
		if((answer != null) && answer.toUpperCase().startsWith("Y"))
		{
		    dfrOld = (DataFormat) PersistenceHelper.manager.delete(dfrOld);
		    System.out.println("DataFormat "+formatName+" deleted SUCCESSFULLY...!!!");
		}
		
		// continue question
		System.out.println("");
		System.out.println("");
		System.out.print("Would you like to continue deleting other data " +
		"formats (y/n) :  ");
		continueStr = readInString();
		if((continueStr == null) || (continueStr.toUpperCase().startsWith("N")))
		    doAgain = false;
		else
		{
		    System.out.println("");
		    System.out.println("");
		}
	    }
	}
	catch(Exception e)
	{
	    System.out.println("Deletion of DataFormat FAILED...!!!");
	    System.out.println("Probably this DataFormat is in use. Please " +
	    		"see Method Server logs for details.");
	    e.printStackTrace();
	    throw new WTException(e);
	}
    }

    /**
     * Renames one format per pass. The old name is used for lookup, and the new name is required
     * and asked again until it is not blank. The record is saved with the new name right away,
     * with no confirmation step.
     */
    private static void doRename() throws WTException
    {
	try
	{
	    String formatName = null;
	    String newFormatName = null;
	    String continueStr = null;
	    
	    boolean doAgain = true;

	    while(doAgain)
	    {
		continueStr = formatName = null;
		
		System.out.println("");
		System.out.print("Enter name of mime type that you want to rename" +
			"(i.e. Microsoft Word):  ");
		formatName = readInString();
		
		if((formatName == null) || (formatName.length() == 0))
		{
		    System.out.println("Error:  Name is required for an update");
		    continue;
		}
		
		// Get the existing object
		DataFormat dfrOld = ContentHelper.service.getFormatByName(formatName);
		
		System.out.println("");
		System.out.println("Renaming format ...");
		System.out.println("  formatName = " + dfrOld.getFormatName());
		System.out.println("  mimeType = " + dfrOld.getMimeType());
		System.out.println("  description = " + dfrOld.getDescription());
		System.out.println("  indexable = " + dfrOld.isIndexable());
		System.out.println("  icon = " + dfrOld.getStandardIconStr());
		System.out.print("  extensions = ");
		
		for(Enumeration extEnum = dfrOld.getExtensions().elements(); extEnum.hasMoreElements();)
		    System.out.print((String) extEnum.nextElement() + " ");
		System.out.println("");

		newFormatName = null;
		while(newFormatName == null)
		{
		    System.out.println("");
		    
		    System.out.print("Enter the new name of mime type " +
				"(i.e. Microsoft Word) (REQUIRED):  ");
		    newFormatName = readInString();
		    
		    if((newFormatName == null) || (newFormatName.length() == 0))
		    {
			newFormatName = null;
			System.out.println("Error:  Name is a required field");
			continue;
		    }
		}

		// do the actual rename here
		System.out.println("");
		// Changing the name on the fetched object has no lasting effect until save writes it back;
		// save returns the stored object, which replaces the local one.
		dfrOld.setFormatName(newFormatName);
		dfrOld = (DataFormat) PersistenceHelper.manager.save(dfrOld);
		
		System.out.println("DataFormat '"+formatName+"' renamed to"
		+" '"+newFormatName+"' SUCESSFULLY...!!!");
		
		// continue question
		System.out.println("");
		System.out.println("");
		System.out.print("Would you like to continue renaming data formats" +
			" (y/n) :  ");
		continueStr = readInString();
		if((continueStr == null) || (continueStr.toUpperCase().startsWith("N")))
		    doAgain = false;
		else
		{
		    System.out.println("");
		    System.out.println("");
		}
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    throw new WTException(e);
	}
    }
    
    /**
     * Never returns, because it exits with status 1. main calls it for an empty argument list and
     * for each unknown flag.
     */
    private static void printUsage()
    {
	System.out.println("Usage: java wt.content.DataFormatUtil [-add] [-update]" +
	" [-rename] [-delete] [-list] ");  
	System.exit(1);
    }

    /**
     * The server method is found by its string name, its class and these exact parameter types, so
     * renaming _createDataFormatServer or changing its parameters breaks the call only at run
     * time. The Boolean it returns is unboxed for the caller.
     */
    public static boolean _createDataFormat(Hashtable formatHT, Hashtable extHT, Vector previews) throws WTException
    {
	Class argTypes [] = {Hashtable.class, Hashtable.class, Vector.class};
	Object args [] = {formatHT, extHT, previews};
	return ( (Boolean) LightweightServiceHelper.invoke("_createDataFormatServer", CLASSNAME, argTypes, args)).booleanValue();
    }
    /**
     * Same dispatch as the create call, aimed at _updateDataFormatServer; its name and parameter
     * types must stay in step with this array.
     */
    public static boolean _updateDataFormat(Hashtable formatHT, Hashtable extHT, Vector previews) throws WTException
    {
	Class argTypes [] = {Hashtable.class, Hashtable.class, Vector.class};
	Object args [] = {formatHT, extHT, previews};
	return ( (Boolean) LightweightServiceHelper.invoke("_updateDataFormatServer", CLASSNAME, argTypes, args)).booleanValue();
    }

    /**
     * Entry point reached through invoke; passes all three arguments unchanged to LoadDataFormat
     * and returns its result.
     */
    public static Boolean _createDataFormatServer(Hashtable formatHT, Hashtable extHT, Vector previews) throws WTException
    {
	return LoadDataFormat.createDataFormat(formatHT, extHT, previews);
    }
    /**
     * Entry point reached through invoke for updates; passes the arguments unchanged to
     * LoadDataFormat.
     */
    public static Boolean _updateDataFormatServer(Hashtable formatHT, Hashtable extHT, Vector previews) throws WTException
    {
	return LoadDataFormat.updateDataFormat(formatHT, extHT, previews);
    }
    
}
