/*
 * Static lookup facade over the multiformat registry. On class initialization it builds one
 * DataExchangeFormat and keeps its format map. Each public getter resolves a type name to a Format
 * through getFormat and reads settings from it, usually via a Configuration or Specification.
 * These come from the format itself when it has a configuration, or else from a protocol chosen by
 * name, or, when no name is given, the default or sole protocol. Missing entries become
 * WTExceptions with localized messages, most carrying the type; JAXB contexts are cached per type.
 */
package wt.ixb.impl.jaxb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import wt.ixb.schema.multiformat.jaxb.Configuration;
import wt.ixb.schema.multiformat.jaxb.ExchangeFormat;
import wt.ixb.schema.multiformat.jaxb.ExportConfiguration;
import wt.ixb.schema.multiformat.jaxb.Format;
import wt.ixb.schema.multiformat.jaxb.ImportConfiguration;
import wt.ixb.schema.multiformat.jaxb.Jaxb;
import wt.ixb.schema.multiformat.jaxb.Protocol;
import wt.ixb.schema.multiformat.jaxb.Specification;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

public class Multiformat {

  private static final Logger logger = LogR.getLogger(Multiformat.class.getName());
  /**
   * Read and written only inside the synchronized getJAXBContext, which is what guards this plain
   * HashMap.
   */
  private static final Map<String, JAXBContext> jaxbContextMap = new HashMap<String, JAXBContext>();
  private static final Map<String, Format> formatMap;
  static {
    try {
      formatMap = new DataExchangeFormat().getFormatMap();
    } catch (WTException x) {
      throw new ExceptionInInitializerError(x);
    }
  }
  private static final String RESOURCE = MultiFormatResource.class.getName();

  private Multiformat() {
  }

  /**
   * Synchronization keeps two threads from building a context for the same type at once. A failed
   * newInstance throws before put, so nothing is cached and the next call retries.
   */
  public static synchronized JAXBContext getJAXBContext(String type) throws JAXBException, WTException {
    JAXBContext toReturn = jaxbContextMap.get(type);
    if (toReturn == null) {
      toReturn = JAXBContext.newInstance(getFullPackage(type));
      jaxbContextMap.put(type, toReturn);
    }
    return toReturn;
  }

  public static String getFullPackage(String type) throws WTException {
    String pkg = null;
    // A null protocol name means the default or sole protocol is used when the format has no
    // configuration of its own.
    Jaxb j = getConfiguration(type, null).getJaxb();
    if (j != null) {
      pkg = j.getPackage();
    }

    // Both a missing Jaxb element and a Jaxb element without a package end in this exception.
    if (pkg == null) {
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "JAXB_PACKAGE_CAN_NOT_BE_FOUND", new Object[]{type}));
    }

    return pkg;
  }

  public static String getSchemaDeclarationByType(String type) throws WTException {
    String retVal = getSpecification(type, null).getDefinition().getDeclaration();
    if (retVal == null) {
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,"JAXB_SCHEMA_DECLARATION_CAN_NOT_BE_FOUND",new Object[] { type}));
    }
    return retVal;
  }

  public static String getJAXBPackageByType(String type) throws WTException {
    String pkg = getFullPackage(type);

    // Only text after the first colon is kept. For example, "a.b:c.d" gives "c.d", and "a:b:c"
    // gives "b:c"; a value without a colon is returned unchanged.
    if (pkg.contains(":")) {
      pkg = pkg.substring(pkg.indexOf(":") + 1);
    }
    return pkg;
  }

  public static String getApplicationExportHandlerByType(String type) throws WTException {
    return getFormat(type).getApplicationExpImportHandler().getApplicationExportHandler();
  }

  public static String getApplicationImportHandlerByType(String type) throws WTException {
    return getFormat(type).getApplicationExpImportHandler().getApplicationImportHandler();
  }

  public static boolean getMultipleByType(String type) throws WTException {
    Format f = getFormat(type);
    // An unset multiple flag means false.
    if (f.getApplicationExpImportHandler().isMultiple() == null) {
      return false;
    }

    return f.getApplicationExpImportHandler().isMultiple();
  }

  public static boolean isRemoveNilByType(String type) throws WTException {
    // An unset removeNil flag yields false. A missing Jaxb element throws, reusing the
    // schema-declaration message without a type argument.
    boolean retVal = false;
    Jaxb j = getConfiguration(type, null).getJaxb();
    if (j != null) {
      if (j.isRemoveNil() != null) {
        retVal = j.isRemoveNil();
      }
    } else {
      String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "JAXB_SCHEMA_DECLARATION_CAN_NOT_BE_FOUND");
      throw new WTException(locMsg);
    }

    return retVal;
  }

  public static String getSchemaByType(String type) throws WTException {
    return getSpecification(type, null).getDefinition().getFile();
  }

  public static String getFileNameByType(String type) throws WTException {
    String retVal;
    retVal = getFormat(type).getApplicationExpImportHandler().getExportFileName();

    if (retVal == null) {
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "EXPORT_FILE_NAME_NOT_FOUND", new Object[]{type}));
    }

    return retVal;
  }

  public static String getMappingFile(String type) throws WTException {
    Configuration c = getConfiguration(type, null);
    if (c.getMappingFile() != null) {
      return c.getMappingFile();
    }

    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "MAPPING_FILE_CAN_NOT_BE_FOUND", new Object[]{type}));
  }

  public static String getImportMappingFile(String type) throws WTException {
    return getImportMappingFile(type, null);
  }

  /**
   * A matching ImportConfiguration whose mapping file is unset returns null rather than throwing.
   */
  public static String getImportMappingFile(String type, String protocolName) throws WTException {

    ImportConfiguration r = getConfiguration(type, protocolName).getImportConfiguration();
    if (r != null) {
      return r.getMappingFile();
    }

    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "IMPORT_MAPPING_FILE_NOT_FOUND", new Object[]{type}));
  }

  public static String getExportMappingFile(String type) throws WTException {
    ExportConfiguration r = getConfiguration(type, null).getExportConfiguration();
    if (r != null) {
      return r.getMappingFile();
    }

    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "EXPORT_MAPPING_FILE_NOT_FOUND", new Object[]{type}));
  }

  public static String getExportMappingSchema(String type) throws WTException {
    return getExportMappingSchema(type, null);
  }

  public static String getExportMappingSchema(String type, String protocolName) throws WTException {
    ExportConfiguration r = getConfiguration(type, protocolName).getExportConfiguration();
    if (r != null) {
      return r.getSchemaName();
    }
    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "NO_MAPPING_SCHEMA_INFORMATION", new Object[]{type}));
  }

  public static String getImportMappingSchema(String type) throws WTException {
    return getImportMappingSchema(type, null);
  }

  public static String getImportMappingSchema(String type, String protocolName) throws WTException {
    ImportConfiguration r = getConfiguration(type, protocolName).getImportConfiguration();
    if (r != null) {
      return r.getSchemaName();
    }

    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "NO_MAPPING_SCHEMA_INFORMATION", new Object[]{type}));
  }

  public static String getAPSchemaName(String type) throws WTException {
    return getAPSchemaName(type, null);
  }

  public static String getAPSchemaName(String type, String protocolName ) throws WTException {
    Specification s = getSpecification(type, protocolName);
    // A null specification, for instance from a chosen protocol that lacks one, is reported as
    // missing AP schema information.
    if (s != null) {
      return s.getDefinition().getSchemaName();
    }
    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "NO_AP_SCHEMA_INFORMATION", new Object[]{type}));
  }

  public static String getProtocolName(String type) throws WTException {
    // With a null name getProtocol picks the flagged default or the only protocol, so this reports
    // which protocol unnamed lookups will use.
    Protocol p = getProtocol(getFormat(type), null);
    if (p != null) {
      return p.getName();
    }

    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "DEFAULT_PROTOCOL_NOT_FOUND", new Object[]{type}));
  }
  
  /**
   * Returns the Data Exchange Form information
   */
  public static String getDataExchangeForm(String type) throws WTException {
    return getDataExchangeForm(type, null);
  }
  
  /**
   * Unlike getAPSchemaName, this throws when the export configuration is missing, but falls back
   * to PART_21 when only the form is unset.
   */
  public static String getDataExchangeForm(String type, String protocolName) throws WTException {
    String retVal;
    logger.debug("START getDataExchangeForm");
    ExportConfiguration ec = getConfiguration(type,protocolName).getExportConfiguration();
    if(ec != null)
    {
      if(ec.getDefaultDataExchangeForm() == null)
      {
        logger.debug("return default dataExchangeForm. getDataExchangeForm END");
        retVal = ExchangeFormat.PART_21.toString();
      }
      else
      {
        retVal = ec.getDefaultDataExchangeForm().toString();
        logger.debug("return dataExchangeForm. getDataExchangeForm END");      
      }
      
    } else {
      logger.debug("Export configuration not found - throw exception - getDataExchangeForm END");
      String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "EXPORT_CONFIGURATION_NOT_FOUND",new Object[] { type});
      throw new WTException(locMsg);
    }
    
    return retVal; 
  }

  private static Format getFormat(String type) throws WTException {
    // An unknown type is reported with the mapping-schema message, so that message can mean either
    // a missing type or missing mapping data.
    Format toReturn = formatMap.get(type);
    if (toReturn == null) {
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "NO_MAPPING_SCHEMA_INFORMATION", new Object[]{type}));
    }

    return toReturn;
  }

  private static Configuration getConfiguration(String type, String protocolName) throws WTException {
    logger.debug("START getConfiguration");
    Format f = getFormat(type);
    // A format-level configuration takes precedence over all protocols, and protocolName is then
    // ignored.
    if (f.getConfiguration() != null) {
      logger.debug("found configuration. getConfiguration END");
      return f.getConfiguration();
    }

    // Reached only when the format has no configuration. A named protocol that is not found, or no
    // default among several protocols, leads to the exception below.
    Protocol p = getProtocol(f, protocolName);
    if (p != null) {
      logger.debug("found protocols.protocol.configuration. getConfiguration END");
      return p.getConfiguration();
    }

    logger.debug("Unable to find any configuration. throwing exception. getSpecification END");
    String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "CONFIGURATION_INFORMATION_NOT_FOUND",new Object[] { type});
    throw new WTException(locMsg);
  }

  private static Specification getSpecification(String type, String protocolName) throws WTException {
    logger.debug("START getSpecification");
    Format f = getFormat(type);
    if (f.getConfiguration() != null) {
      logger.debug("found specification. getSpecification END");
      return f.getSpecification();
    }

    Protocol p = getProtocol(f, protocolName);
    if (p != null) {
      logger.debug("found protocols.protocol.specification. getSpecification END");
      return p.getSpecification();
    }

    logger.debug("Unable to find any specification. throwing exception. getSpecification END");
    String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "SPECIFICATION_INFORMATION_NOT_FOUND",new Object[] { type});
    throw new WTException(locMsg);
  }

  /**
   * Named lookups use exact equals on the name and ignore the default flag. Unnamed lookups return
   * the first protocol flagged true, or the protocol itself when it is the only one, whatever its
   * flag. For example, A (flag unset) then B (true) returns B, while a lone A is returned. Null
   * means no format-level protocols or no match.
   */
  private static Protocol getProtocol(Format f, String protocolName) {
    logger.debug("START getProtocol");
    if (f.getProtocols() != null) {
      List<Protocol> pList = f.getProtocols().getProtocol();
      for (Protocol p : pList) {
        if (protocolName != null) {
          if (protocolName.equals(p.getName())) {
            logger.debug("found specified protocol - getProtocol END");
            return p;
          }
        } else {      
          // the default flag is optional and may be unset
          if ((p.isDefault() != null && p.isDefault()) || pList.size() == 1) {
            logger.debug("found default protocol or a single protocol - getProtocol END");
            return p;
          }
        }
      }
    }

    logger.debug("return null - getProtocol END");
    return null;
  }
}
