/*
 * Builds format-specific export and import handlers by reflection and configures them from the
 * caller's parameters or from a package manifest. For export, the handler class comes from
 * Multiformat for the requested format, and its constructor is resolved once and then reused from
 * the shared cache. The new handler gets its format, flags, log listeners and compression level,
 * and is wrapped in a chunking handler when a chunk size is given. For import, the manifest's
 * key=value lines are read from the jar or repository, and they decide the format, multiple flag,
 * application context and DTD error recovery; the parameter values serve only as fallbacks. Every
 * public factory method also puts any element mapping file into the current MethodContext.
 */
package wt.ixb.publicforapps;

import com.ptc.windchill.instassm.ReleaseId;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.ExportImportParameters;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.IXFormatType;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.ixb.clientAccess.ObjectImportParameters;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.impl.jaxb.Multiformat;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.version.WindchillVersion;

/**
 * Factory class that instantiates the format type specific application export and import handlers.
 */
public class ApplicationHandlerFactory {
    /**
     * Fallback manifest entry name, tried when no entry exists under the "METADATA/" prefix.
     */
    public static final String MANIFEST_FILE_NAME = IxbHelper.JAR_MANIFEST_NAME;
    /**
     * Default entry name that the template's one-argument createCommonAttributeFile passes on to
     * the two-argument overload.
     */
    public static final String COMMON_ATTRIBUTE_FILE_NAME="common_attributes";
    /**
     * Charset used to decode manifest lines in getMap.
     */
    public static final String UTF_8_ENCODING = "UTF-8";
    public static final String IMPORT_LIST_TXT = "importList.txt";
    
    /**
     * Cache-key prefixes: format string "F" gives key "ImportF" here, "ExportF" for client-style
     * export, and "ExportFSERVER" for server export.
     */
    private static final String IMPORT_TYPE = "Import";
    private static final String EXPORT_TYPE = "Export";
    
    /**
     * Resource bundle holding the UNSUPPORTED_FORMAT message that reports every reflective or
     * configuration failure in this factory.
     */
    private static final String JAXB_RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";
	/**
	 * Shared by every thread and key, so it is a concurrent map. It is keyed by direction and format,
	 * with "SERVER" appended for the server-side export constructor, because the same handler
	 * class is looked up with different constructor signatures.
	 */
	private static final Map<String, Constructor> ConstructorCache = new ConcurrentHashMap<String, Constructor>();

    
    /**
     * Client-style export: the handler class must declare a constructor taking (IXBExpImpStatus,
     * Locale).
     */
    public static ApplicationExportHandlerTemplate getApplicationExportHandler(IXBExpImpStatus exportResult, ObjectExportParameters objectExportParameters) throws WTException {

        String formatType = objectExportParameters.getFormatType().toString();
		String mapkey = new StringBuffer().append(EXPORT_TYPE).append(formatType).toString();

    	Constructor constructor;
		ApplicationExportHandlerTemplate handler = null;

		// The check and the get are two separate calls; if two threads miss together, both resolve
		// the constructor and the later put replaces the earlier one for the same class and
		// signature.
		if (ApplicationHandlerFactory.ConstructorCache.containsKey(mapkey)) {
			constructor = ApplicationHandlerFactory.ConstructorCache.get(mapkey);
		} else {
	        // An unknown format, a missing class or a missing constructor all end up as
	        // UNSUPPORTED_FORMAT, wrapping the cause.
	        String className = Multiformat.getApplicationExportHandlerByType(formatType);
	        try {
	            constructor = Class.forName(className).getDeclaredConstructor(IXBExpImpStatus.class, Locale.class);
	        } catch (Exception e) {
	            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
	            throw new WTException(e, errorMessage);
	        }
			// Only a successful lookup is cached, so a failing format is resolved again on every
			// call.
			ApplicationHandlerFactory.ConstructorCache.put(mapkey, constructor); 
		}

		try {
        	
    		// Failures from here on, including those thrown by the constructor or by any setter
    		// below, are caught at the end and also reported as UNSUPPORTED_FORMAT.
    		handler = (ApplicationExportHandlerTemplate)constructor.newInstance(exportResult, objectExportParameters.getLocale());

    		// setLogListeners adds to the handler's existing set rather than replacing it;
    		// getContextData must not be null here.
    		handler.setLogListeners(objectExportParameters.getContextData().getLogListeners());
			
			IXFormatType ixFormatType = objectExportParameters.getIXFormatType();
    		// A full IXFormatType is kept only when it carries a format type; otherwise
    		// setFormatType rebuilds one from the plain format through IXFormatTypeHelper.
    		if(ixFormatType != null && ixFormatType.getFormatType() != null) {
        		handler.setIxFormatType(ixFormatType);
    		} else {
    			// format type is synonim of format
        		handler.setFormatType(objectExportParameters.getFormatType());
			}
    		handler.setExportAsJaxbObject(objectExportParameters.isExportAsJaxbObject());
    		// The multiple flag depends only on the format, never on the parameters.
    		handler.setMultiple(Multiformat.getMultipleByType(formatType));
    		handler.setCreateTidyJar(objectExportParameters.isCreateTidyJarFlag());
    		// Applied to the unwrapped handler, since its jar writer is the one that writes; the
    		// template's getJarWriter returns null, which makes this a no-op.
    		setJarWriterZipCompressionLevel(handler,objectExportParameters);
    		
    		// Chunk size is given in megabytes and converted to bytes, for example 5 becomes 5 *
    		// 1024 * 1024 = 5,242,880; the long factors keep the product in long arithmetic.
    		long chunkSize = objectExportParameters.getChunkSize() * 1024L *1024L;
    		 
    		// Zero or a negative size means no chunking, and the plain handler is returned.
    		if(chunkSize > 0) {
    			// The caller receives the wrapper, which holds the fully configured inner handler.
    			handler = new ApplicationExportHandlerForChunk(handler, chunkSize);
    		}
        	// Runs only after the handler is built, so a failed build leaves the MethodContext
        	// untouched.
        	setElementMappingFile(objectExportParameters);
			return handler;
		} catch (Exception e) {
            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
            throw new WTException(e, errorMessage);
        }
    }

    
    /**
     * Server-side export: the same handler class is used but with a (File, File) constructor,
     * which is why its cache key has the "SERVER" suffix.
     */
    public static ApplicationExportHandlerTemplate getApplicationExportHandler(ObjectExportParameters objectExportParameters) throws WTException {

    	String formatType = objectExportParameters.getFormatType().toString();
		String mapkey = new StringBuffer().append(EXPORT_TYPE).append(formatType).toString() + "SERVER";

    	Constructor constructor;
		ApplicationExportHandlerTemplate handler = null;

		if (ApplicationHandlerFactory.ConstructorCache.containsKey(mapkey)) {
			constructor = ApplicationHandlerFactory.ConstructorCache.get(mapkey);
		} else {
	        String className = Multiformat.getApplicationExportHandlerByType(formatType);
	        try {
	            constructor = Class.forName(className).getDeclaredConstructor(File.class, File.class);
	        } catch (Exception e) {
	            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
	            throw new WTException(e, errorMessage);
	        }
			ApplicationHandlerFactory.ConstructorCache.put(mapkey, constructor); 
		}
		
		try {
	        
	        File managedUtility = StandardIXBService.getSaveDirectoryOnServer();
	        // Jar-in-jar exports write to the service's server save file; other exports use the
	        // target that IxbHelper derives from the parameters.
	        File jarFile = (objectExportParameters.isJarInJarFlag()?StandardIXBService.getSaveFileOnServer():IxbHelper.getJarFileFromExportParams(objectExportParameters));
	       
        	// Argument order is the jar file first and then the server save directory.
        	handler = (ApplicationExportHandlerTemplate)constructor.newInstance(jarFile, managedUtility);
        	
        	// Unlike the client variant, any non-null IXFormatType is used here, even when its own
        	// format type is null.
        	if(objectExportParameters.getIXFormatType() != null) {
        		handler.setIxFormatType(objectExportParameters.getIXFormatType());	
        	} else {
        		// format type is synonim of format
        		handler.setFormatType(objectExportParameters.getFormatType());
        	}
        	handler.setExportAsJaxbObject(objectExportParameters.isExportAsJaxbObject());
        	handler.setMultiple(Multiformat.getMultipleByType(formatType));
        	handler.setCreateTidyJar(objectExportParameters.isCreateTidyJarFlag());
        	
        	handler.setLogListeners(objectExportParameters.getContextData().getLogListeners());
        	
        	// The locale is set through a setter here, whereas the client variant passes it to the
        	// constructor.
        	handler.setUserLocale(objectExportParameters.getLocale());
        	
        	long chunkSize = objectExportParameters.getChunkSize() * 1024L *1024L;

        	if(chunkSize > 0) {
        		// With chunking, initialize() runs on the inner handler before its jar writer is
        		// queried for the compression level and before wrapping; the unchunked path does
        		// not call initialize here.
        		handler.initialize();
        		setJarWriterZipCompressionLevel(handler,objectExportParameters);
        		handler = new ApplicationExportHandlerForChunk(handler, chunkSize);
        	} else {
        		setJarWriterZipCompressionLevel(handler,objectExportParameters);
        	}
        	
        	setElementMappingFile(objectExportParameters);

        	return handler;
		}
		catch (Exception e) {
            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
            throw new WTException(e, errorMessage);
        }
    }

    /**
     * Creates an import handler for the given input file
     */
    public static ApplicationImportHandlerTemplate getApplicationImportHandler(
    		IXBExpImpStatus importResult, String inputFile, ObjectImportParameters objectImportParams) 
    					throws WTException {
    	
    	// This format and its multiple flag are only defaults; a "format" or "multiple" entry in
    	// the jar's manifest overrides them.
    	String formatType = objectImportParams.getFormatType().toString();
        boolean multiple = Multiformat.getMultipleByType(formatType);
        
        ApplicationImportHandlerTemplate iHandler = ApplicationHandlerFactory.getApplicationImportHandler(importResult, inputFile, objectImportParams.getLocale(), formatType, multiple);
 
    	// A JAXB object is passed on only when one was supplied, so a handler's own value is never
    	// cleared.
    	if(objectImportParams.getJaxbObject() != null) {
    		iHandler.setJAXBObject(objectImportParams.getJaxbObject()); 
    	}

    	iHandler.setLogListeners(objectImportParams.getContextData().getLogListeners());
    	
    	setElementMappingFile(objectImportParams);

    	return iHandler;
    }

    
    /**
     * Creates an import handler reading from the given repository
     */
    public static ApplicationImportHandlerTemplate getApplicationImportHandler(
    		IXBExpImpStatus importResult, IxbReadRepository objectRepository, ObjectImportParameters objectImportParams) 
    					throws WTException {
    	
    	String formatType = objectImportParams.getFormatType().toString();
        boolean multiple = Multiformat.getMultipleByType(formatType);
        

        try {
        	// Repository imports always use the jar import handler, whatever the format; the
        	// format reaches the handler only through setHandlerProperties.
        	ApplicationImportHandlerTemplate iHandler = new ApplicationImportHandlerForJar(importResult, objectRepository, objectImportParams.getLocale());
        	
        	// Looks for the manifest under "METADATA/" first, then at the root name; getMap closes
        	// whichever stream is found.
        	InputStream manifest = objectRepository.getStreamByName("METADATA/"+IxbHelper.JAR_MANIFEST_NAME);
            if(manifest == null) {
                manifest = objectRepository.getStreamByName(MANIFEST_FILE_NAME);
            }
            
            iHandler.setLogListeners(objectImportParams.getContextData().getLogListeners());

            // When no manifest exists, getMap returns an empty map and the parameter-based
            // defaults are applied.
            setHandlerProperties(iHandler, formatType, multiple, getMap(manifest));

        	if(objectImportParams.getJaxbObject() != null) {
        		iHandler.setJAXBObject(objectImportParams.getJaxbObject()); 
        	}
        	
            setElementMappingFile(objectImportParams);
 
			return iHandler;
		} catch (Exception e) {
            // Failures here are wrapped without the UNSUPPORTED_FORMAT message.
            throw new WTException(e);
        }
    }
         
    /**
     * When the context data or its mapping file is null, nothing is put, so any value placed
     * earlier in the same MethodContext stays.
     */
    private static void setElementMappingFile(ExportImportParameters params) {
    	if(params.getContextData() != null && params.getContextData().getElementMappingFile() != null) {
        	MethodContext.getContext().put("userMappingFile", params.getContextData().getElementMappingFile());
    	}
    }

    /**
     * Uses the default export format name and multiple = false whenever the manifest does not
     * specify them.
     */
    public static ApplicationImportHandlerTemplate getApplicationImportHandler(IXBExpImpStatus importResult, String jarPath, Locale userLocale) throws WTException {
    	return getApplicationImportHandler(importResult, jarPath, userLocale, IxbHelper.DEFAULT_EXPORT_FORMART_TYPE_NAME, false);
    }

    private static ApplicationImportHandlerTemplate getApplicationImportHandler(
            IXBExpImpStatus exportResult, String jarPath, Locale userLocale, String defaultFormat, boolean defaultMultiple) throws WTException {
        ApplicationImportHandlerTemplate iHandler = null;
    	// The manifest is read before the handler is built, because its "format" entry selects
    	// which handler class to instantiate.
    	Map<String,String> props = getConfigureMap(jarPath);
    	String formatType = props.get("format");
        if(formatType == null) {
        	formatType = defaultFormat;
        }
    	
        // A manifest line "format=F" leads to cache key "ImportF"; without that line the default
        // format is used.
        String mapkey = new StringBuffer().append(IMPORT_TYPE).append(formatType).toString();
    	
    	Constructor constructor;
		if (ApplicationHandlerFactory.ConstructorCache.containsKey(mapkey)) {
			constructor = ApplicationHandlerFactory.ConstructorCache.get(mapkey);
		} else {
	        String className = Multiformat.getApplicationImportHandlerByType(formatType);
	        try {
	            // Throwable is caught, so linkage errors during class loading also become an
	            // UNSUPPORTED_FORMAT WTException.
	            constructor = Class.forName(className).getDeclaredConstructor(IXBExpImpStatus.class, String.class, Locale.class);
	        } catch (Throwable e) {
	            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
	            throw new WTException(e, errorMessage);
	        }
			ApplicationHandlerFactory.ConstructorCache.put(mapkey, constructor); 
		}
		
        try {
        	iHandler = (ApplicationImportHandlerTemplate)constructor.newInstance(exportResult, jarPath, userLocale);
        	// Passing defaultFormat gives the same result as the resolved format, because
        	// setHandlerProperties reads "format" from the same map first.
        	setHandlerProperties(iHandler,defaultFormat,defaultMultiple, props);
			return iHandler;
		}
		catch (Throwable e) {
            String errorMessage = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "UNSUPPORTED_FORMAT", new Object[]{formatType});
            throw new WTException(e, errorMessage);
        }
    }

	/**
	 * Sets format, multiple flag, application context and DTD error recovery on the handler
	 * from the manifest properties, falling back to the given defaults.
	 */
	private static void setHandlerProperties(ApplicationImportHandlerTemplate iHandler, String defaultFormat, 
			boolean defaultMultiple, Map<String,String> properties) throws WTException {
    	// Manifest values win over the defaults; an absent key keeps the default.
    	String formatType = properties.get("format");
        if(formatType == null) {
        	formatType = defaultFormat;
        }
        
        boolean multiple = defaultMultiple;
        if(properties.get("multiple")!= null) {
        	// Boolean.valueOf yields true only for "true" in any letter case, so a value like
        	// "yes" gives false.
        	multiple = Boolean.valueOf(properties.get("multiple"));
        }
        
        
        // The context stays null when the manifest has no context entry, and a null context is
        // then set on the handler.
        IXApplicationContext context = null;
        if(properties.get(IxbHelper.IX_APPLICATION_CONTEXT)!= null) {
        	context = IXApplicationContext.toIXApplicationContext( properties.get(IxbHelper.IX_APPLICATION_CONTEXT));
        }            	
        
    	iHandler.setFormatType(ExportImportFormatType.toExportImportFormatType(formatType));
    	iHandler.setMultiple(multiple);
    	iHandler.setIXApplicationContext(context);
    	// Recovery is enabled only for PACKAGE imports whose target version matches the installed
    	// release; see ignoreNonExistingTagsInDTD.
    	iHandler.setRecoverFromDTDErrors(ignoreNonExistingTagsInDTD(properties.get(IxbHelper.TARGET_VERSION_ATTR_NAME), context));

	}

	/**
	 * Opens the jar only to read its manifest, and closes the stream and reader in finally while
	 * ignoring close errors.
	 */
	private static Map<String, String> getConfigureMap(String jarPath)
			throws WTException {
		IXBJarReader jarReader = null;
		InputStream manifest = null;
        try {    		
        	jarReader = IxbHndHelper.getIXBJarReaderInstance(jarPath);
        	manifest = jarReader.getStreamByName("METADATA/"+IxbHelper.JAR_MANIFEST_NAME);
            if(manifest == null) {
            	manifest = jarReader.getStreamByName(MANIFEST_FILE_NAME);
            }
            return getMap(manifest);
        } catch (Exception e) {
            throw new WTException(e);
        } finally {
        	if(manifest != null) {
				try {
					manifest.close();
				} catch (Exception ignore) {}
    		}
    		if(jarReader != null) {
    			try {
    				jarReader.close();
    			} catch (Exception ignore) {}
    		}
        }
	}

	/**
	 * Each line is trimmed and split at its first '=': "a=b=c" gives key "a" with value "b=c", "k
	 * = v" gives key "k " with value " v", and lines without '=' or starting with it are skipped;
	 * a later duplicate key overwrites an earlier one.
	 */
	private static Map<String, String> getMap(final InputStream manifest) throws WTException {
        Map<String, String> props = new HashMap<String, String>();
    	IXBJarReader jarReader = null;
    	BufferedReader br = null;
        try {
        	// A null stream yields an empty map rather than an error.
        	if(manifest != null) {
            	br = new BufferedReader(new InputStreamReader(manifest, UTF_8_ENCODING));
            	String line = null;
                while ((line = br.readLine()) != null) {
                 	String s = line.trim();
                	int ind = s.indexOf("=");
                	if(ind > 0) {
                		props.put(s.substring(0, ind),s.substring(ind + 1));
                	}
                }
        	}
        } catch(Exception ex) {
        	throw new WTException(ex);
        } finally {        	
        	if(br != null) {
				try {
					br.close();
				} catch (Exception ignore) {}
        	} 
        	if(manifest != null) {
				try {
					manifest.close();
				} catch (Exception ignore) {}
        	}
    		if(jarReader != null) {
    			try {
    				jarReader.close();
    			} catch (Exception ignore) {}
    		}
        }
		return props;
	}

    /** 
     * purpose : to retrieve zip compression level from context data and set against
     * writer instance for file compression.
     * @param handler
     * @param objectExportParameters
     * @throws WTException
     */
    private static void setJarWriterZipCompressionLevel(ApplicationExportHandlerTemplate handler,ObjectExportParameters objectExportParameters) throws WTException{
    	// The level is set only when the handler has a jar writer, the context data is present and
    	// a level was configured.
    	IXBJarWriter jarWriter = (IXBJarWriter) handler.getJarWriter();
    	if(null != jarWriter){
    		ExportContextData exportContextData = (ExportContextData) objectExportParameters.getContextData();
    		if(null != exportContextData){
    			Integer zipCompressionLevel = exportContextData.getZipCompressionLevel();
    			if(null != zipCompressionLevel){
    				jarWriter.setZipCompressionLevel(zipCompressionLevel);
    			}
    		}
    	}
    }
    
    /**
     * Checks whether the context is PACKAGE and the major/minor part of the target version
     * matches the installed Windchill release.
     * @param targetVersion to be compared to find out if ignoreNonExistingTagsInDTD needs to be true.
     * @param context must be PACKAGE to use recoverFromDTDErrors.
     * @return true if it is right time to ignore NonExistingTagsInDTD, else false.
     */
	private static boolean ignoreNonExistingTagsInDTD(String targetVersion, IXApplicationContext context) throws WTException {
		try {
			// With a version but a null context, the equals call throws inside the try and the
			// method returns false, just as it does for an unparsable version.
			if (targetVersion != null && context.equals(IXApplicationContext.PACKAGE)) {

				ReleaseId ixbMajorMinorVersion = ReleaseId.createFrom(targetVersion);
				// The installed release is read for the "wnc" assembly.
				ReleaseId ixbMajorMinorPatchVersion = WindchillVersion.getInstalledAssemblyReleaseIdFor("wnc");

				// Both versions are cut down to their shortened component and compared as two-part
				// strings, so only major and minor must match and the patch level is ignored.
				ReleaseId ixbIgnoreTagsVersion = ReleaseId.createFrom(ixbMajorMinorVersion.getShortenedReleaseIdComponent());
				ReleaseId ixbActualWindchillVersion = ReleaseId.createFrom(ixbMajorMinorPatchVersion.getShortenedReleaseIdComponent());
				return ixbIgnoreTagsVersion.getTwoPartVersionString().equals(ixbActualWindchillVersion.getTwoPartVersionString());
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	/**
	 * Reads the application context and target version from the manifest of the repository.
	 * 
	 * @param repository the repo of the package to be imported.
	 * @return if ignoreNonExistingTagsInDTD needs to be true.
	 */
	public static boolean ignoreNonExistingTagsInDTD(IxbReadRepository repository) {
		// Any exception, whether from reading or parsing, gives false instead of propagating.
		try {
			InputStream manifest = getManifest(repository);
			if (manifest == null) {
				return false;
			}

			Map<String, String> props = getMap(manifest);

			String targetVersion = (String) props.get(IxbHelper.TARGET_VERSION_ATTR_NAME);
			IXApplicationContext context = null;
			if (props.get(IxbHelper.IX_APPLICATION_CONTEXT) != null) {
				context = IXApplicationContext.toIXApplicationContext((String) props.get(IxbHelper.IX_APPLICATION_CONTEXT));
			}

			// Without an application context, recovery is never enabled.
			if (context == null) {
				return false;
			}
			// getMap has already closed the manifest stream by this point.
			return ignoreNonExistingTagsInDTD(targetVersion, context);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same two-step lookup as in the import path, first "METADATA/" and then the root name; an
	 * IOException gives null, which the caller treats as no manifest.
	 */
	private static InputStream getManifest(IxbReadRepository objectRepository) throws WTException {
		InputStream returnValue = null;
		try {
			returnValue = objectRepository.getStreamByName("METADATA/" + IxbHelper.JAR_MANIFEST_NAME);
			if (returnValue == null) {
				returnValue = objectRepository.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
			}
			return returnValue;
		} catch (IOException e) {
			return null;
		}
	}
}
