package wt.ixb.publicforapps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.IXFormatType;
import wt.ixb.clientAccess.IXFormatTypeHelper;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Base export handler whose store, manifest and finalize hooks do nothing and return null, 0 or an
 * empty result. Subclasses override only the steps their format writes, and the factory fills in
 * the settings after construction.
 */
public class ApplicationExportHandlerTemplate implements ApplicationExportHandler {
    
    public static final String CONTENTS_DIR_NAME = "CONTENTS"; 
    
    /** a flag defining whether the export runs with a GUI */
    protected boolean ixbWithGUI = true;
    
    /**
     * A value of -1 stays in place until setUserLogLevel is called, so it marks a log level that
     * was never set.
     */
    protected int userLogLevel = -1;
   
    /** format type of export */
    private IXFormatType ixFormatType = IXFormatTypeHelper.getIXFormatType(null, ExportImportFormatType.getExportImportFormatTypeDefault());

    private boolean multiple;
    
    private boolean exportAsJaxbObject;

    protected IXBExpImpStatus exportResult;

    /** a flag defining if jar is written in background or synchronously */
    protected boolean processWritingInBackground = false;
    
    /** a flag defining if jar shall be tidy */
    protected boolean createTidyJar = false;
   
    /** application version we export for. Null means no version */
    protected String targetVersion = null;

    /** ix application context transfer from handler
     *  Null means unspecified
     *  @see #setIXApplicationContext(IXApplicationContext)
     */
    private IXApplicationContext appContext = null;
    
    /** the locale to be used for localization; null means use default */
    Locale userLocale = null;
    
    /** If messages are saved to the result vector */
    private boolean saveMsgToResultVector = true;
    
    /** the log message listeners */
	Set<IXLogMessageListener> listeners = new HashSet<IXLogMessageListener> ();
	
	/**
	 * Merges into the existing set instead of replacing it, so listeners from earlier calls stay
	 * registered and duplicates are dropped by the HashSet. A null argument throws
	 * NullPointerException.
	 */
	protected void setLogListeners(Set<IXLogMessageListener> listeners) {
		this.listeners.addAll(listeners);
	}
	
	/**
	 * Returns the live set, so callers that change it change what this handler notifies.
	 */
	protected Set<IXLogMessageListener> getLogListeners() {
		return listeners;
	}
    
    public boolean isCreateTidyJar() {
        return this.createTidyJar;
    }
    
    public void setCreateTidyJar(boolean createTidyJar) {
        this.createTidyJar = createTidyJar;
    }

    public void setUserLocale(Locale locale) {
        this.userLocale = locale;
    }
    
    public Locale getUserLocale() {
        return this.userLocale;
    }
    
 
    /**
     * Read once when the class loads, so changing the setting later has no effect on handlers in
     * this JVM.
     */
    public static final boolean isMultithreadedExport = MultiThreadIXHelper.isMultithreadingEnabledforExport();
    
    
    /**
     * Returns true if multithreaded export is enabled and the application context is not import/export management.
     */
    public boolean isMultithreadedExportApplicable() {
    	// The equals is called on the constant, so a null application context counts as not being
    	// import/export management.
    	return (isMultithreadedExport && !IXApplicationContext.IMPORT_EXPORT_MANAGEMENT.equals(getIXApplicationContext()));
    }
    
    
    public boolean isMultiple() {
        return multiple;
    }

    /**
     * @param multiple the multiple to set
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * indicates if the process of writing to jar is finished
     * 
     * @param b true is the finalization process is completed, false otherwise
     */
    public void finalizeExport(boolean b) throws WTException {
    	// default empty implementation
    }
    
    /**
     * Returns the jar file; default implementation returns null
     */
    public File getJarFile() {
        return null;
    }

    /**
     * Create a manifest and write it into the jar file
     * @throws WTException 
     */
    public void createManifest(File managedUtility, String fileName) throws WTException {
    	// default empty implementation
    }
    
    /**
     * Create a manifest and write it into the jar file
     */
    public void createManifest(File managedUtility) throws WTException {
        // The cast to String is redundant, since the constant is already a String.
        createManifest(managedUtility, (String)ApplicationHandlerFactory.MANIFEST_FILE_NAME);
    }

    /**
     * Create a common_attributes file and write it into the jar file
     * @throws WTException 
     */
    public void createCommonAttributeFile(File commonAttributes) throws WTException {
        createCommonAttributeFile(commonAttributes, ApplicationHandlerFactory.COMMON_ATTRIBUTE_FILE_NAME);
    }
    
    /**
     * Create a common_attributes file and write it into the jar file
     * @throws WTException 
     */
    public void createCommonAttributeFile(File commonAttributes, String fileName) throws WTException {
    	// default empty implementation
    }
    
    /**
     * 
     * @return the IXBExpImpStatus reflecting what is exported
     */
    public IXBExpImpStatus getIXBExpImpStatus() {
        return exportResult;
    }
    

    public String storeDocument(IxbElement root) throws WTException {
        // Delegates with the standard DTD, so a subclass that overrides only the two-argument form
        // covers both calls.
        return storeDocument(root, IxbHelper.STANDARD_DTD);
    }

    public String storeDocument(IxbElement root, String dtdName) throws WTException {
    	return null; // default empty implementation
    }


    public String storeDocument(IxbElement root,
                                ByteArrayOutputStream bos) throws WTException {
    	return null; // default empty implementation
    }

    public String storeContent(Object employer) throws WTException {
    	return null; // default empty implementation
    }

	public String storeContent(File content) throws WTException {
		return null; // default empty implementation
	}

	public String storeContent(File content, String entryName)
			throws WTException {
		return null; // default empty implementation
	}
	
    public void reallyStoreContent(Object employer, Exporter exporter,
            InputStream contentStream, String streamName) throws WTException {
    	// default empty implementation
    }

    public void reallyStoreContent(Object employer, Exporter exporter,
            InputStream contentStream, long streamSize, String streamName) throws WTException {
    	// default empty implementation
    }

    public void storeAdditionalInfo(Object employer, IxbDocument apdoc,
                                    String fName) throws WTException {
    	// default empty implementation
    }

    public void finalizeAdditionalInfo() throws WTException {
    	// default empty implementation
    }

    public void storeLogMessage(String key, String param, Object[] parameters, int log_size)
            throws WTException {
    	// default empty implementation
    }

    public void storeLogMessage(String text) throws WTException {
    	// default empty implementation
    }
    
    public void storeLogMessage(String key, String param, Object[] parameters) throws WTException {
        // Passes 200 as the log size, so subclasses only need to implement the four-argument form.
        storeLogMessage(key, param, parameters, 200);
    }

	/**
	 * @return the ixbWithGUI flag
	 */
	public boolean isIxbWithGUI() {
		return this.ixbWithGUI;
	}

	/**
	 * @param clientWithGUI the ixbWithGUI flag to set
	 */
	public void setIxbWithGUI(boolean clientWithGUI) {
		this.ixbWithGUI = clientWithGUI;
	}

	/**
	 * @return the userLogLevel
	 */
	public int getUserLogLevel() {
		return this.userLogLevel;
	}

	/**
	 * @param userLogLevel the userLogLevel to set
	 */
	public void setUserLogLevel(int userLogLevel) {
		this.userLogLevel = userLogLevel;
	}
	
	public IXBJarWriter getJarWriter() throws WTException {
		return null;
	}
	
    /** 
     * 
     * @return the flag defining if the jar is 
     *          written in background or synchronously 
     */
    protected boolean getProcessWritingInBackground() {
        return this.processWritingInBackground;
    }
    
    

    protected static StandardIXBService retriveService() throws WTException {
        // Looks up the service from the default manager factory on every call, and nothing is
        // cached here.
        return (StandardIXBService)ManagerServiceFactory.getDefault().getManager( StandardIXBService.class );
    }
    
    /** The format type for export
     * 
     * @return the format type for export 
     */
    public ExportImportFormatType getFormatType() {
    	// A null format type can only come from setIxFormatType(null), because the field
    	// initializer and setFormatType always assign a value.
    	if(ixFormatType == null) {
    		return ExportImportFormatType.getExportImportFormatTypeDefault();
    	} else {
    		return ixFormatType.getFormatType();
    	}
    }

    public void setFormatType(ExportImportFormatType formatType) {
        // The null first argument is passed through unchanged when a plain format type is wrapped.
        // It matches the field initializer.
        this.ixFormatType = IXFormatTypeHelper.getIXFormatType(null, formatType);
    }
    
    /**
     * @param ixFormatType the ixFormatType to set
     */
    public void setIxFormatType(IXFormatType ixFormatType) {
        this.ixFormatType = ixFormatType;
    }
    
    
    /**
     * @return the ixFormatType
     */
    public IXFormatType getIxFormatType() {
        return ixFormatType;
    }


    public void finalizeStore() throws WTException {
    	// default empty implementation
    }

   
    
    /**
     * @see ApplicationExportHandler#storeContent(File, String, boolean)
     */
    public String storeContent(File input, String entryName,
			boolean readFromBeginning) throws WTException {
		// default method ignoring an additional boolean flag
    	return storeContent(input, entryName);
	}

    
    
	
    /**
     * Method to retrieve the size of the content exported so far.
     * Default implementation returns 0
     * @throws WTException 
     */
    public long getCurrentExportContentSize() throws WTException {
        return 0L;
    }
    
    
    public long getRequiredExportSize(Object arg0) throws WTException {
        return 0L;
    }
    
    
    public File getOutput() throws WTException {
        return null;
    }

    
    public List<File> getOutputs() throws WTException {
        // Always returns one element, so when getOutput returns null the list holds a single null
        // entry rather than being empty.
        List<File> result = new ArrayList<File>();
        result.add( getOutput() );
        return result;
    }
    
    
    /**
     * Synchronized so that subclass overrides run initialization under the handler's monitor. The
     * factory calls this before wrapping for chunked export.
     */
    public synchronized void initialize() throws WTException {
    }

    
    /**
     * Collects all object names written as result of export
     * Default implementation returns null (ignorance)
     */
    public Collection<String> getObjectListForManifest() throws WTException {
        // A null result means no list is kept. Callers must tell this apart from an empty
        // collection.
        return null;
    }

    
    /**
     * Add object name to the list of written objects
     */
    public void addObjectToManifest(String objectName) {
    }

    
	/**
	 * @return the exportAsJaxbObject
	 */
	public boolean isExportAsJaxbObject() {
		return exportAsJaxbObject;
	}



	/**
	 * @param exportAsJaxbObject the exportAsJaxbObject to set
	 */
	public void setExportAsJaxbObject(boolean exportAsJaxbObject) {
		this.exportAsJaxbObject = exportAsJaxbObject;
	}


	/**
	 * Returns the jaxb object
	 */
	public Object getJaxbObject() {
		return null;
	}


	/**
	 * Getter for this property.
	 * @return the targetVersion
	 */
	public String getTargetVersion() {
		return this.targetVersion;
	}


	/**
	 * Setter for this property.
	 * defines application version of target. Null means no version
	 * @param value the value to set as targetVersion
	 */
	public void setTargetVersion(String value) {
		this.targetVersion = value;
	}
	

	/**
	 * Setter for this property.
	 * defines ix application context 
	 * Null means unspecified
	 * @param context the value to set as application context
	 */
	public void setIXApplicationContext(final IXApplicationContext context) {
		this.appContext = context;
	}



	/**
	 * Getter for this property.
	 * @return the application context
	 */
	public IXApplicationContext getIXApplicationContext() {
		return this.appContext;
	}

	/**
	 * @return the true if messages saved to result vector
	 */
	public boolean isSaveMsgToResultVector() {
		return this.saveMsgToResultVector;
	}

	/**
	 * @param value the value to set as saveMsgToResultVector. 
	 */
	public void setSaveMsgToResultVector(boolean value) {
		this.saveMsgToResultVector= value;
	}
	
	protected boolean isPackageExport() {
		// False when no context has been set.
		return IXApplicationContext.PACKAGE.equals(this.getIXApplicationContext());		
	}

	@Override
	public boolean isApplicableAttribute(Class persistable) throws WTException {
		// Every class is accepted by default. Subclasses narrow this to filter attributes.
		return true;
	}

	
}
