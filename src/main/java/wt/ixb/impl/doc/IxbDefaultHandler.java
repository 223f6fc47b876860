package wt.ixb.impl.doc;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import wt.httpgw.WTURLEncoder;

public class IxbDefaultHandler extends DefaultHandler
{
    private final boolean failOnError;
    private IxbDomElement ixbDomElement;
    private boolean domModified;

    public IxbDefaultHandler( boolean failOnError )
    {
        this.failOnError = failOnError;
    }

    public void setIxbDomElement( IxbDomElement ixbDomElement )
    {
        this.ixbDomElement = ixbDomElement;
    }

    public boolean isDomModified()
    {
        return domModified;
    }

    public void error( SAXParseException e ) throws SAXException
    {
        if( ixbDomElement != null && ixbDomElement.getDomElement() != null )
            domModified = encodeInvalidChars( ixbDomElement.getDomElement() ) || domModified;
        if( failOnError )
            throw e;
    }

    public void fatalError( SAXParseException e ) throws SAXException
    {
        error( e );
        throw e;
    }

    static boolean isInvalidXmlChar( char c )
    {
        return c < 0x20 && c != 0x9 && c != 0xA && c != 0xD || c == 0xFFFE || c == 0xFFFF;
    }

    private static boolean encodeInvalidChars( Node node )
    {
        boolean modified = false;
        if( node.getNodeType() == Node.TEXT_NODE )
        {
            String text = node.getNodeValue();
            int start = 0;
            Document doc = node.getOwnerDocument();
            Node parent = node.getParentNode();
            for( int i = 0; i < text.length(); i++ )
            {
                if( isInvalidXmlChar( text.charAt(i) ) )
                {
                    parent.insertBefore( doc.createTextNode( text.substring( start, i ) ), node );
                    parent.insertBefore( doc.createProcessingInstruction( IxbDomElement.UTF8_INVALID_CHAR,
                        WTURLEncoder.encode( String.valueOf( text.charAt(i) ) ) ), node );
                    start = i + 1;
                    modified = true;
                }
            }
            if( modified )
                node.setNodeValue( text.substring( start ) );
            return modified;
        }
        NodeList children = node.getChildNodes();
        for( int i = children.getLength() - 1; i >= 0; i-- )
            modified = encodeInvalidChars( children.item(i) ) || modified;
        return modified;
    }
}
