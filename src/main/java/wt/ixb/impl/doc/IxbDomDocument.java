package wt.ixb.impl.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.httpgw.WTURLEncoder;
import wt.util.WTException;

public class IxbDomDocument extends IxbDomElement implements IxbDocument
{
    private static final String LOAD_EXTERNAL_DTD =
        "http://apache.org/xml/features/nonvalidating/load-external-dtd";
    private static final String EXTERNAL_GENERAL_ENTITIES =
        "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES =
        "http://xml.org/sax/features/external-parameter-entities";

    private Document dom;

    public IxbDomDocument()
    {
        super( null, null );
        ixbDoc = this;
    }

    public void initialize() throws WTException
    {
        dom = newDocumentBuilder( false, false ).newDocument();
        domElem = null;
    }

    public void initialize( Element element )
    {
        dom = element.getOwnerDocument();
        domElem = element;
    }

    public void initialize( InputStream stream, boolean validate ) throws WTException
    {
        initialize( stream, validate, false );
    }

    public void initialize( InputStream stream, boolean validate, boolean recoverFromDTDErrors ) throws WTException
    {
        this.validate = validate;
        try
        {
            dom = newDocumentBuilder( validate, recoverFromDTDErrors ).parse( stream );
        }
        catch( Exception e )
        {
            throw new WTException( e );
        }
        domElem = dom.getDocumentElement();
    }

    private static DocumentBuilder newDocumentBuilder( boolean validate, boolean recoverFromDTDErrors ) throws WTException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating( validate );
            factory.setFeature( EXTERNAL_GENERAL_ENTITIES, false );
            if( !validate )
            {
                factory.setFeature( LOAD_EXTERNAL_DTD, false );
                factory.setFeature( EXTERNAL_PARAMETER_ENTITIES, false );
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler( new IxbDefaultHandler( validate && !recoverFromDTDErrors ) );
            return builder;
        }
        catch( Exception e )
        {
            throw new WTException( e );
        }
    }

    public static InputStream escapeInvalidXmlChars( InputStream stream ) throws WTException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for( int read; ( read = stream.read( buffer ) ) != -1; )
                bytes.write( buffer, 0, read );
            String text = new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
            StringBuilder escaped = new StringBuilder( text.length() );
            for( int i = 0; i < text.length(); i++ )
            {
                char c = text.charAt(i);
                if( IxbDefaultHandler.isInvalidXmlChar( c ) )
                    escaped.append( "<?" ).append( UTF8_INVALID_CHAR ).append( ' ' )
                        .append( WTURLEncoder.encode( String.valueOf( c ) ) ).append( "?>" );
                else
                    escaped.append( c );
            }
            return new ByteArrayInputStream( escaped.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            throw new WTException( e );
        }
    }

    public Document getDom() throws WTException
    {
        return dom;
    }

    public IxbElement getRootElement() throws WTException
    {
        return domElem == null ? null : new IxbDomElement( this, domElem );
    }

    public IxbElement createRootElement( String name ) throws WTException
    {
        IxbElement root = createElement( name );
        addRootElement( root );
        return root;
    }

    public void addRootElement( IxbElement element ) throws WTException
    {
        Node node = ( (IxbDomElement)element ).getDomElement();
        if( node.getOwnerDocument() != dom )
            node = dom.importNode( node, true );
        Element current = dom.getDocumentElement();
        if( current != null )
            dom.replaceChild( node, current );
        else
            dom.appendChild( node );
        domElem = (Element)node;
        if( element instanceof IxbDomElement && node == ( (IxbDomElement)element ).getDomElement() )
            ( (IxbDomElement)element ).ixbDoc = this;
    }

    public IxbElement createElement( String name ) throws WTException
    {
        return new IxbDomElement( this, dom.createElement( name ) );
    }

    public IxbElement createElement( String name, String value ) throws WTException
    {
        Element element = dom.createElement( name );
        if( value != null )
            element.appendChild( dom.createTextNode( value ) );
        return new IxbDomElement( this, element );
    }

    public IxbElement createCDataSectionElement( String name, String value ) throws WTException
    {
        Element element = dom.createElement( name );
        if( value != null )
            element.appendChild( dom.createCDATASection( value ) );
        return new IxbDomElement( this, element );
    }
}
