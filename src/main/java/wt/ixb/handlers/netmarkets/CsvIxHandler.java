package wt.ixb.handlers.netmarkets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.load.LoadServerHelper;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

@com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType(handlerType="Class", generateCode=false, isOnlyImport=true , rootTag="NmLoader")

/**
 * @(#)CsvIxHandler.java
 *
 * The NmLoader IxbHandler will use its sub-tag to find out which class and method to call using reflection.
 */
public class CsvIxHandler extends _CsvIxHandler {

    private static final String LT = "&lt;";
    private static final String AMP = "&amp;";
    private static final String QUOT = "&quot;";
    private static final String APOS = "&apos;";
    private static final String SERVICE_NAME = "LoadService";
    private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
    private static final String actionInfo = "actionInfo";
    private static final NMProjectConstants.CsvLoadInfo csvtags = new NMProjectConstants.CsvLoadInfo();

    // if you do not want one transaction block then set this property accordingly to your need
    // in wt.properties
    private static boolean ONE_TRANSACTION = true;
    // wt.properties -> wt.load.oneTransactionBlock.tag.start=<start tags>
    // wt.properties -> wt.load.oneTransactionBlock.tag.end=<end tags>
    // where the start_tags & end_tags  correspond to a comma separated list

    /* ex: 
     * wt.load.oneTransactionBlock=false
     * wt.load.oneTransactionBlock.tag.start=process,grouping
     * wt.load.oneTransactionBlock.tag.end=process,grouping
     * The tags used in the load xml should match with the ones defined in the XIB
     */

    // used to provide rollback for the given tag in case of one transaction block is false
    private static Hashtable TRANSACTION_TAG_START_END_Map = null;

    // use wt.load.preserveSpace to decide value pass for the tag is trim or not
    // default false which is trim the value
    private static boolean PRESERVE_SPACE = false;

    static {
	try {
	    WTProperties wtproperties = WTProperties.getLocalProperties();
	    ONE_TRANSACTION = wtproperties.getProperty("wt.load.oneTransactionBlock", true);
	    if(!ONE_TRANSACTION) {
		TRANSACTION_TAG_START_END_Map = getTransactionTagMap(wtproperties);
	    }
	    PRESERVE_SPACE = wtproperties.getProperty("wt.load.preserveSpace", false);

	} catch (Throwable throwable) {
	    throw new ExceptionInInitializerError(throwable);	
	}		
    }

    /**
     * Builds the map of start tags to end tags from the configured properties.
     * @param wtproperties
     * @return the map, or null if it is not configured or misconfigured
     */
    private static Hashtable getTransactionTagMap(WTProperties wtproperties) {
	String startTag = wtproperties.getProperty("wt.load.oneTransactionBlock.tag.start");
	String endTag = wtproperties.getProperty("wt.load.oneTransactionBlock.tag.end");

	if(startTag != null && endTag != null && !"".equals(startTag) && !"".equals(endTag)) {
	    StringTokenizer stringtokenizer = new StringTokenizer(startTag, ",");
	    StringTokenizer stringtokenizerEndTag = new StringTokenizer(endTag, ",");
	    if(stringtokenizer.countTokens() == stringtokenizerEndTag.countTokens()) {
		Hashtable ht = new Hashtable(stringtokenizer.countTokens());	
		while(stringtokenizer.hasMoreTokens() && stringtokenizerEndTag.hasMoreTokens()) {				
		    ht.put(new String(stringtokenizer.nextToken().trim()),
			    new String(stringtokenizerEndTag.nextToken().trim()));			
		}
		return ht;
	    } else {
		LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(_rb,  NMIxResources.TRANSACTION_TAG_START_END_MISMATCH,null));
	    }
	} else if((startTag != null && !"".equals(startTag)) || (endTag != null && !"".equals(endTag))) {
	    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(_rb,  NMIxResources.TRANSACTION_TAG_START_END_UNDEFINED,null));
	}
	return null;
    }

    /**
     * Cannot export objects from a CSV file.
     */
    @Override
    public void exportObject(Object obj, Exporter parm2) throws WTException {
	Object[] args = { obj.getClass().getName() };
	throw new WTException(_rb, NMIxResources.EXPORT_NOT_SUPPORTED, args );
    }


    /**
     * Throws the error in one transaction mode, otherwise only prints it.
     * @param err
     * @param args
     * @throws WTException
     */
    private void handleError(String err, String args, Object vals[]) throws WTException {
	if(ONE_TRANSACTION ) {
	    throw new WTException(err,args,vals);
	} else {
	    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(err,args,vals));
	}
    }


    /**
     * This method identifies the method for loading data and gets the method invoked.
     *
     * @param parent
     * @return null
     *
     */

    @Override
    @SuppressWarnings("unchecked")
    public Object createObject(IxbElement parent, Importer importer) throws WTException
    {
	ProjectIXUtils.checkTag(parent, "NmLoader");

	Vector vRet = new Vector();
	IxbElement tagElement   = null;

	Transaction tr = new Transaction();
	boolean exceptionFlag = false;
	try {	
	    if(ONE_TRANSACTION) {
		if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: global trx start()");
		tr.start();
	    }
	    initiateCache();
	    Enumeration ele = parent.getElements();	 
	    // loop through Tags
	    while(ele.hasMoreElements()) {
		Boolean success = null;
		ArrayList singleTransactionTagGroup = null;
		tagElement = (IxbElement)ele.nextElement();
		if (tagElement.getTag().equals("NmLoader") || tagElement.getTag().equals(actionInfo)) continue;

		if(TRANSACTION_TAG_START_END_Map != null && TRANSACTION_TAG_START_END_Map.containsKey(tagElement.getTag())) {
		    singleTransactionTagGroup = getSingleTrasactionTags(tagElement, ele);
		}

		String tagHandler = tagElement.getAttribute("handler");

		if (tagHandler==null) {
		    handleError(_rb, NMIxResources.NO_HANDLER_CSVTAG, new Object[]{ tagElement.getTag() });
		    exceptionFlag = true;
		    continue;
		}	

		if (NMImportProperties.VERBOSE) System.out.println("Tag = "+tagElement.getTag());
		if (NMImportProperties.VERBOSE) System.out.println("Processing tagHandler = "+tagHandler);
		Transaction projectTransaction = new Transaction();
		Hashtable vals        = new Hashtable();
		try {
		    projectTransaction.start();
		    if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx start()");
		    if( singleTransactionTagGroup != null) { 
			success = Boolean.TRUE;
			for(int i = 0; i < singleTransactionTagGroup.size() && success.booleanValue(); i++ ) {
			    IxbElement k = (IxbElement)singleTransactionTagGroup.get(i);
			    if (k.getTag().equals("NmLoader") || k.getTag().equals(actionInfo)) continue;			
			    String tagHandlerInner = k.getAttribute("handler");
			    if (tagHandlerInner==null) {
				handleError(_rb, NMIxResources.NO_HANDLER_CSVTAG, new Object[]{ k.getTag() });
				projectTransaction.rollback();
				if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx rollback()");
				projectTransaction = null;
				exceptionFlag = true;
				success = Boolean.FALSE;
				break;
			    }
			    if (NMImportProperties.VERBOSE) System.out.println("Tag = "+k.getTag());
			    if (NMImportProperties.VERBOSE) System.out.println("Processing tagHandler = "+tagHandlerInner);
			    Object[] argRet = new Object[]{vRet};
			    success = invokeLoad(k,tagHandlerInner,importer,vals,argRet);
			    vRet = (Vector)argRet[0];
			    if(!success.booleanValue()) {
				handleError(_rb, NMIxResources.LOADER_METHOD_FAILED_2ARGS, new Object[]{getClassName(tagHandlerInner),getMethodName(tagHandlerInner)});
				projectTransaction.rollback();
				if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx rollback()");
				projectTransaction = null;
				exceptionFlag = true;
			    }
			}
		    } else {
			Object[] argRet = new Object[]{vRet};
			success = invokeLoad(tagElement,tagHandler,importer,vals,argRet);
			vRet = (Vector)argRet[0];
			if(!success.booleanValue()) {
			    handleError(_rb, NMIxResources.LOADER_METHOD_FAILED_2ARGS, new Object[]{getClassName(tagHandler),getMethodName(tagHandler)});
			    projectTransaction.rollback();
			    if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx rollback()");
			    projectTransaction = null;
			    exceptionFlag = true;
			}
		    }
		    if(projectTransaction != null) {
			projectTransaction.commit();
			if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx commit()");
			projectTransaction = null;
		    }
		} catch (java.lang.reflect.InvocationTargetException inv_Exception) {
		    StringBuffer msg = new StringBuffer();
		    msg.append("Invocation of "+getClassName(tagHandler)+"."+getMethodName(tagHandler)+" failed with the following arguments");
		    Object key = null;
		    Enumeration enum1 = vals.keys();
		    while (enum1.hasMoreElements()) {
			key = enum1.nextElement();
			msg.append("key = "+key+" value = "+vals.get(key));
		    }

		    LoadServerHelper.printMessage(msg.toString());
		    projectTransaction.rollback();
		    if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx rollback()");
		    projectTransaction = null;
		    exceptionFlag = true;
		    inv_Exception.printStackTrace();
		    if(ONE_TRANSACTION == true) {
			throwException(inv_Exception);
		    }
		} catch (Exception exc) {
		    LoadServerHelper.printMessage(exc.getLocalizedMessage());
		    if(projectTransaction != null) {
			projectTransaction.rollback();
			if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: single trx rollback()");
			projectTransaction = null;
		    }
		    exceptionFlag = true;
		    exc.printStackTrace();
		    if(ONE_TRANSACTION == true) {
			throwException(exc);
		    }
		}
	    } // end while loop
	    if(ONE_TRANSACTION == true && !exceptionFlag) {
		tr.commit();
		if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: global trx commit()");
		tr = null;
	    }  
	    // Set attribute for main importer
	    Object cache = LoadServerHelper.getCacheValue( "Current ContentHolder" ); // only returns one item
	    if (NMImportProperties.VERBOSE) System.out.println("Last cached object : "+cache);
	    if (cache != null && (cache instanceof WTPart || cache instanceof WTDocument)) {
		importer.generalContext.put("CACHED OBJECT", cache);
	    } 
	} catch(Exception ex) {
	    exceptionFlag = true;
	    ex.printStackTrace();
	    if(ex instanceof WTException) {
		throw (WTException)ex;
	    }
	    throw new WTException(ex);
	} finally {
	    try {
		removeCache();
	    } catch(WTException e) {
		if (NMImportProperties.VERBOSE) System.out.println("Could not clear cache entries.");
	    }
	    if(ONE_TRANSACTION) {
		if( tr != null ) {
		    tr.rollback();
		    if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler: global trx rollback()");
		}
	    }	
	    String processedMessage = exceptionFlag ? (ONE_TRANSACTION ? "121"  : "122" )  : "120";	
	    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(_rb, processedMessage, null));
	}	
	return null;
    }

    /**
     * Rethrows the exception as a WTException.
     * @param ex
     * @throws WTException
     */
    private void throwException(Exception ex) throws WTException {
	WTException wtException = null;
	if(ex instanceof WTException) {
	    wtException = (WTException)ex;
	} else {
	    wtException = new WTException(ex);
	}
	throw wtException;
    }

    /**
     * Get the class name from the tag handler attribute 
     * @param tagHandler
     * @return
     * @throws WTException
     */
    private String getClassName(String tagHandler) throws WTException {
	if (!checkStr(tagHandler))
	    throw new WTException(_rb, NMIxResources.NULL_CSV_CLASS_STRING, null );
	return tagHandler.substring(0, tagHandler.lastIndexOf(".") );
    }

    /**
     * Gets the method name from the tag handler attribute value
     * @param tagHandler
     * @return
     * @throws WTException
     */
    private String getMethodName(String tagHandler) throws WTException {
	if (!checkStr(tagHandler))
	    throw new WTException(_rb, NMIxResources.NULL_CSV_METHOD_STRING, null );
	return tagHandler.substring(tagHandler.lastIndexOf(".")+1);
    }

    /**
     * Does a simple test for a non-null string with length > 0
     * @param str
     * @return
     */
    private boolean checkStr(String str) {
	if (str!=null && str.length()!=0)
	    return true;
	else
	    return false;
    }

    /**
     * Processes the individual elements of the document and puts values into a Hashtable
     * @param tagele
     * @return
     * @throws WTException
     */
    private Hashtable populateInputs(IxbElement tagele) throws WTException {

	Enumeration ele = tagele.getElements();	
	IxbElement element = null;
	Hashtable vals = new Hashtable();

	while (ele.hasMoreElements()) {

	    element = (IxbElement)ele.nextElement();		
	    //added for getting all data as they are. do not do any conversions.
	    String tempValue = element.getValue();
	    //added for preserving space, newlines and returns in the load xml. Do not do any conversions.
	    if (tempValue != null && !PRESERVE_SPACE) {
		tempValue = tempValue.trim();
	    }
	    // Specification - Pass an empty string when the XML tag is empty rather than null
	    if (tempValue==null) tempValue="";
	    vals.put(stripKey(element.getTag() ), tempValue );
	}
	return vals;
    }

    /**
     * Strip off the three-character prefix from the key
     * @param key
     * @return
     */
    private String stripKey(String key) {
	return key.substring(3);
    }

    /**
     * Process the values and check for escape encodings for special characters
     * @param val
     * @return
     */
    private String decodeVal(String val)  {

	if (val.indexOf("&")==-1) return val;
	val = substStr( val, LT, "<" );
	val = substStr( val, AMP, "&" );
	val = substStr( val, APOS, "'" );
	val = substStr( val, QUOT, "\"" );

	return val;
    }

    /**
     * Substitutes a string value from a source
     * @param src
     * @param remove
     * @param add
     * @return
     */
    private String substStr(String src, String remove, String add)
    {
	String newstr;
	int i;
	int mark = 0;

	while( mark == 0 )
	{
	    if( (i=src.indexOf(remove)) == -1 )
		mark = 1;
	    else
	    {
		newstr = src.substring(0,i);
		newstr += add;
		newstr += src.substring(i + remove.length());
		src = newstr;
		if (NMImportProperties.VERBOSE) System.out.println( src );
	    }
	}

	return src;
    }

    /**
     * 
     * @return Returns the import priority.
     * @throws WTException
     */
    @Override
    public int getImportPriority() throws WTException {
	return 42;
    }

    /**
     * 
     * @throws WTException
     * 
     * Initiate Cache For Single LoadService
     */
    private void initiateCache() throws WTException
    {   	
	MethodContext.getContext().put("LoadServiceCache", new Hashtable(15));   	
    }


    /**
     * 
     * @throws WTException
     * 
     * Remove Cache For Single LoadService
     */
    private void removeCache() throws WTException
    {   	
	MethodContext.getContext().remove("LoadServiceCache");   	
    }


    @Override
    public Object findAmongExistingObjectsInternal( IxbElement parm1, Importer parm2ix ) throws WTException {
	return null;
    }


    @Override
    public Object storeObject( Object parm1, IxbElement parm2, Importer parm3ix ) throws WTException {
	return null;
    }

    private ArrayList getSingleTrasactionTags(IxbElement tagElement, Enumeration ele) throws WTException {
	ArrayList singleTransactionTagGroup  = new ArrayList();
	singleTransactionTagGroup.add(tagElement);
	if(TRANSACTION_TAG_START_END_Map != null && TRANSACTION_TAG_START_END_Map.containsKey(tagElement.getTag())) {
	    String startTag = tagElement.getTag();
	    String endTag   = (String)(TRANSACTION_TAG_START_END_Map.get(startTag));
	    boolean success = false;
	    while(ele.hasMoreElements()) {
		IxbElement tempElement = (IxbElement)ele.nextElement();
		singleTransactionTagGroup.add(tempElement);
		if(tempElement.getTag().equals(endTag)) {
		    success = true;
		    break;
		}
	    }
	    if(!success) {			
		Object[] args = { startTag };
		throw new WTException(_rb, NMIxResources.NO_TRANSACTION_END_TAG, args );
	    }
	} else {
	    return singleTransactionTagGroup;
	}
	return singleTransactionTagGroup;
    }


    private Boolean invokeLoad(IxbElement tagElement, String tagHandler, Importer importer, Hashtable vals, Object[] retv) throws WTException, ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
	if (NMImportProperties.VERBOSE) System.out.println("CsvIxHandler, handler class is: "+getClassName(tagHandler));
	Class handlerclass = Class.forName(getClassName(tagHandler));
	if (NMImportProperties.VERBOSE) System.out.println("Got handler class");
	Class[] rec_method_args = { java.util.Hashtable.class,java.util.Hashtable.class,java.util.Vector.class };
	if (NMImportProperties.VERBOSE) System.out.println("Getting handler method: "+getMethodName(tagHandler));
	Method recMethod = handlerclass.getMethod(getMethodName(tagHandler), rec_method_args);
	if (NMImportProperties.VERBOSE) System.out.println("Got handler method");

	Hashtable hash = populateInputs(tagElement);
	if (tagElement.getTag().equals("csvCreateProcessOverview")) {
	    hash.put("IMPORTER", importer);
	}
	if(importer.getTargetContainerRef() != null) {
	    hash.put("TARGET_CONTAINER_KEY", importer.getTargetContainerRef());
	    vals.put("TARGET_CONTAINER_KEY", importer.getTargetContainerRef());
	}
	// Cache the target container for the invoked handler
	LoadServerHelper.setCacheValue("TARGET_CONTAINER_KEY", importer.getTargetContainerRef());
	Object[] invokeArgs = new Object[] { hash, vals, (Vector)retv[0] };
	Boolean result = (Boolean) recMethod.invoke (null, invokeArgs );
	retv[0] = invokeArgs[2];
	return result;
    }
	
}
