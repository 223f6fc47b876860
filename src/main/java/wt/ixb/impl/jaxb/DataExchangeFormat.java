/*
 * Loads the multiformat registry XML, found through the setup-file helper by property name, file
 * name and extension. It unmarshals the file with JAXB against the bundled MultiFormat.xsd and
 * indexes each format by its name. The constructor does all the work, so an instance exists only
 * if parsing and validation both succeed, and getFormatMap then returns that populated map.
 * Validation rejects duplicate format names. Within one format it also rejects duplicate protocol
 * names and more than one protocol flagged as default.
 */
package wt.ixb.impl.jaxb;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;

import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.schema.multiformat.jaxb.DataExchangeFormats;
import wt.ixb.schema.multiformat.jaxb.Format;
import wt.ixb.schema.multiformat.jaxb.ObjectFactory;
import wt.ixb.schema.multiformat.jaxb.Protocol;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

final class DataExchangeFormat {

    private static final Logger logger = LogR.getLogger(DataExchangeFormat.class.getName());

    private static final String MULTIFORMATS_PROPERTY_NAME = "multiformatsRegistry.Path";
    private static final String FILE_NAME = "multiformat";
    private static final String FILE_EXTENSION = "xml";
    private static final String MULTIFORMAT_SCHEMA = "/wt/ixb/schema/MultiFormat.xsd";

    /**
     * Keyed by format name and filled only while the constructor runs; the getter returns this map
     * object itself, not a copy.
     */
    private Map<String, Format> formatMap = new HashMap<String, Format>();

    private static final String RESOURCE = MultiFormatResource.class.getName();

    public DataExchangeFormat() throws WTException {
        initialize();
    }

    public Map<String, Format> getFormatMap() {
        return formatMap;
    }


    private void initialize() throws WTException {
        // we will call a handler to find the multiformats file
        InputStream iStream = null;
        try {
            // The context path is the package of the generated ObjectFactory, so the context can
            // bind the registry's generated classes.
            JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
            SchemaFactory schemafactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            URL xsd = DataExchangeFormat.class.getResource(MULTIFORMAT_SCHEMA);
            if (logger.isDebugEnabled())
                logger.debug("XSD Schema URL: " + xsd);
            // Attaching the schema makes unmarshal validate the document while reading it, so a
            // schema violation surfaces as a JAXBException and is wrapped below.
            Schema schema = schemafactory.newSchema(xsd);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(schema);
            // The stream is opened only after context and schema are ready, so the finally block
            // has just this one resource to release.
            iStream = IxbHndHelper.getSetupFileInputStream(MULTIFORMATS_PROPERTY_NAME, FILE_NAME, FILE_EXTENSION);
            validateFormats((DataExchangeFormats) unmarshaller.unmarshal(iStream));
        } catch (javax.xml.bind.JAXBException x) {
            // Every failure path rewraps the cause under the same localized initialization
            // message, so callers see one message and can still reach the underlying cause.
            String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE", new Object[0]);
            throw new WTException(x, locMsg);
        } catch (org.xml.sax.SAXException s) {
            String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE", new Object[0]);
            throw new WTException(s, locMsg);
        } catch (WTException w) {
            String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE", new Object[0]);
            throw new WTException(w, locMsg);
        } catch (java.io.FileNotFoundException e) {
            String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIFORMAT_DOCUMENT_INITIALIZATION_FAILURE", new Object[0]);
            throw new WTException(e, locMsg);
        } finally {
            // iStream stays null when the failure happened before it was opened; a close error is
            // only logged, so it cannot replace an exception already being thrown.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (java.io.IOException ioex) {
                    logger.error(ioex);
                }
            }
        }
    }

    private void validateFormats(DataExchangeFormats dataExchangeFormats) throws WTException {
        logger.debug("START validateFormats");
        List<Format> formats = dataExchangeFormats.getFormat();
        for (Format format : formats) {
            // put returns the previous mapping, so a non-null result means the name was already
            // seen. For example, with two formats named X, the second put returns the first and
            // construction aborts; the half-filled map is never handed out.
            if (formatMap.put(format.getFormatName(), format) != null) {
                logger.debug("Duplicate entries found");
                String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "DUPLICATE_FORMATS_FOUND", new Object[]{format.getFormatName()});
                throw new WTException(locMsg);
            }
            // in the next few lines we should make sure that for the given format only one protocol is selected as default 
            // if multiple protocol then the name of the protocol should be unique
            validateDefaultProtocol(format);
        }
        logger.debug("validateFormats END");
    }

    private void validateDefaultProtocol(Format f) throws WTException {
        logger.debug("START validateDefaultProtocol");
        // A format without a protocols element passes unchecked.
        if (f.getProtocols() != null) {
            List<Protocol> protocols = f.getProtocols().getProtocol();
            // One protocol needs no name or default check; an empty list falls through the loop
            // without error.
            if (protocols.size() == 1) {
                logger.debug("Single protocol found");
                return;
            }

            boolean defaultProtocolFound = false;
            Set<String> protocolNames = new HashSet<String>();
            for (Protocol p : protocols) {
                // Set.add returns false for a name already present. This check runs before the
                // default check, so a repeated name is reported even if the flags are also wrong.
                if (!protocolNames.add(p.getName())) {
                    logger.debug("Mulitple protocols found with same name");
                    String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIPLE_COMMON_PROTOCOLS_FOUND", new Object[]{f.getFormatName()});
                    throw new WTException(locMsg);
                }

                // isDefault is a Boolean that may be unset, and null counts as not default. Zero
                // defaults passes, because only a second true is rejected: flags true, null, true
                // fail on the third protocol.
                if (p.isDefault() != null && p.isDefault()) {
                    if (defaultProtocolFound) {
                        logger.debug("Mulitple default protocols found");
                        String locMsg = WTMessage.getLocalizedMessage(RESOURCE, "MULTIPLE_DEFAULT_PROTOCOLS_FOUND", new Object[]{f.getFormatName()});
                        throw new WTException(locMsg);
                    }
                    defaultProtocolFound = true;
                }
            }
        }

        logger.debug("validateDefaultProtocol END");
    }

}
