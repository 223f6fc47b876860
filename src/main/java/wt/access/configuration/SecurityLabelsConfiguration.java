package wt.access.configuration;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import wt.access.CustomSecurityLabelValueTranslator;
import wt.access.SecurityLabeled;
import wt.access.UnrestrictedPrincipalEvaluator;
import wt.access.accessResource;
import wt.admin.adminResource;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.version.WindchillVersion;
import wt.util.xml.jaxp.JAXPFactories;

/**
 * 
 * The SecurityLabelsConfiguration class represents the Security Labels configuration.
 * The class provides the ability to determine whether the Security Labels component is enabled, as well as to 
 * retrieve configuration data for all the Security Labels. The data includes information about each Security Label and its Security Label Values. 
 * This data is loaded from an XML configuration file.
 * 
 *
 */
public class SecurityLabelsConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final String CLASSNAME = SecurityLabelsConfiguration.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final String ACCESS_RESOURCE = "wt.access.accessResource";
    protected static final String SECURITY_LABELS_CONFIG_FILE;
    protected static final String EXPOSED_SECURITY_LABELS_OBJECTS_FILE;
    protected static final String DOWNLOAD_ACKNOWLEDGEMENT_TYPES_FILE;
    protected static final String NULL_LABEL_VALUE_EVALUATOR_CLASS;
    private static final String SAX_FEATURE_PREFIX = "http://xml.org/sax/features/";
    private static final String SAX_VALIDATION = "http://xml.org/sax/features/validation";
    private static final String SAX_NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String SAX_NAMESPACE_PREFIXES = SAX_FEATURE_PREFIX + "namespace-prefixes";
    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";
    public static final String NULL = "NULL";
    public static final String NULL_EXTERNAL = "";
    public static final String CUSTOM = "CUSTOM";
    
    private static SecurityLabelsConfiguration instance = null;

    private boolean configurationFileFound = false;
    private boolean enabled;
    private AgreementConfiguration agreementConfiguration;
    private UnrestrictedPrincipalEvaluator nullLabelValueEvaluatorClass;
    private Map<String,SecurityLabel> securityLabels = new HashMap<String,SecurityLabel>();    // ALL Security Labels, Standard and Custom
    private Map<String,SecurityLabel> standardSecurityLabels = new HashMap<String,SecurityLabel>();
    private Map<String,SecurityLabel> customSecurityLabels = new HashMap<String,SecurityLabel>();
    
    private Map<Class,Boolean> exposedSecurityLabelsObjects = Collections.synchronizedMap(new HashMap<Class,Boolean>());
    private Map<TypeIdentifier,Boolean> downloadAcknowledgementTypes = Collections.synchronizedMap(new HashMap<TypeIdentifier,Boolean>());
    
    private static boolean supportedAssemblyInstalled = false;
    
    /**
     * Runs once per JVM when the class loads. Any failure here, whether reading properties or
     * checking assemblies, is rethrown as ExceptionInInitializerError, so the class cannot be used
     * at all afterwards.
     */
    static
    {
        try
        {
            WTProperties localProperties = WTProperties.getLocalProperties();
            String hiddenWindchillDir = localProperties.getProperty("wt.home");
            // Each file path comes from its property when that is set. Otherwise it defaults to
            // the conf directory under wt.home. If wt.home is unset, the default path starts with
            // the text "null".
            SECURITY_LABELS_CONFIG_FILE = localProperties.getProperty("wt.access.configuration.securityLabelsConfigurationFile", 
                                                    hiddenWindchillDir + File.separator + "conf" + File.separator + "securityLabelsConfiguration.xml");
            EXPOSED_SECURITY_LABELS_OBJECTS_FILE = localProperties.getProperty("wt.access.configuration.exposedSecurityLabelsObjectsFile",
                                                    hiddenWindchillDir + File.separator + "conf" + File.separator + "exposedSecurityLabelObjects.xml");
            DOWNLOAD_ACKNOWLEDGEMENT_TYPES_FILE = localProperties.getProperty("wt.access.configuration.downloadAcknowledgementTypesFile",
                                                    hiddenWindchillDir + File.separator + "conf" + File.separator + "downloadAcknowledgementTypes.xml");
            NULL_LABEL_VALUE_EVALUATOR_CLASS = localProperties.getProperty("wt.access.configuration.NullLabelValueEvaluatorClass", 
                                                                           "wt.access.DefaultUnrestrictedPrincipalEvaluator");
            // Labels count as enabled only when one of these assemblies is installed. Without one,
            // isSecurityLabelsEnabled returns false whatever the file says.
            if(WindchillVersion.isAssemblyInstalled("pjl") || WindchillVersion.isAssemblyInstalled("pdml") || WindchillVersion.isAssemblyInstalled("atcm"))
            {
            	supportedAssemblyInstalled = true;
            }        
        }
        catch (Throwable ex)
        {
            logger.error("Error initializing " + CLASSNAME, ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    
    
    public static SecurityLabelsConfiguration getSecurityLabelsConfiguration() throws WTException
    {
        // The shared instance is set by loadSecurityLabelsConfigurationFile. This method only
        // reads it and never loads it on the server side.
        if (instance == null)
        {
            // On the server, a missing instance means loading has not happened yet, and that is an
            // error. Anywhere else, the instance is fetched once from the server and cached.
            if (RemoteMethodServer.ServerFlag)
            {
                throw new WTException("The SecurityLabelsConfiguration has not yet been loaded.  Please make sure this is done before attempting to retrieve it.");
            }
            else
            {
                // This call is not synchronized. Two client threads can both fetch a copy, and the
                // last assignment wins.
                instance = getServerSecurityLabelsConfiguration();
            }
        }
        
        return instance;
    }


    /**
     * Calls Server.getSecurityLabelsConfiguration in the method server and gets back a serialized
     * copy of the configuration. That is why this class implements Serializable.
     */
    private static SecurityLabelsConfiguration getServerSecurityLabelsConfiguration() throws WTException
    {
        SecurityLabelsConfiguration config = null;
        
        try
        {
            config = (SecurityLabelsConfiguration) RemoteMethodServer.getDefault().invoke("getSecurityLabelsConfiguration", 
                                                                                          SecurityLabelsConfiguration.Server.class.getName(), 
                                                                                          null, 
                                                                                          null, 
                                                                                          null);
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the remote call's exception so callers see the server's own WTException, not
            // the reflection wrapper. Other causes are wrapped in a WTException.
            Throwable origEx = ex.getTargetException();
            if (origEx instanceof WTException)
            {
                throw ((WTException)origEx);
            }
            else
            {
                throw new WTException(origEx);
            }
        }
        catch (RemoteException ex)
        {
            throw new WTException(ex);
        }
        
        return config;
    }
    
    /**
     * Determines if a Security Label is valid for this environment.
     * 
     * @param labelName      a String representing the Security Label's name.
     * @param checkEnabled   a boolean that indicates whether the Security Label must also be enabled to be considered valid.
     * 
     * @return a boolean value that indicates whether the specified Security Label is valid for this environment.
     * 
     * @throws WTInvalidParameterException if labelName is null.
     */
    protected boolean isLabelValid(String labelName, boolean checkEnabled)
    {
        if (labelName == null)
        {
            Object[] args = { "labelName" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        // A null result means the label is not configured. The method then returns false whatever
        // checkEnabled says.
        SecurityLabel securityLabel = getSecurityLabel(labelName);

        // If the Security Label is found and checkEnabled is set, return whether this label is enabled.
        if ((securityLabel != null) && checkEnabled)
        {
            return securityLabel.isEnabled();
        }
        else
        {
            return (securityLabel != null);
        }
    }


    /**
     * Determines if a Security Label Value is valid for this environment.
     * 
     * @param labelName      a String representing the Security Label's name.
     * @param valueName      a String representing the Security Label Value's name.
     * @param checkEnabled   a boolean that indicates whether a check is to be done on the Security Label Value, and also the Security Label itself.
     *                       A value of <b>true</b> means that the Security Label Value is valid only if the Security Label Value <b>and</b> the Security Label are both enabled.
     * 
     * @return a boolean value that indicates whether the specified Security Label Value is valid for this environment.
     * 
     * @throws WTInvalidParameterException if labelName or valueName is null.
     */
    protected boolean isValueValid(String labelName, String valueName, boolean checkEnabled)
    {
        if (labelName == null)
        {
            Object[] args = { "labelName" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        if (valueName == null)
        {
            Object[] args = { "valueName" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        SecurityLabel securityLabel = getSecurityLabel(labelName);

        boolean value;
        
        if (securityLabel == null)
        {
            value = false;
        }
        else if (securityLabel.isCustomLabel())
        {
            value = true;   // A custom Security Label will always return true because there's no way to know what its Values are.
        }
        else
        {
            Map securityLabelValues = securityLabel.getSecurityLabelValues();
            value = securityLabelValues.containsKey(valueName);

            // If the Value is found for this Security Label, check if it's enabled unless we're not supposed to check.  Then return value of whether this Value is enabled and also the Security Label itself.
            if (value && checkEnabled)
            {
                // A standard value counts as enabled only if both it and its label are enabled. A
                // disabled label disables all of its values.
                value = securityLabel.isEnabled() && ((SecurityLabelValue)securityLabelValues.get(valueName)).isEnabled();
            }
        }

        return value;
    }


    /**
     * Gets a boolean value indicating if the Security Labels feature is enabled for this deployment.
     * 
     * @return a boolean representing if the Security Labels support has been enabled.
     */
    protected boolean isSecurityLabelsEnabled()
    {
        // The assembly check comes first and overrides the enabled flag read from the
        // configuration.
        if(!supportedAssemblyInstalled)
        {
        	return false;
        }
     
        return enabled;
    }
	
	/**
	 * Gets a boolean whether the configurationFile is found by the initial loading process
	 *  of the loadSecurityLabelsConfigurationFile() method. The file might not exist when:
	 *  <ul> 
	 *  <li>the Windchill instance is built but the administrator didn't prepare it yet</li>
	 *  <li>the value of "wt.access.configuration.securityLabelsConfigurationFile" is wrongly set
	 *   in the wt.properties file or securityLabelsConfigurationFile is moved by accident after the 
	 *   property was set</li>
	 *  </ul>
	 * @return true if the security labels configuration file was found.
	 */
    public boolean isConfigurationFileFound(){
    	return configurationFileFound;
    }

   
    protected void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    /**
     * This method will return every SecurityLabel configured in the securityLabelsConfiguration.xml file, both Standard and Custom.  
     * The format is Map<String,SecurityLabel> where the key is the SecurityLabel name (computer name). <BR>
     * <p>
     * <b>Note:</b>: This method returns hardcoded internal names for the Security Labels and Security Label Values, not their localizable display names.
     * 
     * @return a Map of SecurityLabels representing all the SecurityLabels in the system.
     */
    public Map<String,SecurityLabel> getSecurityLabels()
    {
        // Returns the live map, not a copy, so changes made by the caller affect the shared
        // configuration.
        return securityLabels;
    }


    /*
     * This method will return only STANDARD SecurityLabels configured in the securityLabelsConfiguration.xml file.
     * The format is HashMap<String,SecurityLabel> where the key is the SecurityLabel name (computer name).  
     * This method returns hardcoded internal names for the SecurityLabels and SecurityLabelValues, not their localizable display names.
     * 
     * @returns a HashMap of SecurityLabels representing all the STANDARD SecurityLabels in the system.
     */
    public Map<String,SecurityLabel> getStandardSecurityLabels()
    {
        return standardSecurityLabels;
    }


    /*
     * This method will return only CUSTOM SecurityLabels configured in the securityLabelsConfiguration.xml file.  
     * The format is HashMap<String,SecurityLabel> where the key is the SecurityLabel name (computer name).  
     * This method returns hardcoded internal names for the SecurityLabels and SecurityLabelValues, not their localizable display names.
     * 
     * @returns a HashMap of SecurityLabels representing all the CUSTOM SecurityLabels in the system.
     */
    public Map<String,SecurityLabel> getCustomSecurityLabels()
    {
        return customSecurityLabels;
    }


    public UnrestrictedPrincipalEvaluator getNullLabelValueEvaluatorClass()
    {
        return nullLabelValueEvaluatorClass;
    }

    
    /**
     * Loads the data for the Security Labels from the security labels configuration file. This method should only be called once.
     * 
     * @throws WTException if the Security Label configuration information has already been loaded.
     */
    public void loadSecurityLabelsConfigurationFile() throws WTException
    {
        logger.debug("=> load security labels configuration");
        
        Timestamp t1 = new Timestamp(System.currentTimeMillis());

        // Only the first call loads anything; later calls throw. The instance is published before
        // parsing, so other threads can see it while it is still only partly filled.
        if (isInstanceNull())
        {
            instance = this;
            InputSource source = getConfigSource();
            // A missing main file is not an error. The configuration stays empty and the other
            // three loads are skipped, so their maps stay empty and the null-value evaluator stays
            // null.
            this.configurationFileFound = (source!=null);
            if(this.configurationFileFound){
	            // Only the main file is parsed with DTD validation. The exposed-objects and
	            // download-ack files are parsed without it.
	            parseXMLFile(source, new SecurityLabelsHandler(), true);
	            loadSecurityLabelsExposedObjects();
	            loadDownloadAcknowledgementTypes();
	            loadNullLabelValueEvaluatorClass();
            }
            Timestamp t2 = new Timestamp(System.currentTimeMillis());

            if(logger.isDebugEnabled())
            {
                // This block only logs the loaded state. It reads values and changes nothing.
                Map configuredSecurityLabels = getSecurityLabels();
                logger.debug("Loading configuration spends: " + (t2.getTime() - t1.getTime()) + " (milliseconds)");
                logger.debug("Configuration enabled: " + isSecurityLabelsEnabled());
                logger.debug("Total Security Labels: " + configuredSecurityLabels.size());
                logger.debug("Total Standard Security Labels: " + getStandardSecurityLabels().size());
                logger.debug("Total Custom Security Labels: " + getCustomSecurityLabels().size());
                
                if(getAgreementConfiguration() != null)
                {
                    logger.debug("AgreementConfiguration is configured.");
                    logger.debug("AgreementConfiguration enabled: " + getAgreementConfiguration().isEnabled());
                    logger.debug("AgreementConfiguration agreementManagersGroup: " + getAgreementConfiguration().getAgreementManagersGroup());
                    logger.debug("AgreementConfiguration agreementLifecycleState: " + getAgreementConfiguration().getAgreementLifecycleState());
                    logger.debug("AgreementConfiguration agreementCabinetDomain: " + getAgreementConfiguration().getAgreementCabinetDomain());
                    logger.debug("AgreementConfiguration contextBasedAgreementType: " + getAgreementConfiguration().getContextBasedAgreementType());
                    logger.debug("AgreementConfiguration selectAuthorizedSecurityLabelValuesStep: " + getAgreementConfiguration().getSelectAuthorizedSecurityLabelValuesStep());
                    logger.debug("AgreementConfiguration authorizedSecurityLabelValuesDefault: " + getAgreementConfiguration().getAuthorizedSecurityLabelValuesDefault());
                }
                else
                {
                    logger.debug("AgreementConfiguration is NOT configured.");
                }
                
                for (String securityLabel : (Set<String>)configuredSecurityLabels.keySet())
                {
                    logger.debug("========================================================");
                    SecurityLabel label = (SecurityLabel)configuredSecurityLabels.get(securityLabel);
                    logger.debug("Security label name: " + securityLabel);
                    logger.debug("Security label enabled: " + label.isEnabled());
                    logger.debug("Is a custom label: " + label.isCustomLabel());
                    logger.debug("securityLabelResourceKey: " + label.getSecurityLabelResourceKey());
                    logger.debug("securityLabelParameter: " + label.getSecurityLabelParameter());
                    logger.debug("securityLabelValueResourceClass: " + label.getSecurityLabelValueResourceClass());
                    logger.debug("securityLabelAttributeTypeId: " + label.getSecurityLabelAttributeTypeId());
                    logger.debug("Total security label values: " + label.getSecurityLabelValues().size());
                    logger.debug("--------------------------------------------------------");
                    for (String value : (Set<String>)label.getSecurityLabelValues().keySet())
                    {
                        SecurityLabelValue labelValue = (SecurityLabelValue)label.getSecurityLabelValues().get(value);
                        logger.debug("Security label value name: " + value);
                        logger.debug("Security label value enabled: " + labelValue.isEnabled());
                        logger.debug("unrestrictedPrincipal: " + labelValue.getUnrestrictedPrincipal());
                        logger.debug("evaluatorClass: " + (labelValue.getEvaluatorClass() == null ? "null" : labelValue.getEvaluatorClass().getClass().getName()));
                        logger.debug("downloadAckUsers:" + labelValue.getDownloadAckUsers());
                        logger.debug("downloadAckMessageKey:" + labelValue.getDownloadAckMessageKey());
                        logger.debug("agreementType: " + labelValue.getAgreementType());
                        
                        if(label.isCustomLabel())
                        {
                            logger.debug("translatorClass: " + (labelValue.getTranslatorClass() == null ? "null" : labelValue.getTranslatorClass().getClass().getName()));
                        }
                    }
                }

                logger.debug("===========================================================");
                Map exposedSecurityLabelsObjects = getExposedSecurityLabelsObjects();
                logger.debug("Total exposed security labels objects: " + exposedSecurityLabelsObjects.size());
                for (Class exposedObject : (Set<Class>)exposedSecurityLabelsObjects.keySet())
                {
                    logger.debug("Exposed security labels object: " + exposedObject);
                }
                
                logger.debug("Total Types requiring download acknowledgement: " + getDownloadAcknowledgementTypes().size());
                for (TypeIdentifier type : getDownloadAcknowledgementTypes().keySet())
                {
                    logger.debug("Type requiring download acknowledgement: " + type);
                }
            }
            
            logger.debug("<= load security labels configuration");
        }
        else
        {
            throw new WTException("The Security Labels configuration information has already been loaded and cannot be loaded multiple times.");
        }
    }


    /**
     * Fills exposedSecurityLabelsObjects from its own file. If that file is missing, the map stays
     * empty and isSecurityLabelsExposed returns false for every class.
     */
    private void loadSecurityLabelsExposedObjects() throws WTException
    {
        parseXMLFile(getExposedObjectsSource(), new SecurityLabelsExposedObjHandler(), false);
    }
  
    
    /**
     * Fills downloadAcknowledgementTypes. If that file is missing, the map stays empty and no type
     * requires acknowledgement.
     */
    private void loadDownloadAcknowledgementTypes() throws WTException
    {
        parseXMLFile(getDownloadAckTypesSource(), new SecurityLabelsDownloadAckTypesHandler(), false);
    }
    
    
    /**
     * Builds the configured evaluator through its no-argument constructor. Every failure is logged
     * with the class name and rethrown as an unchecked WTInvalidParameterException, which aborts
     * the load.
     */
    private void loadNullLabelValueEvaluatorClass()
    {
        try
        {
            // The cast runs after the instance is created. A class of the wrong type therefore
            // still has its constructor run before the ClassCastException.
            nullLabelValueEvaluatorClass = (UnrestrictedPrincipalEvaluator) Class.forName(NULL_LABEL_VALUE_EVALUATOR_CLASS).newInstance();
        }
        catch (ClassNotFoundException ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + " security label value could not be found.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
        catch (ClassCastException ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + " security label value does not extend " +
                         "wt.access.UnrestrictedPrincipalEvaluator.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
        catch (InstantiationException ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + 
                         " security label value was either an interface or an abstract class and could not be instantiated.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
        catch (IllegalAccessException ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + " security label value was a valid class but it could not be accessed.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
        catch (ExceptionInInitializerError ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + " security label value was a valid class but an unexpected " +
                         "exception occurred in a static initializer while trying to create an instance of it.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
        // Catch-all for any other failure while creating the instance.
        catch (Exception ex)
        {
            logger.error("The evaluator class '" + NULL_LABEL_VALUE_EVALUATOR_CLASS + "' for the " + NULL + " security label value was a valid class but an unexpected exception " + 
                         "occurred while trying to create an instance of it. The exception likely occurred in the default constructor of the class.");
            throw new WTInvalidParameterException(ex, "There are fatal errors in the security labels configuration.  Please refer to the Method Server log file for details.");
        }
    }


    /**
     * The handler is also the entity and error resolver, so it decides how DTD lookups and parse
     * errors are treated. SAX and IO failures both surface as WTException.
     */
    private void parseXMLFile(InputSource source, DefaultHandler handler, boolean validate) throws WTException
    {
        try
        {
            XMLReader parser = getParser(validate);
            parser.setContentHandler(handler);
            parser.setEntityResolver(handler);
            parser.setErrorHandler(handler);
           
            InputSource inputSource = source;
            // A null source is skipped without any error. That is how a missing secondary file is
            // tolerated.
            if (inputSource != null)
            {
                parser.parse(inputSource);
            }
        }
        catch (SAXException ex)
        {
            throw new WTException(ex);
        }
        catch (IOException ex)
        {
            throw new WTException(ex);
        }
        finally
        {
            if (source != null && source.getByteStream() != null)
            {
                try
                {
                    source.getByteStream().close();
                }
                catch (IOException ex)
                {
                    logger.debug("Unable to close configuration file stream", ex);
                }
            }
        }
    }


    private boolean isInstanceNull()
    {
        return instance == null;
    }


    /**
     * A new factory and parser are made for each file. Namespaces are turned on and prefix
     * attributes are not reported. Validation follows the caller's flag.
     */
    private XMLReader getParser(boolean validate) throws SAXException
    {
        JAXPFactories factories = new JAXPFactories();
        SAXParserFactory saxParserFactory = factories.getSAXParserFactory();
        
        Object xmlRead = null;
        
        try
        {
            SAXParser parser1 = saxParserFactory.newSAXParser();

            XMLReader xmlReader = null;
            xmlReader = parser1.getXMLReader();
            
            xmlReader.setFeature(SAX_NAMESPACES, true);
            xmlReader.setFeature(SAX_NAMESPACE_PREFIXES, false);
            xmlReader.setFeature(SAX_VALIDATION, validate);
            
            return xmlReader;
        }
        catch (ParserConfigurationException ex)
        {
            throw new WTRuntimeException(ex);
        }
    }


    /**
     * Returns null both when no path is given and when the file does not exist. The not-found case
     * is logged as an error.
     */
    private InputSource getConfigFileSource(String configFile) throws WTException
    {
        if (configFile == null)
        {
            return null;
        }
            
        try
        {
            // This stream is not closed here. It is closed after parsing.
            FileInputStream fileInputStream = new FileInputStream(configFile);

            return new InputSource(fileInputStream);            
        }
        catch (FileNotFoundException ex)
        {
            logger.error("The security labels configuration file was not found: " + configFile);
            return null;
        }
    }


    private InputSource getConfigSource() throws WTException
    {
        return getConfigFileSource(SECURITY_LABELS_CONFIG_FILE);
    }

    private InputSource getExposedObjectsSource() throws WTException
    {
        return getConfigFileSource(EXPOSED_SECURITY_LABELS_OBJECTS_FILE);
    }
    
    protected Map<TypeIdentifier, Boolean> getDownloadAcknowledgementTypes()
    {
        return downloadAcknowledgementTypes;
    }
    
    private InputSource getDownloadAckTypesSource() throws WTException
    {
        return getConfigFileSource(DOWNLOAD_ACKNOWLEDGEMENT_TYPES_FILE);
    }


    /**
     * Retrieves the WTPrincipalReference of the unrestricted principal corresponding to a Security Label Value.
     * Returns null if the securityLabelValue cannot be found.
     * 
     * @param labelName  a String representing the Security Label's name.
     * @param valueName  a String representing the Security Label Value's name.
     * 
     * @return a WTPrincipalReference of the unrestricted principal corresponding to a Security Labels value.
     *         Returns null if valueName is null or the securityLabelValue or its get method return null.
     */
    public WTPrincipalReference getUnrestrictedPrincipal(String labelName, String valueName)
    {
        if (valueName == null)
        {
            return null;
        }
        
        SecurityLabelValue securityLabelValue = getSecurityLabelValue(labelName, valueName);
        return (securityLabelValue != null) ? securityLabelValue.getUnrestrictedPrincipal() : null;
    }


    /**
     * Retrieves the agreement type for a Security Label Value.
     * Returns null if securityLabelValue cannot be found.
     * 
     * @param labelName  a String representing the Security Label's name.
     * @param valueName  a String representing the Security Label Value's name.
     * 
     * @return a TypeIdentifier representing the Security Label-based agreement's type.
     *         Returns null if valueName is null or the securityLabelValue or its get method return null.
     */
    public TypeIdentifier getAgreementType(String labelName, String valueName)
    {
        if (valueName == null)
        {
            return null;
        }

        SecurityLabelValue securityLabelValue = getSecurityLabelValue(labelName, valueName);
        return (securityLabelValue != null) ? securityLabelValue.getAgreementType() : null;
    }


    /**
     * Retrieves the UnrestrictedPrincipalEvaluator for a Security Label Value.
     * Returns null if securityLabelValue cannot be found.
     * 
     * @param labelName  a String representing the Security Label's name.
     * @param valueName  a String representing the Security Label Value's name.
     * 
     * @return a UnrestrictedPrincipalEvaluator representing the need-to-know evaluator.
     *         Returns null if valueName is null or the securityLabelValue or its get method return null.
     */
    public UnrestrictedPrincipalEvaluator getEvaluatorClass(String labelName, String valueName)
    {
        if (valueName == null)
        {
            return null;
        }

        SecurityLabelValue securityLabelValue = getSecurityLabelValue(labelName, valueName);
        return (securityLabelValue != null) ? securityLabelValue.getEvaluatorClass() : null;
    }
    

    /**
     * Throws resource key 47 if the label is unknown and key 49 if the label is not custom. For a
     * custom label, the translator comes from its CUSTOM value entry.
     */
    public CustomSecurityLabelValueTranslator getTranslatorClass(String labelName)
    {
        SecurityLabel securityLabel = (SecurityLabel) getSecurityLabels().get(labelName);
        
        if (securityLabel == null)
        {
            Object[] arg = { labelName };
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, arg);
        }
        
        if (!securityLabel.isCustomLabel())
        {
            Object[] arg = { labelName };
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_CUSTOM, arg);
        }
        
        // This assumes every custom label has a CUSTOM value. Without one, this line throws a
        // NullPointerException.
        return ((SecurityLabelValue) securityLabel.getSecurityLabelValues().get(CUSTOM)).getTranslatorClass();
    }
    
    
    /**
     * Builds a Map where the key is the Security Label name (computer name) and the value is the Security Label resource key
     * as defined in securityLabelsConfiguration.xml.
     * 
     * @return Map labelKeyMappings a Map where the key is the security label name and the value is the associated Security Label resource key.
     * 
     * @throws WTException
     */
    protected Map<String,String> getLabelKeyMappings() throws WTException
    {
        Map configuredSecurityLabels = getSecurityLabels();
        Map<String,String> labelKeyMappings = new HashMap<String,String>(configuredSecurityLabels.size());

        for (String name : (Set<String>)configuredSecurityLabels.keySet())
        {
            labelKeyMappings.put(name, ((SecurityLabel) configuredSecurityLabels.get(name)).getSecurityLabelResourceKey());
        }

        return labelKeyMappings;
    }


    public AttributeTypeIdentifier[] getAttributeTypeIdentifiers() throws WTException
    {
        Map configuredSecurityLabels = getSecurityLabels();

        // This array is never used. The helper builds and returns its own array.
        AttributeTypeIdentifier[] typeIds = new AttributeTypeIdentifier[configuredSecurityLabels.size()];
        
        return getAttributeTypeIdentifiers(configuredSecurityLabels);
    }


    public AttributeTypeIdentifier[] getStandardAttributeTypeIdentifiers() throws WTException
    {
        Map configuredSecurityLabels = getStandardSecurityLabels();

        AttributeTypeIdentifier[] typeIds = new AttributeTypeIdentifier[configuredSecurityLabels.size()];
        
        return getAttributeTypeIdentifiers(configuredSecurityLabels);
    }


    public AttributeTypeIdentifier[] getCustomAttributeTypeIdentifiers() throws WTException
    {
        Map configuredSecurityLabels = getCustomSecurityLabels();

        AttributeTypeIdentifier[] typeIds = new AttributeTypeIdentifier[configuredSecurityLabels.size()];
        
        return getAttributeTypeIdentifiers(configuredSecurityLabels);
    }


    public AttributeTypeIdentifier getAttributeTypeIdentifier(String labelName)
    {
        SecurityLabel securityLabel = (SecurityLabel) getSecurityLabels().get(labelName);
        
        if (securityLabel == null)
        {
            Object[] arg = { labelName };
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, arg);
        }
        
        return securityLabel.getSecurityLabelAttributeTypeId();
    }


    /**
     * The order of the returned array follows the map's iteration order. It matches nothing else
     * and can change between JVMs.
     */
    private AttributeTypeIdentifier[] getAttributeTypeIdentifiers(Map<String,SecurityLabel> configuredSecurityLabels)
    {
        AttributeTypeIdentifier[] typeIds = new AttributeTypeIdentifier[configuredSecurityLabels.size()];
        
        int i = 0;
        
        for (String securityLabelName : configuredSecurityLabels.keySet())
        {
            typeIds[i++] = ((SecurityLabel) configuredSecurityLabels.get(securityLabelName)).getSecurityLabelAttributeTypeId();
        }
        
        return typeIds;    
    }


    /**
     * Builds a Map of security label names and their associated parameters.
     * 
     * @return Map a Map where the key is the name of the security label and 
     * the value is the parameter for that security label as defined in securityLabelsConfiguration.xml. 
     * 
     * @throws WTException
     */
    protected Map<String,String> getParameterMappings() throws WTException
    {
        Map configuredSecurityLabels = getSecurityLabels();
        Map<String,String> parameterMappings = new HashMap<String,String>(configuredSecurityLabels.size());

        for (String name : (Set<String>)configuredSecurityLabels.keySet())
        {
            parameterMappings.put(name, ((SecurityLabel) configuredSecurityLabels.get(name)).getSecurityLabelParameter());
        }

        return parameterMappings;
    }


    /**
     * Builds a Map of all SecurityLabels and all their SecurityLabelValue names.
     * 
     * @return Map a Map where the key is the Security Label name and the value is a Set of the associated Security Label Value names (computer names).
     */
    public Map<String, Set<String>> getSecurityLabelsAndValues()
    {
        // Each set is the live keySet of a label's value map, not a copy.
        Map configuredSecurityLabels = getSecurityLabels();
        Map<String,Set<String>> securityLabelsMap = new HashMap<String,Set<String>>(configuredSecurityLabels.size());

        for (Map.Entry entry : (Set<Map.Entry>)configuredSecurityLabels.entrySet())
        {
            SecurityLabel securityLabel = (SecurityLabel) entry.getValue();
            Map securityLabelValuesMap = securityLabel.getSecurityLabelValues();
            Set securityLabelValuesSet = securityLabelValuesMap.keySet();
        
            securityLabelsMap.put((String) entry.getKey(), securityLabelValuesSet);
        }

        return securityLabelsMap;
    }

    
    public AgreementConfiguration getAgreementConfiguration()
    {
        return agreementConfiguration;
    }


    protected void setAgreementConfiguration(AgreementConfiguration agreementConfiguration)
    {
        this.agreementConfiguration = agreementConfiguration;
    }

   
    public Set<TypeIdentifier> getValidAgreementTypes() throws WTException
    {
    	logger.debug("=> Entering getValidAgreementTypes");
        Set<TypeIdentifier> agreementTypes = new HashSet<TypeIdentifier>();
        
        Map<String, SecurityLabel> securityLabels = getSecurityLabels();

        // Collects the agreement type of every value across all labels, plus each type's subtypes.
        // Values with no agreement type add nothing.
        for (Map.Entry<String, SecurityLabel> securityLabelEntry : securityLabels.entrySet())
        {
            Map<String, SecurityLabelValue> securityLabelValues = securityLabelEntry.getValue().getSecurityLabelValues();

            for (Map.Entry<String, SecurityLabelValue> securityLabelValueEntry : securityLabelValues.entrySet())
            {
                TypeIdentifier agreementType = securityLabelValueEntry.getValue().getAgreementType();
                if (agreementType == null)
                {
                	continue;
                }

                if (logger.isDebugEnabled())
                {
                	logger.debug("getValidAgreementTypes: Security Label " + securityLabelEntry.getKey() + " value " + securityLabelValueEntry.getKey() + " has agreement type " + agreementType.toExternalForm());
                }
                agreementTypes.add(agreementType);

                //Include the subtypes of a valid agreement type
                TypeIdentifier[] subtypes = TypedUtility.getSubtypes(agreementType, true, true, null);
                // The subtype text is only built when debug is on. It is left empty otherwise.
                StringBuilder messageString = new StringBuilder();
                for (int i = 0; i < subtypes.length; i++)
                {
                    agreementTypes.add(subtypes[i]);
                    if (logger.isDebugEnabled())
                    {
                    	messageString.append(subtypes[i].toExternalForm() + ", ");
                    }
                }

                if (logger.isDebugEnabled())
                {
                	logger.debug("getValidAgreementTypes: Agreement type " + agreementType.toExternalForm() + " has subtypes " + messageString);
                }
            }
        }
        
        logger.debug("<= Exiting getValidAgreementTypes");
        return agreementTypes;
    }
    

    //  Server method class(es)
    
    public static class Server implements RemoteAccess
    {
        public static SecurityLabelsConfiguration getSecurityLabelsConfiguration() throws WTException
        {
            return SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
        }
    }
    
   
    

    // ExposedSecurityLabelsObjects-related methods    
    
    protected Map<Class,Boolean> getExposedSecurityLabelsObjects()
    {
        return exposedSecurityLabelsObjects;
    }
    
    
    /**
     * Determines if security labels are enabled for a particular type of object. This method will determine if the object type has been explicitly
     * added to the exposed security labels objects configuration.  If it has not,
     * it will iterate through the list and determine if the object being checked is a descendant of any enabled object in the list, in which case it
     * will return true.  Otherwise it will return false.
     * 
     * @param objectClass the specific object class for which to check for security labels enablement.
     * @return a boolean representing if security labels should be shown for the particular object.
     */
    public boolean isSecurityLabelsExposed(Class objectClass)
    {
        Boolean exposedSecurityLabelObjects = Boolean.FALSE;
        
        // An empty map means no exposures were configured, and the answer is false with no
        // caching. Otherwise the first lookup for a class walks the configured entries and stores
        // the result under that class.
        if (!exposedSecurityLabelsObjects.isEmpty())
        {
    		// Only the key is checked. Calling this with a null class while the map has entries
    		// fails inside isAssignableFrom.
    		exposedSecurityLabelObjects = exposedSecurityLabelsObjects.get(objectClass);

            if (exposedSecurityLabelObjects == null)
            {
            	exposedSecurityLabelObjects = Boolean.FALSE;
            	// Iterating a synchronized map requires holding its lock. Without the lock, a
            	// concurrent put from this cache could throw ConcurrentModificationException.
            	synchronized(exposedSecurityLabelsObjects)
            	{
	                for (Map.Entry<Class, Boolean> entry : exposedSecurityLabelsObjects.entrySet())
	                {
	        			Class key = entry.getKey();
	        			// if we find a matching object then we need to set the return value
	                    if (entry.getValue() && (key.isAssignableFrom(objectClass)))
	                    {
	                    	exposedSecurityLabelObjects = entry.getValue();
	                    	break;
	                    }
	                }
            	}
            	if(logger.isDebugEnabled())
            	{
            		logger.debug("adding " + objectClass + " to exposedSecurityLabelsObjects with value " + exposedSecurityLabelObjects);
            	}
            	// The result is cached, including false, so later calls skip the walk. Two threads
            	// may both compute and store the same value, which does no harm.
            	exposedSecurityLabelsObjects.put(objectClass,  exposedSecurityLabelObjects);
            }
        }
        return exposedSecurityLabelObjects;
    }
    
    
    /**
     * Determines if download acknowledgement is required for a particular object type. This method will determine if the object type has been explicitly
     * added to the list of "downloadAcknowledgementTypes" elements in the <downloadAcknowledgementTypes> element of downloadAcknowledgementTypes.xml.  
     * If it has not, it will iterate through the list and determine if the object being checked is a descendant of any enabled type in the list, in 
     * which case it will return true.  Otherwise it will return false.
     * 
     * @param object the object to check for download acknowledgement requirement.
     * @return a boolean representing if download acknowledgement should be required for the particular type.
     */
    public boolean isDownloadAckRequiredForType(SecurityLabeled object) throws WTException
    {
        Boolean exposedDownloadAckObjects = Boolean.FALSE;
        TypeIdentifier typeId = TypedUtility.getTypeIdentifier(object);
        
        if(logger.isDebugEnabled())
        	logger.debug("isDownloadAckRequiredForType - object: " + object + "; TypeIdentifier: " + typeId);
        
        // A null type or an empty configuration means no acknowledgement is needed, and that is
        // not cached. For a type not yet seen, configured ancestors are searched and the answer is
        // stored under that type.
        if (typeId != null && !downloadAcknowledgementTypes.isEmpty())
        {
        	exposedDownloadAckObjects = downloadAcknowledgementTypes.get(typeId);

            if (exposedDownloadAckObjects == null)
            {
            	if(logger.isDebugEnabled())
            		logger.debug(typeId + " was not found in the downloadAcknowledgementTypes map");
            	
            	exposedDownloadAckObjects = Boolean.FALSE;
            	synchronized(downloadAcknowledgementTypes)
            	{
	            	for (Map.Entry<TypeIdentifier, Boolean> entry : downloadAcknowledgementTypes.entrySet())
	            	{
	            		TypeIdentifier key = entry.getKey();
	                    // A configured true entry applies to every subtype. For example, if the
	                    // map has A=true and B is a child of A, B is looked up once, found true,
	                    // and stored as B=true.
	                    if (entry.getValue() && (typeId.isDescendedFrom(key)))
	                    {
	                    	exposedDownloadAckObjects = Boolean.TRUE;
	                    	break;
	                    }	
	                }
            	}
            	if(logger.isDebugEnabled()){
            		logger.debug("adding the type: " + typeId + " to  downloadAcknowledgementObjects with value: " + exposedDownloadAckObjects);
            	}
            	downloadAcknowledgementTypes.put(typeId, exposedDownloadAckObjects);
            }	
        }
        
        if(logger.isDebugEnabled())
        	logger.debug("isDownloadAckRequiredForType - result: " + exposedDownloadAckObjects);
       
        return exposedDownloadAckObjects;
    }


    /**
     * Returns a Security Label with the given name if it exists.
     * 
     * @param labelName the name (internal computer name, not display name) of the Security Label to return.
     * 
     * @return the SecurityLabel object found
     */
    public SecurityLabel getSecurityLabel(String labelName)
    {
        return (SecurityLabel) getSecurityLabels().get(labelName);
    }
    

    /**
     * Returns a Security Label Value given a Security Label name and Security Label Value name if they both exist.
     * 
     * @param labelName a String containing the name of the Security Label to which the Value belongs.
     * @param valueName a String containing the name of the Security Label Value within the Security Label.
     * 
     * @return the SecurityLabelValue object or null if none is found.
     *
     * @throws WTInvalidParameterException if the Security Label could not be found.
     */
    public SecurityLabelValue getSecurityLabelValue(String labelName, String valueName)
    {
        SecurityLabel securityLabel = getSecurityLabel(labelName);
        
        // Unlike getSecurityLabel, an unknown label name throws resource key 47 rather than
        // returning null.
        if (securityLabel == null)
        {
            Object[] arg = { labelName };
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, arg);
        }
        
        String securityLabelValueName = "";
        
        // Custom labels store only two entries. The external empty string maps to NULL, and any
        // other value, including null, maps to CUSTOM.
        if (securityLabel.isCustomLabel())
        {
            securityLabelValueName = (NULL_EXTERNAL.equals(valueName)) ? NULL : CUSTOM;
        }
        else
        {
            securityLabelValueName = valueName;
        }
        
        return securityLabel.getSecurityLabelValue(securityLabelValueName);
    }
    
    
    /**
     * Determines if a Windchill type is used as an agreement type anywhere
     * in the default or contextual SecurityLabels configuration.
     * 
     * @param typeIdentifier the TypeIdentifier being checked.
     * 
     * @return true if this is a valid agreement type; false if it is not.
     * 
     * @throws WTException 
     */
    public boolean isTypeUsedForAgreements(TypeIdentifier typeIdentifier) throws WTException
    {
        boolean isTypeUsedForAgreements = false;
        TypeIdentifier agreementType = null;
        
        // The break only leaves the inner loop. The outer loop keeps going even after a match, but
        // the result stays true.
        for (SecurityLabel securityLabel : getSecurityLabels().values())
        {
            for (SecurityLabelValue securityLabelValue : securityLabel.getSecurityLabelValues().values())
            {
                agreementType = securityLabelValue.getAgreementType();

                // A configured agreement type matches when it equals the queried type or descends
                // from it. Asking about a parent therefore finds agreements set on its subtypes.
                if ((agreementType != null) && (agreementType.equals(typeIdentifier) || agreementType.isDescendedFrom(typeIdentifier)))
                {
                	isTypeUsedForAgreements = true;
                	break;
                }
            }
        }
        
        // The context-based agreement type is checked only when no label value matched. There the
        // check uses isEquivalentTypeIdentifier rather than equals.
        if (!isTypeUsedForAgreements && (agreementConfiguration != null))
        {
            agreementType = agreementConfiguration.getContextBasedAgreementType();
            
            if (agreementType != null)
            {
            	isTypeUsedForAgreements = agreementType.isEquivalentTypeIdentifier(typeIdentifier) || agreementType.isDescendedFrom(typeIdentifier);
            }
        }

        return isTypeUsedForAgreements;
    }

    
    /**
     * Determines if an agreement type authorizes the display level of the specified object.
     * 
     * @param agreementTypeString a String representing a specific agreement type.
     * @param labelName a String representing the Security Label's name.
     * @param valueName a String representing the Security Label Value's name.
     * 
     * @return true if the agreement type authorizes the display level of the specified object; false if it does not.
     * 
     * @throws WTException 
     */
    public boolean agreementTypeAuthorizesLabelValue(String agreementTypeString, String labelName, String valueName) throws WTException
    {
        // A null or empty agreement type string is rejected. A null label or value name is not
        // rejected: a null value name gives false, and an unknown label throws from
        // getSecurityLabelValue.
        if (agreementTypeString == null || agreementTypeString.length() == 0)
        {
            Object[] args = { "agreementType" };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }

        TypeIdentifier agreementType = getAgreementType(labelName, valueName);
        
        if (agreementType == null)
        {
            return false;
        }
        
        String expectedType = TypeIdentifierUtility.getPersistedTypeFromTypeIdentifier(agreementType);
        String actualType = TypedUtility.getPersistedType(agreementTypeString);
        
        // Both types are compared in persisted form. Any subtype of the configured agreement type
        // counts as authorized.
        if (TypeIdentifierUtility.isInstanceOf(actualType, expectedType))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    /**
     * Determines if the full unrestricted principal of a security label value is "ALL" and if there is no unrestricted evaluator class.
     * This method is limited in that it does not take Security Label Value translations into account,
     * so it should only be called on a Standard Security Label Value.
     * 
     * @param labelName a String representing the Security Label's name.
     * @param valueName a String representing the Security Label Value's name.
     * 
     * @return true if this is a fully unrestricted security value; false if it is not.
     */
    public boolean isUnrestrictedSecurityLabelValue(String labelName, String valueName)
    {
        // Both conditions must hold: the unrestricted principal is ALL, and no evaluator is
        // configured. A null value name returns false, because the principal lookup gives null.
        return WTPrincipalReference.ALL.equals(getUnrestrictedPrincipal(labelName, valueName)) &&
                    (getEvaluatorClass(labelName, valueName) == null);
    }
}
