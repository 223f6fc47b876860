/*
 * Turns an XML collection response read by a SAX 1 parser into a Vector of Hashtables, one per
 * object, each mapping an attribute name to a Vector of its string values. startDocument resets
 * the result list, and then startElement, characters and endElement act as a state machine keyed
 * on ieVersion. The first COLLECTION or wc:COLLECTION element picks the grammar: GROUP/NODE/ATT
 * for format 2, or wc:INSTANCE/wc:Attribute and plainly named child elements for format 4. The
 * fields objectAttributes, attributeValues, elementName and attributeChars carry the object and
 * attribute being built from one callback to the next. getObjects returns the list built by the
 * most recent parse.
 */
package wt.federation;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

import wt.util.WTProperties;

public class SAXElementHandler implements EntityResolver, DTDHandler, DocumentHandler, ErrorHandler {

    /**
     * True between an attribute's start and end tags; characters() collects text only while this
     * is set.
     */
    private boolean attributeStarted = false;
    /**
     * Text of the current attribute; it stays null until the first characters() chunk, so an
     * element with no text adds no text value.
     */
    private StringBuffer attributeChars = null;
    /**
     * Value list of the current attribute. It is the same Vector object stored in
     * objectAttributes, so appending here updates the object being built.
     */
    private Vector attributeValues;
    private boolean compatible = false;
    private String elementName = "";
    /**
     * In format 2, the NAME of the outermost open GROUP. In format 4, the tag of the first
     * unrecognized element. Each finished object stores it under ".GROUP".
     */
    private String groupName = null;
    private int ieVersion = 0; // 0 until the collection format is known, then 2 or 4
    /**
     * Object being built: attribute name mapped to a Vector of values.
     */
    private Hashtable objectAttributes = null;
    /**
     * Separate object built when a format 4 group element carries a non-zero STATUS attribute.
     */
    private Hashtable statusObjectAttributes = null;
    private Vector objects;
    /**
     * True from a group's start tag carrying a non-zero STATUS until that group closes.
     */
    private boolean processingStatus = false;

    /**
     * Read once when the class loads; when false, most callbacks print nothing.
     */
    private static boolean VERBOSE;

    static {
        // The property defaults to false. Any failure is printed and rethrown as
        // ExceptionInInitializerError, so the class cannot be loaded.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.federation.xmlParser.verbose", false);
        } catch (Throwable t) {
            System.err.println("Error initializing " + FederatedInfoEngineService.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public SAXElementHandler() {
    }

    // Return a Vector of the retrieved data. Each element of a
    // vector is a Hashtable of attribute-value pairs for an instance
    // object.
    public Vector getObjects() {
        return objects;
    }

    /**
     * Under SAX, returning null lets the parser open the entity from its system id itself; this
     * method only logs the ids.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        // If you need to open your own stream, do so
        // here and return an InputSource built from
        // it. Otherwise, just return null.

        if (VERBOSE) {
            if (publicId != null)
                System.out.println("SAXElementHandler.resolveEntity: publicId=\"" + publicId + '"');

            if (systemId != null)
                System.out.println("SAXElementHandler.resolveEntity: systemId=\"" + systemId + '"');
        }

        return null;
    }

    public void notationDecl(String name, String publicId, String systemId) {
        if (VERBOSE) {
            if (publicId != null)
                System.out.println("SAXElementHandler.notationDecl: publicId=\"" + publicId + '"');

            if (systemId != null)
                System.out.println("SAXElementHandler.notationDecl: systemId=\"" + systemId + '"');
        }
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
        if (VERBOSE) {
            System.out.println("SAXElementHandler.unparsedEntityDecl: " + name);

            if (publicId != null)
                System.out.print("SAXElementHandler.unparsedEntityDecl: publicId=\"" + publicId + '"');

            if (systemId != null)
                System.out.print("SAXElementHandler.unparsedEntityDecl: systemId=\"" + systemId + '"');

            System.out.println("SAXElementHandler.unparsedEntityDecl: notationName=\"" + notationName + '"');
        }
    }

    public void setDocumentLocator(Locator locator) {
        if (VERBOSE)
            System.out.println("SAXElementHandler.setDocumentLocator: document locator supplied.");
    }

    /**
     * Must run before the element callbacks, because objects stays null until this creates it.
     * ieVersion and groupName are cleared so a reused handler starts a new collection.
     */
    public void startDocument() {
        if (VERBOSE)
            System.out.println("SAXElementHandler.startDocument:");

        objects = new Vector();
        ieVersion = 0;
        groupName = null;
    }

    public void endDocument() {
        if (VERBOSE)
            System.out.println("SAXElementHandler.endDocument:");
    }

    /**
     * Order matters: the named tests come before the generic ieVersion == 4 branch, so wc:INSTANCE
     * and wc:Attribute are never taken as group or attribute names. Format 4 tags are matched
     * ignoring case, format 2 tags exactly.
     */
    public void startElement(String eName, AttributeList atts) {
        if (VERBOSE) {
            StringBuffer msg = new StringBuffer("<" + eName);
            int limit = atts.getLength();
            for (int i = 0; i < limit; i++) {
                msg.append(' ').
                        append(atts.getName(i)).
                        append("=\"").
                        append(atts.getValue(i)).
                        append('\"');
            }
            msg.append('>');
            System.out.println("SAXElementHandler.startElement: " + msg);
        }

        // A format is chosen only while ieVersion is 0. For example, a nested wc:COLLECTION seen
        // when ieVersion is already 4 falls through to the generic branch.
        if (eName.equalsIgnoreCase("wc:COLLECTION") && ieVersion == 0) {
            ieVersion = 4;
        } else if (eName.equalsIgnoreCase("wc:INSTANCE") && ieVersion == 4) {
            objectAttributes = new Hashtable();
        } else if (eName.equals("COLLECTION") && ieVersion == 0) {
            ieVersion = 2;
        } else if (eName.equals("GROUP") && ieVersion == 2) {
            // Only the outermost GROUP names objects; nested GROUPs are ignored while groupName is
            // set.
            if (groupName == null)
                groupName = getElementName(atts);
        } else if (eName.equals("NODE") && ieVersion == 2) {
            objectAttributes = new Hashtable();
        } else if (eName.equals("ATT") && ieVersion == 2) {
            // Requires an enclosing NODE to have created objectAttributes. Repeated names share
            // one Vector: <ATT NAME="x" VALUE="1"/><ATT NAME="x" VALUE="2"/> gives x → [1, 2]. A
            // missing NAME gives the key "".
            elementName = getElementName(atts);
            if (objectAttributes.containsKey(elementName))
                attributeValues = (Vector) objectAttributes.get(elementName);
            else {
                attributeValues = new Vector();
                objectAttributes.put(elementName, attributeValues);
            }

            // The VALUE attribute is added now and element text only at the end tag, so <ATT
            // NAME="a" VALUE="v">t</ATT> gives a → [v, t].
            String attVal = getElementValue(atts);
            if (attVal != null)
                attributeValues.addElement(attVal);

            attributeStarted = true;
            // Clearing the buffer keeps text read before this element out of its value.
            attributeChars = null;
        } else if (eName.equalsIgnoreCase("wc:Attribute") && ieVersion == 4) {
            elementName = getElementName(atts);
            if (objectAttributes.containsKey(elementName)) {
                attributeValues = (Vector) objectAttributes.get(elementName);
            } else {
                attributeValues = new Vector();
                objectAttributes.put(elementName, attributeValues);
            }

            String attVal = getElementValue(atts);
            if (attVal != null)
                attributeValues.addElement(attVal);

            attributeStarted = true;
            attributeChars = null;
        } else if (ieVersion == 4) {
            // The first unrecognized element becomes the group, and later unrecognized elements
            // become attributes until the group closes.
            if (groupName == null) {
                groupName = eName;
                // Check for a non-zero status value
                String attStatus = getElementStatus(atts);
                // An absent STATUS or "0" creates no status object; STATUS="3" gives STATUS →
                // ["3"].
                if (attStatus != null && !attStatus.equals("0")) {
                    processingStatus = true;
                    attributeValues = new Vector();
                    attributeValues.addElement(attStatus);
                    if (statusObjectAttributes == null) {
                        statusObjectAttributes = new Hashtable();
                    }
                    statusObjectAttributes.put("STATUS", attributeValues);
                }
            } else {
                elementName = eName;
                // Created lazily, because these elements can appear without an enclosing
                // wc:INSTANCE that would have created the map.
                if (objectAttributes == null) {
                    objectAttributes = new Hashtable();
                }
                if (objectAttributes.containsKey(elementName)) {
                    attributeValues = (Vector) objectAttributes.get(elementName);
                } else {
                    attributeValues = new Vector();
                    objectAttributes.put(elementName, attributeValues);
                }

                String attVal = getElementValue(atts);
                if (attVal != null)
                    attributeValues.addElement(attVal);

                attributeStarted = true;
                attributeChars = null;
            }
        } else {

            // Printed whether or not VERBOSE is set. The object being built is replaced by one
            // holding a single ErrorString attribute, and groupName becomes "error". Any object
            // finished while that value stays set carries it as .GROUP.
            System.out.println("SAXElementHandler.startElement: non Info*Engine XML element read: " + eName);

            objectAttributes = new Hashtable();
            attributeValues = new Vector();
            groupName = "error";
            attributeValues = new Vector();
            attributeValues.addElement("non Info*Engine XML element read: " + eName);

            elementName = "ErrorString";
            objectAttributes.put(elementName, attributeValues);
            attributeStarted = true;
            attributeChars = null;


        }
    }

    /**
     * Mirrors startElement: closing tags finish objects, append collected text and restore the
     * state the start tags set.
     */
    public void endElement(String eName) {
        if (VERBOSE)
            System.out.println("SAXElementHandler.endElement: </" + eName + ">");

        if (eName.equalsIgnoreCase("wc:COLLECTION") && ieVersion == 4) {
            // Returning to 0 lets a later collection in the same document choose its format again.
            ieVersion = 0;
        } else if (eName.equalsIgnoreCase("wc:INSTANCE") && ieVersion == 4) {
            if (groupName != null) {
                Vector v = new Vector();
                v.addElement(groupName);
                // The group name is stored as a one-element Vector so it reads like any other
                // attribute.
                objectAttributes.put(".GROUP", v);
            }

            if (VERBOSE)
                System.out.println("SAXElementHandler.endElement: XML object is " + objectAttributes);

            // The map is added by reference. The next wc:INSTANCE start creates a new map, so a
            // stored object is not changed afterwards.
            objects.addElement(objectAttributes);
        } else if (eName.equals("COLLECTION") && ieVersion == 2) {
            ieVersion = 0;
        } else if (eName.equals("GROUP") && ieVersion == 2) {
            // Clearing the name lets the next GROUP set it again.
            groupName = null;
        } else if (eName.equals("NODE") && ieVersion == 2) {
            if (groupName != null) {
                Vector v = new Vector();
                v.addElement(groupName);
                objectAttributes.put(".GROUP", v);
            }

            if (VERBOSE)
                System.out.println("SAXElementHandler.endElement: XML object is " + objectAttributes);

            objects.addElement(objectAttributes);
        } else if (eName.equals("ATT") && ieVersion == 2) {
            // Text split over several characters() calls is added as a single value.
            attributeStarted = false;
            if (attributeChars != null) {
                if (VERBOSE)
                    System.out.println("SAXElementHandler.characters: " + attributeChars);

                attributeValues.addElement(attributeChars.toString());
                attributeChars = null;
            }
        } else if (eName.equalsIgnoreCase("wc:Attribute") && ieVersion == 4) {
            attributeStarted = false;
            if (attributeChars != null) {
                if (VERBOSE)
                    System.out.println("SAXElementHandler.characters: " + attributeChars);

                attributeValues.addElement(attributeChars.toString());
                attributeChars = null;
            }
        } else if (ieVersion == 4) {
            if (VERBOSE) {
                System.out.println("SAXElementHandler.endElement name:" + eName + "and elementName:" + elementName);
                System.out.println("SAXElementHandler.endElement groupName: " + groupName);
                System.out.println("SAXElementHandler.endElement objectAttributes: " + objectAttributes);
                System.out.println("SAXElementHandler.endElement processingStatus: " + processingStatus);
            }
            // In format 4, closing the group element ends the group, and closing the current
            // attribute's element stores its text. Other closing tags change nothing.
            if (groupName != null) {
                if (eName.equals(groupName)) {
                    if (processingStatus) {
                        Vector v = new Vector();
                        v.addElement("status");
                        // The status object is tagged with the group "status" and added. It is
                        // then cleared so the next group starts with no status.
                        statusObjectAttributes.put(".GROUP", v);
                        if (VERBOSE) {
                            System.out.println("SAXElementHandler.endElement: XML object is " + objectAttributes);
                            System.out.println("SAXElementHandler.endElement: XML object for status " + statusObjectAttributes);
                        }
                        objects.addElement(statusObjectAttributes);
                        statusObjectAttributes = null;
                        processingStatus = false;
                    }

                    // The next unrecognized element can now become a new group.
                    groupName = null;
                } else if (eName.equals(elementName)) {
                    attributeStarted = false;
                    if (attributeChars != null) {
                        if (VERBOSE)
                            System.out.println("SAXElementHandler.characters: " + attributeChars);

                        attributeValues.addElement(attributeChars.toString());
                        attributeChars = null;
                    }
                }
            }
        } else {

            // Handled like an unknown start tag: the object being built is replaced by one holding
            // an ErrorString value for the closing tag.
            System.out.println("SAXElementHandler.endElement: non Info*Engine XML element read: /" + eName);

            objectAttributes = new Hashtable();
            attributeValues = new Vector();
            groupName = "error";
            attributeValues = new Vector();
            attributeValues.addElement("non Info*Engine XML element read: /" + eName);

            elementName = "ErrorString";
            objectAttributes.put(elementName, attributeValues);
        }
    }

    /**
     * A parser may deliver one text node in several chunks, so they are appended to one buffer.
     * Text outside an attribute is dropped.
     */
    public void characters(char ch[], int start, int length) {
        if (attributeStarted) {
            if (attributeChars == null)
                attributeChars = new StringBuffer();
            attributeChars.append(ch, start, length);
        }
    }

    public void ignorableWhitespace(char ch[], int start, int length) {
    }

    public void processingInstruction(String target, String data) {
        if (VERBOSE)
            System.out.println("SAXElementHandler.processingInstruction: " + target + ' ' + data);
    }

    /**
     * Takes the first attribute whose name matches NAME ignoring case, or returns "" when there is
     * none.
     */
    public String getElementName(AttributeList atts) {
        String value = new String("");
        int limit = atts.getLength();
        for (int i = 0; i < limit; i++) {
            if (atts.getName(i).equalsIgnoreCase("NAME")) {
                value = atts.getValue(i);
                return value;
            }
        }

        return value;
    }

    /**
     * Matches VALUE exactly; it returns null when absent so the caller adds no value.
     */
    public String getElementValue(AttributeList atts) {
        String value = null;
        int limit = atts.getLength();
        for (int i = 0; i < limit; i++) {
            if (atts.getName(i).equals("VALUE")) {
                value = atts.getValue(i);
                return value;
            }
        }

        return value;
    }

    /**
     * Matches STATUS exactly, and returns null when it is absent.
     */
    public String getElementStatus(AttributeList atts) {
        String value = null;
        int limit = atts.getLength();
        for (int i = 0; i < limit; i++) {
            if (atts.getName(i).equals("STATUS")) {
                value = atts.getValue(i);
                return value;
            }
        }

        return value;
    }

    /**
     * Warnings are printed only in verbose mode.
     */
    public void warning(SAXParseException spe) {
        if (VERBOSE) {
            System.out.println("SAXElementHandler.warning: " + spe.getMessage() + " (" + spe.getSystemId() + ':' + spe.getLineNumber() + ',' + spe.getColumnNumber() + ')');
        }
    }

    /**
     * Always printed. The handler returns without throwing, so it does not stop parsing itself.
     */
    public void error(SAXParseException spe) {
        System.out.println("SAXElementHandler.error: *recoverable* " + spe.getMessage() + " (" + spe.getSystemId() + ':' + spe.getLineNumber() + ',' + spe.getColumnNumber() + ')');
    }

    public void fatalError(SAXParseException spe) {
        System.out.println("SAXElementHandler.fatalError: *fatal* " + spe.getMessage() + " (" + spe.getSystemId() + ':' + spe.getLineNumber() + ',' + spe.getColumnNumber() + ')');
    }
}
