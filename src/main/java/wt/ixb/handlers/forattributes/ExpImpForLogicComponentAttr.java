/*
 * Moves a part usage link's component id, reference, quantity option, inclusion option and app
 * data table between the link and the import/export XML. Export writes each string only when it is
 * not blank. When app data is non-empty, export hands the element's owner DOM document to
 * LogicComponentHelper. Import writes the component id straight into a declared field by
 * reflection, sets the other strings through setters, and rebuilds app data from the first
 * app-data tag in the DOM document.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.facade.ixb.IxbElement;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.impl.doc.IxbDomElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.util.LogicComponentHelper;
import wt.part.WTPartUsageLink;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * ExpImpForLogicComponentAttr is an IXB attribute handler for export/import of
 * the logic component attributes of usage links. 
 * 
 * <P>Usage:<BR>
 * ExpImpForLogicComponentAttr is not instantiated explicitly by applications.
 * 
 * <p>This class applies to all attributes of type 
 * <code>wt.part.WTPartUsageLink</code>.
 */
@ExportableType(handlerType="Attribute", className=WTPartUsageLink.class, generateCode=false)
public class ExpImpForLogicComponentAttr extends _ExpImpForLogicComponentAttr {

    /**
     * Element names shared by export and import; renaming one breaks reading files written with
     * the old name.
     */
    static final String XML_COMPONENTID = "componentId";
    static final String XML_COMPONENT_REFERENCE = "compreference";
    static final String XML_QTYOPTION = "quantityOption";
    static final String XML_INCLOPTION = "inclusionOption";



	@Override
	public void exportAttribute(Object ob, IxbElement element,
			Exporter exporter) throws WTException {
		WTPartUsageLink link = (WTPartUsageLink) ob;
		String compId = link.getComponentId();

		// Blank values, including strings of only spaces, are left out of the XML.
		if (compId != null && compId.trim().length() > 0) {
		    element.addValue(XML_COMPONENTID, compId);
		}
        String compRef = link.getReference();
        if (compRef != null && compRef.trim().length() > 0) {
		        element.addValue(XML_COMPONENT_REFERENCE, compRef);
        }
        String qtyOpt = link.getQuantityOption();
        if (qtyOpt != null && qtyOpt.trim().length() > 0) {
            element.addValue(XML_QTYOPTION, qtyOpt);
        }
        String inclOpt = link.getInclusionOption();
        if (inclOpt != null && inclOpt.trim().length() > 0) {
            element.addValue(XML_INCLOPTION, inclOpt);
        }

		Hashtable appData = link.getAppData();

		if ((appData != null) && (appData.size() > 0)){
            // This cast requires a DOM-backed element. The app data is written through the
            // element's whole owner document, not through this element.
            Document doc = ((IxbDomElement)element).getDomElement().getOwnerDocument();
            LogicComponentHelper.exportAppData(doc, appData);
		}
	}


	@Override
	public Object importAttribute(Object ob, IxbElement element,
			Importer importer) throws WTException {
		WTPartUsageLink link = (WTPartUsageLink) ob;

		try {
            String compId = element.getValue(XML_COMPONENTID);
            // Only null and "" are skipped here. Unlike the other fields, an id of only spaces is
            // still set, for example " " is written into the field.
            if(compId!=null && !compId.equals("")) {
                // check both the current class and parent type for
                // the componentId field
                boolean componentIdFieldIdentified = false;
                // The field is set by reflection rather than a setter. Only the runtime class and
                // its direct superclass are searched. If neither declares a field named
                // componentId, the value is silently not applied.
                Field[] fields =link.getClass().getDeclaredFields();
                for(Field field: fields) {
                    // look for compId field and set value from xml file
                    String fieldName = field.getName();
                    if(fieldName.equals("componentId")) {
                        // Needed because the field may be private; otherwise set would throw
                        // IllegalAccessException.
                        field.setAccessible(true);
                        field.set(link, compId);
                        componentIdFieldIdentified = true;
                        break;
                    }
                }
                if(componentIdFieldIdentified==false) {
                    // check parent type
                    fields =link.getClass().getSuperclass().getDeclaredFields();
                    for(Field field: fields) {
                        // look for compId field and set value from xml file
                        String fieldName = field.getName();
                        if(fieldName.equals("componentId")) {
                            field.setAccessible(true);
                            field.set(link, compId);
                            componentIdFieldIdentified = true;
                            break;
                        }
                    }
                }
            }

            String compRef = element.getValue(XML_COMPONENT_REFERENCE);
            if(compRef!=null && compRef.trim().length() > 0) {
                // Only call setReference() if the trimmed value is greater than zero in length.
                // This prevents the default value, the empty string, from being set.
                link.setReference(compRef);
            }

			String qtyOpt = element.getValue(XML_QTYOPTION);
			if(qtyOpt!=null && qtyOpt.trim().length() >0) {
			    link.setQuantityOption(qtyOpt);
			}
			String inclOpt = element.getValue(XML_INCLOPTION);
			if(inclOpt!=null && inclOpt.trim().length() > 0) {
			    link.setInclusionOption(inclOpt);
			}


            // The DOM document is taken from an element's owner or directly from a document
            // wrapper. Any other element type leaves doc null, and app data is then not imported.
            Document doc = null;
            if(element instanceof IxbDomElement) {
                IxbDomElement dome = (IxbDomElement)element;
                doc = dome.getDomElement().getOwnerDocument();
            }else if(element instanceof IxbDomDocument) {
                IxbDomDocument domdoc = (IxbDomDocument)element;
                doc = domdoc.getDom();
            }
             
            if(null!=doc){
                // The search covers the whole document by tag name, and only the first matching
                // element is used for this link's app data.
                NodeList nlist = doc.getElementsByTagName(LogicComponentHelper.getAppDataTagName());
                Element appElement = null;
                if(null != nlist){
                    if(nlist.getLength() > 0 && nlist.item(0) != null){
                        appElement = (Element)nlist.item(0);
                        // The current context's locale is passed when parsing the app data.
                        Locale imLocale = WTContext.getContext().getLocale();
                        Hashtable appData = LogicComponentHelper.importAppData(appElement, imLocale);
                        link.setAppData(appData);
                    }
                }
            }

			return link;
		} catch (Exception e) {
			// Every failure, including reflection errors and setter exceptions, is rethrown
			// wrapped in a WTException with the original as its cause.
			throw new WTException(e);
		}
		
	}

}
