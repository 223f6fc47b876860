/*
 * Wraps one W3C DOM element and its IxbDomDocument behind IxbElement, so callers read and build
 * XML by slash-separated keys such as "a/b/c". Keyed calls split the key at the last '/', resolve
 * the left part recursively through getElement, and act on the final tag among direct children
 * only. Inserts create any missing levels. Values live in child elements as text or CDATA. The
 * store methods print the subtree as UTF-8, escaping markup and encoding characters XML cannot
 * carry, and getValue and getTextNodeLikeValue undo that encoding when reading. Wrappers are made
 * on demand, so one node may have many wrappers.
 */
package wt.ixb.impl.doc;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import wt.facade.ixb.IxbElement;
import wt.httpgw.WTURLEncoder;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;
import wt.util.xml.jaxp.JAXPFactories;

/**
 * DOM element implementation.
 *
 */
public class IxbDomElement implements IxbElement
{
    /**
     * Separator for path keys. Only its last occurrence in a key is used to split the path part
     * from the final tag.
     */
    private final char   PATH_DELIMITER = '/';
    /**
     * Marker pair placed around URL-encoded CDATA content. printDOMTree adds it when the content
     * cannot be written raw, and the readers strip it before decoding.
     */
    private static final String START_ENCODE_SYMBOL = 
        "<wtEncode>";
    private static final String END_ENCODE_SYMBOL = 
        "</wtEncode>";
    /**
     * Target name of the processing instruction that carries one URL-encoded character XML cannot
     * hold. The same constant is matched when reading, so the writer and the readers must agree on
     * it.
     */
    public static final String UTF8_INVALID_CHAR = 
        "UTF8_INVALID_CHAR";

	/**
	 * Passed on to every parent or child wrapper created here. Its DOM is also the target document
	 * for importNode in the copy methods.
	 */
	IxbDomDocument ixbDoc;
	Element domElem;

    public String getSystemId()
    {
        // An explicitly set system id wins. Otherwise the DOCTYPE system id of the owning DOM is
        // used, and null comes back when there is no document, DOM or DOCTYPE, or when getDom
        // throws WTException.
        if( stSystemId == null )
        {
            try
            {
                if( ixbDoc != null && ixbDoc.getDom() != null &&
                    ixbDoc.getDom().getDoctype() != null )
                    return ixbDoc.getDom().getDoctype().getSystemId();
            }
            catch( WTException e )
            {
                // ignore
            }
        }
        
        return stSystemId;
    }

    void setSystemId( String stSystemId )
    {
        this.stSystemId = stSystemId;
    }

    private String stSystemId; // from <!doctype system>

    protected boolean validate = true;

    public boolean isValidate()
    {
        return validate;
    }

	/**
	 * The element is held as is, not copied, so changes made through any wrapper act on the shared
	 * DOM node.
	 */
	public IxbDomElement(IxbDomDocument ixbDoc, Element domElem)
	{
		this.ixbDoc=ixbDoc;
		this.domElem=domElem;
	}


	/**
	 * Exposes the live node, so edits to it are edits to this element.
	 */
	public Element getDomElement()
	{
		return domElem;
	}

    /**
     * @inheritDoc
     */
    public boolean isTextElement() throws WTException
    {
        // True only when the element has exactly one child and that child is a text node. Example:
        // <a>x</a> gives true, while <a/> and <a>x<!--c--></a> both give false.
        boolean result = false;
        NodeList nodeList = domElem.getChildNodes();
        if( nodeList.getLength() == 1 )
        {
            if( nodeList.item(0).getNodeType() == Node.TEXT_NODE )
                result = true;
        }
        return result;
    }
    
    /**
     * @inheritDoc
     */
    public boolean isCommentElement() throws WTException
    {
        // Same single-child test as isTextElement, here for a lone comment child.
        boolean result = false;
        NodeList nodeList = domElem.getChildNodes();
        if( nodeList.getLength() == 1 )
        {
            if( nodeList.item(0).getNodeType() == Node.COMMENT_NODE )
                result = true;
        }
        return result;
    }
    
    /**
     * @inheritDoc
     */
    public boolean isCDATASectionElement() throws WTException
    {
        // Same single-child test, here for a lone CDATA section. setValue uses this test together
        // with isTextElement to decide whether an existing value element gets replaced.
        boolean result = false;
        NodeList nodeList = domElem.getChildNodes();
        if( nodeList.getLength() == 1 )
        {
            if( nodeList.item(0).getNodeType() == Node.CDATA_SECTION_NODE )
                result = true;
        }
        return result;
    }

    /**
     * @inheritDoc
     */
    public IxbElement getParent() throws WTException
    {
        // Builds a new wrapper on each call. The parent of the root element is the Document node,
        // not an Element, so the root gives null.
        Node parentNode = domElem.getParentNode();
        return parentNode != null && parentNode instanceof Element 
            ? new IxbDomElement( ixbDoc, (Element)parentNode ) : null;
    }

	/**
	 * @inheritDoc
	 */
	public String getValue() throws WTException
	{
        try
        {
            // Concatenates the direct text, CDATA and processing-instruction children in document
            // order.
            final short[] typeArr = { 
                Node.TEXT_NODE, 
                Node.CDATA_SECTION_NODE, 
                Node.PROCESSING_INSTRUCTION_NODE 
            };
            final NodeList nodeList = getChildNodes( domElem, typeArr );
    	    int count = nodeList.getLength();
            // No such children gives null here, whereas getTextNodeLikeValue returns an empty
            // string for the same case.
            if( count == 0 )
                return null;
            count = nodeList.getLength();
            String result = "";
            for( int i = 0; i < count; i++ )
            {
                Node node = nodeList.item(i);
                // Only processing instructions whose target is UTF8_INVALID_CHAR contribute,
                // decoded and not trimmed. Any other instruction is skipped. Text and CDATA pieces
                // are each trimmed separately by internalTrimIgnoreSpace.
                if( node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
                {
                    if( IxbDomElement.UTF8_INVALID_CHAR.equals( node.getNodeName() ) )
                    {
                        String stDecode = node.getNodeValue();
                        stDecode = WTURLEncoder.decode(stDecode);
                        result += stDecode;
                    }
                }
                else
                if( node.getNodeType() == Node.CDATA_SECTION_NODE )
                {
                    String stData = node.getNodeValue();
                    // Content that starts with the wtEncode marker is cut to the text between the
                    // markers before decoding. Example: "<wtEncode>abc</wtEncode>" passes "abc" to
                    // the decoder. Without the end marker, indexOf gives -1, substring throws, and
                    // the catch below takes over.
                    if( stData != null && 
                        stData.startsWith( START_ENCODE_SYMBOL ) )
                    {
                        stData = stData.substring(START_ENCODE_SYMBOL.length(),
                                                  stData.indexOf(END_ENCODE_SYMBOL));
                        String stDecode = WTURLEncoder.decode(stData);
                        result += internalTrimIgnoreSpace( stDecode );
                    }
                    else
                        result += internalTrimIgnoreSpace( stData );
                }
                else
                    result += internalTrimIgnoreSpace( node.getNodeValue() );
            }
            return result;
        }
        catch( Exception cause )
        {
            // Any failure is passed to LogHelper.devExc. If that call returns, the method yields
            // null.
            LogHelper.devExc( cause, "getTextNodeLikeValue" );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public Enumeration getAttributes() throws WTException
	{
	    // Collects attribute names only. An element without attributes gives an empty enumeration,
	    // and the same non-null enumeration object is returned after a caught failure.
	    Vector result = new Vector();
	    try
	    {
            final NamedNodeMap namedNodeMap = domElem.getAttributes();
    	    final int count = namedNodeMap.getLength();
            if( count == 0 )
        	    return result.elements();
    		
            for( int i = 0; i < count; i++ )
            {
                final Node node = namedNodeMap.item(i);
    	        if( node instanceof Attr )
                {
                    final Attr attrNode = (Attr)node;
                    result.addElement( attrNode.getName() );
                }
            }
        }
	    catch( Exception cause )
        {
	        LogHelper.devExc( cause, "getAttributes" );
        }
        return result.elements();
	}

	/**
	 * @inheritDoc
	 */
	public Hashtable getAttributeValuePairs() throws WTException
	{
	    try
	    {
            final NamedNodeMap namedNodeMap = domElem.getAttributes();
    	    final int count = namedNodeMap.getLength();
            // Unlike getAttributes, an element with no attributes gives null here rather than an
            // empty table.
            if( count == 0 )
        	    return null;
    		
            Hashtable result = new Hashtable( count );
            for( int i = 0; i < count; i++ )
            {
                final Node node = namedNodeMap.item(i);
    	        if( node instanceof Attr )
                {
                    final Attr attrNode = (Attr)node;
                    result.put( attrNode.getName(), attrNode.getValue() );
                }
            }
            return result;
        }
	    catch( Exception cause )
        {
	        LogHelper.devExc( cause, "getAttributeValueParis" );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public Enumeration getElements() throws WTException
	{
	    // Covers direct child elements only, each wrapped anew, in document order. Text, comments
	    // and other node types are skipped.
	    Vector result = new Vector();
	    try
	    {
            final NodeList nodeList = domElem.getChildNodes();
            final int count = nodeList.getLength();
    		
            for( int i = 0; i < count; i++ )
            {
                final Node node = nodeList.item(i);
                if( node instanceof Element )
                {
                    final Element childElem = (Element)node;
        			result.addElement( new IxbDomElement(ixbDoc, childElem) );
                }
            }
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getElements" );
        }
        return result.elements();
	}

    @Override
    public void addCommentByCopy(Object el) throws WTException {
        try {
            // el must be a raw DOM Node, such as the Comment objects getElementsAndComments
            // returns; any other type fails the cast and goes to the catch. A node from another
            // document is deep-imported first, because appendChild rejects foreign nodes. A node
            // from this document is moved from its current parent.
            Node addNode = (Node) el;
            final Document nodeDoc = addNode.getOwnerDocument();
            final Document thisDoc = this.ixbDoc.getDom();
            if( thisDoc != nodeDoc )
                addNode = thisDoc.importNode( addNode, true );
            this.domElem.appendChild( addNode );
        } catch ( Exception cause )  {
            LogHelper.devExc( cause, "addCommentByCopy el=" + el + '.' );
        }
    }

    /**
	 * @inheritDoc
	 */
	public Enumeration getElementsAndComments() throws WTException
	{
	    // The enumeration mixes types: child elements come as IxbDomElement wrappers and comments
	    // as raw Comment nodes, so callers must test each item. Text and other node types are left
	    // out.
	    Vector result = new Vector();
	    try
	    {
            final NodeList nodeList = domElem.getChildNodes();
            final int count = nodeList.getLength();
    		
            for( int i = 0; i < count; i++ )
            {
                final Node node = nodeList.item(i);
                if( node instanceof Element )
                {
                    final Element childElem = (Element)node;
        			result.addElement( new IxbDomElement( this.ixbDoc, childElem ) );
                }
                else
                if( node instanceof Comment )
                {
                    result.addElement( node );
                }
            }

        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getElementsAndComments" );
        }
        return result.elements();
	}

	/**
	 * @inheritDoc
	 */
	public void addAttribute(String key, String val) throws WTException
	{
	    try
	    {
    		// setAttribute replaces any existing attribute of the same name, so repeated calls
    		// with one key keep only the last value.
    		domElem.setAttribute( key, val );
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "addAttribute name=" + key + ", value=" + val + '.' );
        }
    }
	
	public IxbElement addCDataSectionValue(String rkey, String val) throws WTException
	{
	    try
	    {
            // For "a/b/c", the path "a/b" is resolved, or created through addElement when absent,
            // and the call repeats on that element with "c". A key without '/' creates the element
            // here.
            final String realpath = getPathOfPathKey(rkey);
    	    if( realpath != null )
            {
    	        IxbDomElement orgelement = (IxbDomElement)this.getElement( realpath );
    	        IxbElement modelement = orgelement == null ? 
                    this.addElement(realpath) : orgelement;
    	        return modelement.addCDataSectionValue( 
                    getKeyOfPathKey(rkey), val);
            }
    	    else
            {
    	        // A null value is stored as the marker " ((null))", which getValue(String) turns
    	        // back into null.
    	        if (val == null)
    	            val = " ((null))";
    			
    	        final Document wtdoc = domElem.getOwnerDocument();
    	        // Always appends a new element, even when a child with the same tag already
    	        // exists, so repeated calls create siblings.
    	        Element value = wtdoc.createElement(rkey);
    	        value.appendChild(wtdoc.createCDATASection( val ));
    	        domElem.appendChild(value);
    			
    	        return new IxbDomElement(ixbDoc, value);
            }
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "addCDataSectionValue key=" + rkey + ", value=" + val + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public IxbElement addValue(String rkey, String val) throws WTException
	{
	    try
	    {
    		// Same path handling as addCDataSectionValue, but the value goes into a text node.
    		// Example: addValue("a/b", "1") on an empty element finds no "a", adds it, then adds
    		// <b>1</b> under it.
    		final String realpath = getPathOfPathKey(rkey);
    			
    	    if(realpath!=null)
            {
    	        IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
    	        IxbElement modelement = orgelement==null
                    ?this.addElement(realpath):orgelement;
    	        return modelement.addValue(getKeyOfPathKey(rkey),val);
    	    }
    	    else
            {
    	        if (val == null)
    	            val = " ((null))";
    	        final Document wtdoc = domElem.getOwnerDocument();
    	        Element value = wtdoc.createElement(rkey);
    	        value.appendChild(wtdoc.createTextNode(val));
    			
    	        domElem.appendChild(value);
    	        return new IxbDomElement(ixbDoc, value);
    	    }
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "addValue key=" + rkey + ", value=" + val + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public IxbElement setValue(String key, String value) throws WTException
	{
		// Only the first child matching key is removed, and only when it holds a single text or
		// CDATA child. The new value is then appended last, so its position among siblings can
		// change. An empty or structured child is kept, and a second one is added.
		IxbElement currElement = this.getElement(key);
		if( currElement != null && (currElement.isTextElement() || 
            currElement.isCDATASectionElement()) )
		{
			currElement.getParent().removeChildElement( currElement );
		}
		return this.addValue(key, value);
	}

	/**
	 * @inheritDoc
	 */
	public IxbElement addElement(String rkey) throws WTException
	{
	    try
	    {
    	    // Each missing level is built in turn. addElement("x/y/z") with nothing present
    	    // recurses on "x/y", which recurses on "x", then adds y under x and z under y.
    	    // Existing levels are reused through getElement.
    	    final String realpath = getPathOfPathKey(rkey);
    			
    	    if( realpath != null )
            {
        		IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
        		IxbElement modelement = orgelement==null
                    ?this.addElement(realpath):orgelement;
        		return modelement.addElement(getKeyOfPathKey(rkey));
    	    }
    	    else
            {
        		final Element value = domElem.getOwnerDocument().
                    createElement( rkey );
        		domElem.appendChild(value);
        		return new IxbDomElement(ixbDoc, value);
    	    }
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "addElement key=" + rkey + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public void addElement(IxbElement addEl) throws WTException
	{
	    try
	    {
    		// The other wrapper's node is appended directly, so it moves away from any current
    		// parent. A node owned by another document makes appendChild throw, and a different
    		// IxbElement implementation fails the cast; both cases go to the catch.
    		final Element addel = ((IxbDomElement)addEl).domElem;			
            domElem.appendChild(addel);
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "addElement el=" + addEl + '.' );
        }
	}

	/**
	 * @inheritDoc
	 */
	public void removeChildElement(IxbElement remEl) throws WTException
	{
	    try
	    {
    		// Works on the underlying DOM node, so any wrapper of that child will do. A node that
    		// is not a direct child makes removeChild throw, which the catch handles.
    		final Element remel = ((IxbDomElement)remEl).domElem;
    		domElem.removeChild(remel);
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "removeElement el=" + remEl + '.' );
        }
	}


	/**
	 * @inheritDoc
	 */
	public void addAdvancedDomAttributesOfForeignElement(IxbElement el) throws WTException
	{
	    try
	    {
            // Copies every non-element child of the other element, such as text, CDATA, comments
            // and processing instructions. Each is deep-imported into this document and appended
            // after the existing children. Child elements are not copied, and the source is left
            // unchanged even when it belongs to this same document.
            final Element addel = ((IxbDomElement)el).domElem;
            if( addel == null )
                return;
    		
            final NodeList childNodes = addel.getChildNodes();
            final int count = childNodes.getLength();
    		
            for( int i = 0; i < count; i++ )
            {
                final Node childNode = childNodes.item(i);
        		if( !(childNode instanceof Element) )
                {
            		final Document doc = this.ixbDoc.getDom();
            		final Node inputNode = doc.importNode( childNode, true );
            		this.domElem.appendChild( inputNode );
        		}
            }
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "addForeignElementAdvancedDomAttributes el=" + el + '.' );
	    }

    }

	/**
	 * @inheritDoc
	 */
	public void addForeignElementByCopy(IxbElement el) throws WTException
	{
	    try
	    {
            // Only a node from another document is deep-imported. A node from this document is
            // appended as is, and so it is moved rather than copied.
            Element addel = ((IxbDomElement)el).domElem;
            final Document nodeDoc = addel.getOwnerDocument();
            final Document thisDoc = this.ixbDoc.getDom();
            if( thisDoc != nodeDoc )
                addel = (Element)thisDoc.
                    importNode( addel, true );
        	this.domElem.appendChild( addel );
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "addForeignElementByCopy el=" + el + '.' );
        }
	}
    /**
     * @inheritDoc
     */
	public void addForeignElementByAdopt( @SuppressWarnings("unused")
                                IxbElement el ) throws WTException
	{
	}

	/**
	 * @inheritDoc
	 */
	public String getTag() throws WTException 
	{
	    try
	    {
    		String result=domElem.getTagName();
    		return result;
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getTag" );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public String getAttribute(String key) throws WTException
	{
	    try
	    {
    		// For a missing attribute, DOM getAttribute returns an empty string, not null.
    		String result=domElem.getAttribute(key);
    		return result;
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getAttribute key=" + key + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public String getValue(String rkey) throws WTException
	{
	    try
	    {
    		// Resolves the path as getElement does and returns null when any level is missing. It
    		// then reads the first direct child carrying the final tag.
    		final String realpath = getPathOfPathKey(rkey);
    			
    	    if( realpath != null )
            {
        	    final IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
        		if(orgelement==null)
        			return null;
        		else
        			return orgelement.getValue(getKeyOfPathKey(rkey));
        	}
    	    else
            {
                final Element node = getChildByTagName( rkey );
                if( node == null )
                    return null;
                // Turns the null marker written by addValue and addCDataSectionValue back into
                // null.
                String val = getTextNodeLikeValue( node );
        		if( val.equals(" ((null))") )
        			val = null;
        		return val;
    		}
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getValue key=" + rkey + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public Enumeration getValues(String rkey) throws WTException
	{
	    // Returns null when a path level is missing, but an empty enumeration when the final tag
	    // has no match. Values are added raw, so the null marker is not mapped back to null here.
	    Vector result=new Vector();
        try
        {
        	String realpath=getPathOfPathKey(rkey);
        			
        	if( realpath != null )
            {
        		IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
        		if( orgelement == null )
                    return null;
                else
                    return orgelement.getValues(getKeyOfPathKey(rkey));
        	}
        	else
            {
        		Vector nodes = getChildrenByTagName( rkey );
                final int count = nodes.size();
        		
        		for( int i = 0; i < count; i++ )
                {
        		    final Node node = (Node)nodes.elementAt(i);
                final String val = getTextNodeLikeValue( node );
        			result.addElement(val);
        		}
        	}
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getValues key=" + rkey + '.' );
        }
        return result.elements();
    }


    /**
     * Applies the same decoding as getValue() to any node, but no matching children gives an empty
     * string instead of null.
     */
    private String getTextNodeLikeValue( Node node )
        throws WTException
    {
        try
        {
            final NodeList nodeList = getChildNodes( node, 
                new short[]{ 
                    Node.TEXT_NODE, // 3
                    Node.CDATA_SECTION_NODE, // 4
                    Node.PROCESSING_INSTRUCTION_NODE // 7
                } );
            final int count = nodeList.getLength();
            if( count == 0 )
                return "";
            String result = "";
            for( int i = 0, cc = nodeList.getLength(); i < cc; i++ )
            {
                final Node nd = nodeList.item(i);
                if( nd.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
                {
                    if( IxbDomElement.UTF8_INVALID_CHAR.equals( nd.getNodeName() ) )
                    {
                        String stDecode = nd.getNodeValue();
                        stDecode = WTURLEncoder.decode(stDecode);
                        result += stDecode;
                    }
                }
                else
                if( nd.getNodeType() == Node.CDATA_SECTION_NODE )
                {
                    if( IxbDomElement.UTF8_INVALID_CHAR.equals( nd.getNodeName() ) )
                    {
                        String stDecode = nd.getNodeValue();
                        stDecode = WTURLEncoder.decode(stDecode);
                        result += stDecode;
                    }
                    String stData = nd.getNodeValue();
                    if( stData != null && 
                        stData.startsWith( START_ENCODE_SYMBOL ) )
                    {
                        stData = stData.substring(START_ENCODE_SYMBOL.length(), 
                            stData.indexOf(END_ENCODE_SYMBOL));
                        final String stDecode = WTURLEncoder.decode(stData);
                        result += internalTrimIgnoreSpace( stDecode );
                    }
                    else
                        result += internalTrimIgnoreSpace( stData );
                }
                else
                    result += internalTrimIgnoreSpace( nd.getNodeValue() );
            }
            return result;
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getTextNodeLikeValue" );
        }
        return null;
    }
        
	/**
	 * @inheritDoc
	 */
	public IxbElement getElement(String rkey) throws WTException
	{
	    try
	    {
    	    // Resolves the path recursively: getElement("a/b/c") calls getElement("a/b"), which
    	    // calls getElement("a"). Each level takes the first direct child with that tag, so
    	    // when tags repeat, only the first branch is searched.
    	    final String realpath = getPathOfPathKey(rkey);
    			
    	    if(realpath!=null)
            {
        		final IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
        		if(orgelement==null)
        			return null;
        		else
        			return orgelement.getElement(getKeyOfPathKey(rkey));
    	    }
    	    else
            {
        	    final Element node = getChildByTagName(rkey);
        		if(node==null)
        			return null;
        		else
        			return new IxbDomElement(ixbDoc, node);
        	}
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getElement key=" + rkey + '.' );
        }
        return null;
	}

	/**
	 * @inheritDoc
	 */
	public Enumeration getElements(String rkey) throws WTException
	{
	    Vector result=new Vector();
	    try
	    {
            // Returns null when a path level is missing. Otherwise it wraps, in document order,
            // every direct child of the last resolved element that has the final tag.
            final String realpath = getPathOfPathKey(rkey);
            if( realpath != null )
            {
                final IxbDomElement orgelement = (IxbDomElement)this.getElement(realpath);
        		if(orgelement==null)
        			return null;
        		else
        			return orgelement.getElements(getKeyOfPathKey(rkey));
    	    }
    	    else
            {
    	        final Vector nodes = getChildrenByTagName(rkey);
    	        final int count = nodes.size();
    	        for( int i = 0; i < count; i++ )
                {
    	            final Element element = (Element)((Node)nodes.elementAt(i));
    	            result.addElement(new IxbDomElement( ixbDoc, element));
    	        }
    	    }
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getElements key=" + rkey + '.' );
        }
        return result.elements();
	}

	/**
	 * @inheritDoc
	 */
    public Iterator getKeys() throws WTException
    {
        // Returns the distinct tag names of the direct child elements. The HashSet drops
        // duplicates and keeps no order.
        HashSet result = new HashSet();
        try
        {
            final NodeList nodeList = domElem.getChildNodes();
            final int count = nodeList.getLength();
    		
            for( int i = 0; i < count; i++ )
            {
                final Node node = nodeList.item(i);
                if( node instanceof Element )
                {
                    final Element childElem = (Element)node;
                    String tagName = childElem.getTagName();
                    result.add( tagName );
                }
            }
        }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getKeys" );
        }
        return result.iterator();
    }

	private String getPathOfPathKey(String key)
	{
		// Example: "a/b/c" gives "a/b", while "c" gives null, which callers treat as a plain tag.
		// Because the split is at the last '/', "/c" gives the empty string.
		int lind = key.lastIndexOf(PATH_DELIMITER);
		if(lind == -1)
			return null;
		else
			return key.substring(0, lind);
	}

	private String getKeyOfPathKey(String key)
	{
		// Example: "a/b/c" gives "c" and "a/" gives the empty string. Callers use it only after
		// getPathOfPathKey has returned non-null.
		int lind = key.lastIndexOf(PATH_DELIMITER);
		if(lind == -1)
			return null;
		else
			return key.substring(lind+1, key.length());
	}

	private Vector getChildrenByTagName(String tagname)
	{
	    // Matches direct children only, by exact tag, unlike DOM getElementsByTagName, which
	    // searches all descendants.
	    Vector result = new Vector();
        final NodeList nodes = domElem.getChildNodes();
        final int count = nodes.getLength();
        for( int i = 0; i < count; i++ )
        {
            final Node node = nodes.item(i);
            if( node instanceof Element )
            {
                final Element domElement = (Element)node;
                if( tagname.equals( domElement.getTagName() ) )
                    result.addElement( domElement );
            }
        }

        return result;
    }
    
    private Element getChildByTagName( String tagname )
    {
        // Returns the first matching direct child in document order, or null.
        final NodeList nodes = domElem.getChildNodes();
        final int count = nodes.getLength();
        for( int i = 0; i < count; i++ )
        {
            final Node node = nodes.item(i);
            if( node instanceof Element )
            {
                Element element = (Element)node;
                if( tagname.equals( element.getTagName() ) )
                    return element;
            }
        }

        return null;
	}


	public IxbElement addValue(String key, int val) throws WTException
	{
		// The numeric and boolean overloads convert their value to text and share the string path.
		// For example, 2.0 is stored as "2.0" and true as "true".
		return addValue(key, Integer.toString(val));
	}

	public IxbElement addValue(String key, long val) throws WTException
	{
		return addValue(key, Long.toString(val));
	}

	public IxbElement addValue(String key, boolean val) throws WTException
	{
		return addValue(key, val?"true":"false");
	}

	public IxbElement addValue(String key, double val) throws WTException
	{
		return addValue(key, Double.toString(val));
	}

	public Integer getIntValue(String key) throws WTException
	{
		// A non-numeric value makes the Integer constructor throw NumberFormatException, which is
		// not caught here, unlike in the Long, Double and Boolean getters.
		Integer val = null;
		String strval = this.getValue(key);
		if(strval != null)
			val = new Integer(strval);
		return val;
	}

	public Long getLongValue(String key) throws WTException
	{
	    try
	    {
            // A parse failure goes to LogHelper.devExc. If that call returns, null comes back,
            // just as for a missing value.
            Long opVal=null;
    		String strval=this.getValue(key);
    		if(strval!=null)
    			opVal=Long.valueOf(strval);
    		return opVal;
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getLongValue: value=<" + key + ">" );
        }
        return null;
	}

	public Double getDoubleValue(String key) throws WTException
	{
	    try
	    {
            Double opVal=null;
            final String strval = this.getValue(key);
    		if(strval != null)
    			opVal = Double.valueOf(strval);
    		return opVal;
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getDoubleValue: value=<" + key + ">" );
        }
        return null;
	}

	public Boolean getBooleanValue(String key) throws WTException
	{
	    try
	    {
            // Boolean.valueOf never throws. Only "true", in any letter case, gives TRUE, and any
            // other present text gives FALSE.
            Boolean opVal=null;
            final String strval = this.getValue(key);
    		if(strval != null)
    			opVal = Boolean.valueOf(strval);
    		return opVal;
	    }
        catch( Exception cause )
        {
            LogHelper.devExc( cause, "getBooleanValue: value=<" + key + ">" );
        }
        return null;
	}

	public String store(String doctypesystemId) throws WTException
	{
	    try
	    {
            // Writes into memory through store(OutputStream, String), then decodes the bytes as
            // UTF-8, the encoding that method writes.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		store(baos,doctypesystemId);
    		baos.close();
    		String result=baos.toString("UTF-8");
    		return result;
	    }
        catch( Exception cause )
        {
	        LogHelper.devExc( cause, "store: UnsupportedEncodingException." );
        }
        return null;
	}
	
	
	public void store(OutputStream out, String systemid) throws WTException
	{
		// Wraps out in a UTF-8 writer. The writer is flushed at the end but never closed, so out
		// stays open for the caller.
		PrintWriter pw = null;
		try
		{
		    pw = new PrintWriter(
                new BufferedWriter(
                    new OutputStreamWriter(out,"UTF-8")));
		}
		catch( UnsupportedEncodingException cause )
		{
		    LogHelper.devError( "store: UnsupportedEncodingException." );
		}


	    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

	    // The DOCTYPE names this element's tag as the root type.
	    if(systemid != null)
		{
			String doctypeType = this.getTag();
		    pw.println("<!DOCTYPE "+doctypeType+" SYSTEM \"" + systemid + "\">");
		}


		// normalize merges adjacent text nodes and removes empty ones across the subtree, so each
		// text run is printed once. It changes this element's DOM in place.
		domElem.normalize();      // nomalizing DOM tree.     
		// Starting at level 0 makes this element print each of its children on its own indented
		// line.
		printDOMTree(domElem, pw, 0);
	    // PrintWriter hides IOException, so checkError, which also flushes, is the only way to see
	    // a write failure here.
	    if( pw.checkError() )
	    {
	        LogHelper.devError( "store: error while writing XML file into OutputSteam" );
	    }

		pw.flush();
	}

	public File store(File file, String doctypesystemId) throws WTException 
	{
	    FileOutputStream fos = null;
        try
        {
    		fos = new FileOutputStream(file);
    		store(fos,doctypesystemId);


            // The property is read once per wrapper and cached in validateOnExport, with false as
            // the default.
            if( validateOnExport == null )
            {
                boolean validateOut = IxbHndHelper.
                    getIxbProperty( "wt.ixb.export.validateOnExport", false );
                validateOnExport = new Boolean(validateOut);
            }

            // Validation runs only when it is enabled and a system id was given, because the
            // validating parser needs the DOCTYPE written by store.
            if( validateOnExport.booleanValue() && doctypesystemId != null )
            {
                initSaxParser();
                IxbDefaultHandler dh = new IxbDefaultHandler( true );
                dh.setIxbDomElement(this);
        		try
                {
                    saxParser.parse(file, dh);
        		}
                catch(SAXParseException e)
                {
                    // If the parse throws and the handler reports through isDomModified that the
                    // DOM changed, the file is written again from the current DOM, which also
                    // repeats validation. Otherwise the parse error is rethrown as a WTException.
                    if( dh.isDomModified() )
                        store(file, doctypesystemId);
                    else
                    {
                        e.printStackTrace();
                        throw new WTException(e);
                    }
        		}
                        
            }
        }
        catch (Exception e)
		{
        	// Exceptions other than WTException are wrapped in one. The finally block closes the
        	// stream in every case and only prints the stack trace if the close fails.
        	if(e instanceof WTException)
				throw (WTException)e;
			else
				throw new WTException(e);
		}
	    finally
        {
            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
		return file;
	}

	/**
	 * Per-wrapper caches filled on first use by store(File).
	 */
	private SAXParser saxParser = null;
    private Boolean validateOnExport = null;

    private void initSaxParser()
        throws WTException
	{
	    // Builds the parser once per wrapper, with validation and namespace awareness on, so the
	    // DOCTYPE written by store is checked. Any factory failure becomes a WTException.
	    if(saxParser == null)
	    {
			try{
			    JAXPFactories factories = new JAXPFactories();
			    SAXParserFactory factory = factories.getSAXParserFactory();

			    factory.setValidating(true);
			    factory.setNamespaceAware(true);

			    saxParser = factory.newSAXParser();
			}
			catch (Exception e) {
			    throw new WTException(e);
			}
	    }
	}
    
	/**
	 * Indentation strings at two spaces per level, for levels 0 to 5.
	 */
	private static String[] shifts = new String[] 
    {
		"", "  ", "    ", "      ", "        ", "          "
	};
	private String getShift(int level)
	{
		// Depths beyond 5 reuse the 10-space string. For example, level 2 gives 4 spaces and level
		// 8 gives 10.
		return (level<5?shifts[level]:shifts[5]);
	}

	private void printDOMTree(Node node, PrintWriter ps, int level)
	{
		// Recursive printer for one node and its subtree. level drives indentation and whether an
		// element is laid out inline. Attribute, document-fragment, doctype, entity and notation
		// nodes print nothing.
		final int type=node.getNodeType();
		switch(type)
		{
		case Node.ATTRIBUTE_NODE:
			break;
		case Node.CDATA_SECTION_NODE:
			// CDATA content is written as is. Content holding chars that XML cannot carry, or the
			// "]]>" end marker, is URL-encoded inside the wtEncode wrapper that the readers strip.
			ps.print("<![CDATA[");

            // strN is declared in this case and reused by the later cases, because a switch body
            // shares one scope.
            String strN = node.getNodeValue();
            if( strN != null )
            {
                if( hasInvalidXmlChar( strN ) || strN.indexOf( "]]>" ) >= 0 )
                    strN = START_ENCODE_SYMBOL + WTURLEncoder.encode( strN ) + END_ENCODE_SYMBOL;
                ps.print( strN );
            }
			ps.print("]]>");
			break;
		case Node.COMMENT_NODE:
            // Spaces are added inside the comment markers, so a comment read back gains a leading
            // and a trailing space.
            strN = node.getNodeValue();
			if( strN != null )
                ps.print("<!-- " + strN + " -->");
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			break;
		case Node.DOCUMENT_TYPE_NODE:
			break;
		case Node.DOCUMENT_NODE:
		    // A document node prints its own XML declaration, then its root element at level 1.
		    ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"); 
			printDOMTree(((Document)node).getDocumentElement(),ps,1);
			break;
		case Node.ELEMENT_NODE:
			final String name = node.getNodeName();
			final int childCount = node.getChildNodes().getLength();
			// An element below the top level with at most one child prints inline, e.g. <b>x</b>;
			// childless ones print as <c></c>, never self-closed. Otherwise each child goes on a
			// new line, indented one level deeper, and the end tag gets its own line. Example:
			// <a><b>x</b><c/></a> prints as "<a>", "  <b>x</b>", "  <c></c>", "</a>".
			boolean simple = level != 0 &&
                childCount <= 1; // childless elements supported
                
			ps.print("<");
			ps.print(name);
			
            //////////////////////////////////////////////////////////////////////////
            // attribute values are encoded before they are written
			final NamedNodeMap attrs = node.getAttributes();
			final int nc = attrs.getLength();
			for(int j=0; j<nc; j++)
			{
				final Node attr = attrs.item(j);
                final String strAttrName = attr.getNodeName();
                strN = encodeMarkupCharsAndInvalidChars( attr.getNodeValue() );
                // Attribute values are wrapped in double quotes; the escaping step above turns any
                // '"' into "&quot;".
                ps.print( " " + strAttrName + "=\"" + strN + '\"' );
			}
			//////////////////////////////////////////////////////////////////////////
			
			ps.print(">");
            final NodeList children = node.getChildNodes();
			if( children != null )
			{
				int clength = children.getLength();
				for(int i=0; i<clength; i++)
				{
					// Text children of a multi-line element also receive this line break and
					// indent, which become part of their text when the file is read back.
					if( !simple )
					{
						ps.println();
						ps.print( getShift(level+1) );
					}
					printDOMTree(children.item(i), ps, (level+1));
				}
			}
			if( !simple )
			{
				ps.println();
				ps.print(getShift(level));
			}
			ps.print("</");
			ps.print(node.getNodeName());
			ps.print('>');
			break;
		case Node.ENTITY_NODE:
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// An entity reference is printed by name, not expanded.
			ps.print("&");
			ps.print(node.getNodeName());
			ps.print(";");
			break;
		case Node.NOTATION_NODE:
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			// Printed as target, one space, then data. This is how UTF8_INVALID_CHAR instructions,
			// once parsed back into nodes, are written again on a later store.
			ps.print("<?");
			ps.print(node.getNodeName());
			String data = node.getNodeValue();
			ps.print(" ");    
			ps.print(data); 
			ps.print("?>");                                     
			break;
		case Node.TEXT_NODE:
			// Markup is escaped first and invalid characters second. In the reverse order, the '<'
			// of each inserted processing instruction would itself become &lt;.
			strN = encodeMarkupCharsAndInvalidChars(node.getNodeValue());
			if(strN != null)
			    ps.print(strN);
			break;
		}
	}

    private String encodeMarkupCharsAndInvalidChars( final String strNode )
    {
        // Scans for any character that has a table entry and runs the copying escape only then. A
        // string without markup keeps its original object for the invalid-character pass.
        if( strNode == null )
            return null;
        
        String strResult = strNode;
        // Detect markup chars and encode them if they are present
        int length = strNode.length();
        for (int i = 0; i < length; i++) 
        {
            final char charValue = strNode.charAt(i);
            if( charValue < 256 ) // covered by markupCharsTabl
            {
                if( markupCharsTabl[ charValue ] != null )
                {
                    strResult = realEncodeMarkupChars( strNode );
                    break;
                }
            }
        }
        strResult = realEncodeInvalidChars( strResult );
        return strResult;
    }



    private String realEncodeInvalidChars( final String strNode )
    {
        // Each invalid character becomes <?UTF8_INVALID_CHAR x?>, with x the URL-encoded
        // character, which getValue decodes back. Every other character is copied unchanged.
        if( strNode == null )
            return null;

        StringBuffer sb = null;
        //////////////////////////////////////////////////////////////
        // Searching for invalid XML chars
        int length = strNode.length();
        // The capacity is only a sizing guess, and the buffer grows as needed.
        sb = new StringBuffer( length * 3 );
        for (int i = 0; i < length; i++) 
        {
            final char charValue = strNode.charAt(i);
            // Flags C0 controls other than tab (0x09), LF (0x0A) and CR (0x0D), and any UTF-16
            // surrogate half that is not part of a valid pair. Valid pairs are written as is.
            if( Character.isHighSurrogate( charValue ) && i + 1 < length &&
                Character.isLowSurrogate( strNode.charAt( i + 1 ) ) )
            {
                sb.append( charValue ).append( strNode.charAt( ++i ) );
                continue;
            }
            boolean bInvalid = 
            charValue <= 8 || charValue == 0x0B || charValue == 0x0C 
            || ( charValue >= 0x0E && charValue <= 0x1F ) // 14-31
            || ( charValue >= 0xD800 && charValue <= 0xDFFF );
            if( bInvalid )
            {
            	// Need special encode
                sb.append( "<?" + 
                    IxbDomElement.UTF8_INVALID_CHAR + ' ' + 
                    WTURLEncoder.encode("" + charValue) + "?>" );
            }
            else
                sb.append(charValue);
        }

        return new String(sb);
    }
    
    private static boolean hasInvalidXmlChar( final String str )
    {
        // Tests only for C0 control characters other than tab, LF and CR. printDOMTree uses it on
        // CDATA, where one hit makes it encode the whole content.
        for( int i = 0; i < str.length(); i++ )
        {
            final char c = str.charAt(i);
            if( c <= 8 || c == 0x0B || c == 0x0C || ( c >= 0x0E && c <= 0x1F ) )
                return true;
        }
        return false;
    }

    private String realEncodeMarkupChars( final String strNode )
    {
        // Replaces each of & ' > < and " with its entity; characters from 256 up lie outside the
        // table and are copied. Example: a<b&c becomes a&lt;b&amp;c.
        StringBuffer sb = null;
        //////////////////////////////////////////////////////////////
        // Replace markup chars by their entities
        int length = strNode.length();
        // A sizing guess only; the longest entity, "&quot;", is 6 chars.
        sb = new StringBuffer( length * 10 );
        for (int i = 0; i < length; i++) 
        {
            final char charValue = strNode.charAt(i);
            if( charValue < 256 ) // covered by markupCharsTabl
            {
                String strDecode = markupCharsTabl[ charValue ];
                if( strDecode != null )
                    sb.append( strDecode );
                else
                    sb.append(charValue);
            }
            else
                sb.append(charValue);
        }

        return new String(sb);
    }

    /**
     * Lookup table indexed by character code 0 to 255, where a non-null entry is the entity text
     * for that character. It is filled once by the static initializer.
     */
    static private String markupCharsTabl[] = null;
    
    static 
    {
        initMarkupCharsTabl();
    }
    
    private static void initMarkupCharsTabl()
    {
        markupCharsTabl = new String[ 256 ];
        for( int i = 0; i < markupCharsTabl.length; i++ )
        {
            markupCharsTabl[i] = null;
        }
        markupCharsTabl[ 38 ] = "&amp;";// &
        markupCharsTabl[ 39 ] = "&apos;";// '
        markupCharsTabl[ 62 ] = "&gt;";// >
        markupCharsTabl[ 60 ] = "&lt;";// <
        markupCharsTabl[ 34 ] = "&quot;";// "
    }



    private static NodeList getChildNodes( 
        final Node baseNode, final short type )
    {
        // Single-type form of the filter below.
        return getChildNodes( baseNode, new short[]{ type } );
    }
    
    private static NodeList getChildNodes( final Node baseNode, 
						  final short[] typeArr )
	{
		// Returns a snapshot rather than a live list, so later changes to baseNode's children do
		// not show in it. Only direct children whose type is listed in typeArr are kept, in
		// document order.
		final NodeList realList = baseNode.getChildNodes();
		final int count = realList.getLength();
        final ArrayList arr = new ArrayList(1);
        for( int i = 0; i < count; i++ )
        {
            final Node nd = realList.item(i);
            if( isOfType( nd, typeArr ) )
                arr.add( nd );
        }
        NodeList nodeList = new NodeList()
        {
            public int getLength()
            {
                return arr.size();
            }
            public Node item( int index )
            {
                // An index outside 0 to getLength()-1 makes ArrayList.get throw rather than return
                // null.
                return (Node)arr.get( index );
            }
        };
        return nodeList;
	}

    /**
     * Check type for all elements in typeArr
     * @param value - value to check
     * @param typeArr - appropriate types
     * @return true if the node type of value is one of typeArr
     */
    private static boolean isOfType( Node value, final short[] typeArr )
    {
        final short valType = value.getNodeType();
        for( int i = 0, count = typeArr.length; i < count; i++ )
            if( valType == typeArr[i] )
                return true;
            
        return false;
    }
    
    private static String getTypeName( short valType )
    {
        // Gives a short label for a DOM node type, and an unknown code comes back as its decimal
        // number.
        switch( valType )
        {
            case Node.ATTRIBUTE_NODE:
                return "ATTRIBUTE";
            case Node.CDATA_SECTION_NODE:
                return "CDATA_SECTION";
            case Node.COMMENT_NODE:
                return "COMMENT";
            case Node.DOCUMENT_FRAGMENT_NODE:
                return "DOCUMENT_FRAGMENT";
            case Node.DOCUMENT_TYPE_NODE:
                return "DOCUMENT_TYPE";
            case Node.DOCUMENT_NODE:
                return "DOCUMENT";
            case Node.ELEMENT_NODE:
                return "ELEMENT";
            case Node.ENTITY_NODE:
                return "ENTITY";
            case Node.ENTITY_REFERENCE_NODE:
                return "ENTITY_REFERENCE";
            case Node.NOTATION_NODE:
                return "NOTATION";
            case Node.PROCESSING_INSTRUCTION_NODE:
                return "PI";
            case Node.TEXT_NODE:
                return "TEXT";
        }
        return "" + valType;
    }


    private String internalTrimIgnoreSpace( final String str )
    {
        // Strips leading and trailing characters below 0x20, so tabs, line breaks and other
        // control characters go while plain spaces stay. Example: "\n  abc\t" gives "  abc". When
        // nothing is stripped, str itself is returned, and a null str throws NullPointerException.
        int len = str.length();
        int st = 0;
        char[] val = str.toCharArray();
        
        while ((st < len) && ( (int)val[st] < 0x20 ) )
            st++;

        while ((st < len) && ( (int)val[len - 1] < 0x20 ) )
            len--;

        return ((st > 0) || (len < str.length())) 
            ? str.substring(st, len) 
            : str;
    }
}
