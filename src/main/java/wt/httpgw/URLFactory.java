/*
 * Builds HREFs and URLs for resources under a server codebase, rewriting names through a mapping
 * table read from urlmap.properties and shared per codebase in a static table. A constructor
 * resolves the codebase and caches its parsed URLData per thread. When the wt.httpgw.mapCodebase
 * property is set, it also parses an alternate codebase, and transform and reverseTransform swap
 * that codebase's package path with the server's. Callers may then set a request URI through
 * setRequestURI, setRequestURL or setRequestURIFromURL, after which getHREF and getURL return
 * fully qualified links, links relative to that request, or mapped links. Query strings are built
 * from maps with the per-thread encoder and parsed back with parseQueryString. Each instance keeps
 * mutable request state and a fully-qualified flag, which the overloads save and restore around
 * each call.
 */
package wt.httpgw;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public final class URLFactory {

  /**
   * Keyed by the codebase's external form; each value is the list of URLData mappings in the
   * TreeMap's sorted order. An empty list records that a codebase has no mappings, so
   * urlmap.properties is read at most once per codebase while this class is loaded.
   */
  private static Hashtable cvMappings = new Hashtable();;

  /**
   * Set back to "UTF8" by setEncoding on null or empty input; getHREF with a map appends u8=1 only
   * while it equals "UTF8".
   */
  private String ivEncoding = "UTF8";

  /**
   * Holds one EncodingConverter per thread, reused by every instance created on that thread.
   */
  private static ThreadLocal local_encoder = new ThreadLocal();
  /**
   * Caches the server codebase URLData for the no-argument constructor, once per thread.
   */
  private static ThreadLocal local_server = new ThreadLocal();
  /**
   * Per-thread HashMap from codebase external form to URLData, used by the URL constructor for
   * both primary and alternate codebases.
   */
  private static ThreadLocal local_servers = new ThreadLocal();
  /**
   * Caches the alternate codebase URLData for the no-argument constructor; it is built once per
   * thread and never re-read afterwards.
   */
  private static ThreadLocal alt_local_server = new ThreadLocal();

  /**
   * Same list object as the cvMappings entry; findMapping binary-searches it, so it must stay
   * sorted by name.
   */
  private ArrayList ivList = null;
  private URL ivBaseURL = null;
  private URL ivAltBaseURL = null;
  private URLData ivRefData = null;
  private URLData ivAltRefData = null;
  private URLData ivRequestURI = null;
  /**
   * True while no request URI is set; the getURL overloads force it to true for one call and
   * restore it in finally.
   */
  private boolean ivbFullyQualified = true;
  /**
   * After construction, true only when ivList holds at least one mapping, which is what makes
   * findMapping calls safe.
   */
  private boolean ivbMapped = false;
  /**
   * Set when the alternate codebase property is present; request paths are then rewritten from the
   * alternate package path to the server's, and the server's protocol, host and port replace those
   * of the request.
   */
  private boolean isMapCodebase = false;
  /**
   * Set when the alternate codebase starts with "://"; the freshly built alternate URLData then
   * gets an empty protocol.
   */
  private boolean noAltProtocol = false;  

  private EncodingConverter ivEncoder = null;

  public static final String MAPPING_FILENAME = "urlmap.properties";
  /**
   * Its value may be a full URL or start with "://", in which case the server codebase protocol is
   * put in front.
   */
  public static final String ALT_SERVER_CODEBASE_PROPERTY = "wt.httpgw.mapCodebase";

  /**
   * Initial StringBuilder capacity only; builders grow past it as needed.
   */
  private static final int BUFFER_SIZE = 256;

  /**
   * Loads the URL mappings for the server codebase, if there are any.
   * Mapping entries may be fully qualified (protocol://host:port/file)
   * or relative (/file).
   */
  public URLFactory() throws WTException {
	  // The converter is shared per thread, so it must be fetched before anything else uses
	  // ivEncoder.
	  ivEncoder = (EncodingConverter) local_encoder.get();
	    if ( ivEncoder == null )
	    {
	      ivEncoder = new EncodingConverter();
	      local_encoder.set( ivEncoder );
	    }
    try {
      ivBaseURL = WTProperties.getServerCodebase();
      
      WTProperties props = WTProperties.getServerProperties();      
      
      // Built only on the first construction on this thread; later instances on the thread share
      // the same URLData object.
      ivRefData = (URLData) local_server.get();
      if ( ivRefData == null )
      {
        ivRefData = buildServerURLData( ivBaseURL );
        local_server.set( ivRefData );
      }
      
      // check for alternate base url mapping
      
      String altCodebase = props.getProperty(ALT_SERVER_CODEBASE_PROPERTY, null);  
      
      if (altCodebase != null) {
      
        if (!altCodebase.endsWith("/"))  // must end with forward slash
          altCodebase = altCodebase + '/';

        if (altCodebase.startsWith("://")) { // missing protocol?
          noAltProtocol = true;
          ivAltBaseURL = new URL( ivRefData.getProtocol() + altCodebase); // get protocol from default base url
        }
        else
          ivAltBaseURL = new URL(altCodebase); // has protocol
                
        // The per-thread cache is checked only after ivAltBaseURL is set, so a cached entry is
        // reused even when this property now names another codebase.
        ivAltRefData = (URLData) alt_local_server.get();
        if ( ivAltRefData == null )
        {
          ivAltRefData = buildServerURLData( ivAltBaseURL );
          if (noAltProtocol)
            ivAltRefData.setProtocol(""); // empty protocol
          
          alt_local_server.set( ivAltRefData );
        }
        isMapCodebase = true;   
      }            
      
      // The first instance for a codebase reads the mapping file; later instances, on any thread,
      // take the cached list instead.
      String mapBase = ivBaseURL.toExternalForm();
      if ( !cvMappings.containsKey( mapBase ) )
      {
        // TreeMap keeps one entry per name, so when a name repeats in the file its last line wins;
        // findMapping's String.compareTo search depends on the order this comparator gives.
        TreeMap ivUrlMap = new TreeMap( new URLData() );

        try
        {
          // A null base URL makes getURLMappings read the file as a server resource.
          ivUrlMap = getURLMappings( ivUrlMap, null, MAPPING_FILENAME );
        } catch ( IOException ioe )
        {
          // keep whatever mappings were read before the failure
        }

        // Decides ivbMapped from the map's size, overriding the flag getURLMappings sets whenever
        // a file was found.
        if ( ivUrlMap.size() > 0 )
        {
          ivbMapped = true;
          ivList = new ArrayList();
          ivList.addAll( ivUrlMap.values() );
          cvMappings.put( mapBase, ivList );
        } else {
          cvMappings.put( mapBase, new ArrayList() );
          ivbMapped = false;
        }
      } else {
        ivbMapped = true;
        // The cached list may have been built by another instance or thread; an empty one means
        // the file had no mappings.
        ivList = (ArrayList) cvMappings.get( mapBase );
        if ( ivList.size() <= 0 )
        {
          ivbMapped = false;
        }
      }

    } catch ( IOException ioe )
    {
      // Also wraps MalformedURLException, an IOException, thrown by a bad alternate codebase
      // value.
      throw new WTException( ioe );
    }
  }

  /**
   * Loads the URL mappings for the codebase of the given URL, if there are any.
   * Mapping entries may be fully qualified (protocol://host:port/file)
   * or relative (/file).
   */
  public URLFactory( URL baseURL ) throws WTException {
	  ivEncoder = (EncodingConverter) local_encoder.get();
	    if ( ivEncoder == null )
	    {
	      ivEncoder = new EncodingConverter();
	      local_encoder.set( ivEncoder );
	    }
    try {
      // Unlike the no-argument constructor, the properties and codebase are looked up for the
      // given URL.
      WTProperties props = WTProperties.getServerProperties( baseURL );
      ivBaseURL = WTProperties.getServerCodebase( (Applet) null, props );
      
      // This thread's map can hold URLData for several codebases, and alternate codebases are
      // stored in it under their own external forms.
      HashMap temp = (HashMap) local_servers.get();
      String mapBase = ivBaseURL.toExternalForm();
      if ( temp != null && temp.containsKey( mapBase ))
      {
        ivRefData = (URLData) temp.get( mapBase );
      } else {
        ivRefData = buildServerURLData( ivBaseURL );
        if ( temp == null )
        {
          temp = new HashMap();
        }
        temp.put( mapBase, ivRefData );
        local_servers.set( temp );
      }
      
      // check for alternate base URL mapping
      
      String altCodebase = props.getProperty(ALT_SERVER_CODEBASE_PROPERTY, null);
      
      if (altCodebase != null) {
        
        if (!altCodebase.endsWith("/"))  // must end with forward slash
          altCodebase = altCodebase + '/';
        
        if (altCodebase.startsWith("://")) { // missing protocol?
          noAltProtocol = true;
          ivAltBaseURL = new URL(ivRefData.getProtocol() + altCodebase); // get protocol from default base url
        }
        else
          ivAltBaseURL = new URL(altCodebase); // has protocol
        
        // The alternate entry shares the per-thread map, keyed by its own external form, so a
        // codebase used both as primary and as alternate shares one URLData.
        String altMapBase = ivAltBaseURL.toExternalForm();
        if ( temp != null && temp.containsKey( altMapBase ))
        {
          ivAltRefData = (URLData) temp.get( altMapBase );
        } else {
          ivAltRefData = buildServerURLData( ivAltBaseURL );
          if (noAltProtocol)
            ivAltRefData.setProtocol(""); // empty protocol
          if ( temp == null )
          {
            temp = new HashMap();
          }
          temp.put( altMapBase, ivAltRefData );
          local_servers.set( temp );
        }
        isMapCodebase = true;
      }
      
      if ( !cvMappings.containsKey( mapBase ) )
      {
        TreeMap ivUrlMap = new TreeMap( new URLData() );

        try
        {
          // Reads urlmap.properties relative to baseURL, not the resolved codebase.
          ivUrlMap = getURLMappings( ivUrlMap, baseURL, MAPPING_FILENAME );
        } catch ( IOException ioe )
        {
          // keep whatever mappings were read before the failure
        }

        if ( ivUrlMap.size() > 0 )
        {
          ivList = new ArrayList();
          ivList.addAll( ivUrlMap.values() );
          cvMappings.put( mapBase, ivList );
          ivbMapped = true;
        } else {
          cvMappings.put( mapBase, new ArrayList() );
          ivbMapped = false;
        }
      } else {
        ivbMapped = true;
        ivList = (ArrayList) cvMappings.get( mapBase );
        if ( ivList.size() <= 0 )
        {
          ivbMapped = false;
        }
      }
    } catch ( IOException ioe )
    {
      throw new WTException( ioe );
    }
  }

  private final URLData buildServerURLData( URL baseURL )
  {
    URLData initData = new URLData();
    initData.setName( baseURL.toExternalForm() );
    initData.setProtocol( baseURL.getProtocol() );
    initData.setHostname( baseURL.getHost() );
    initData.setPort( baseURL.getPort() );
    initData.setPackagePath( baseURL.getFile() );
    initData.setResource( "" );
    initData.setQueryString( "" );
    initData.setDirectory( true );
    return initData;
  }

  /**
   * Parses a mapping value in this order: query string, protocol, "//host", ":port", path. Any
   * part that is left out is taken from relative. Names come from the left-hand side of the
   * mapping line.
   */
  private final URLData buildURLData( String urlName, String resourceString, URLData relative )
  {
    URLData mapping = new URLData();
    mapping.setName( urlName );
    String mapString = resourceString;

    if ( mapString.indexOf( "?" ) >= 0 )
    {
      mapping.setQueryString( mapString.substring( mapString.indexOf( "?" )));
      mapString = mapString.substring( 0, mapString.indexOf( "?" ));
    } else {
      mapping.setQueryString( "" );
    }

    // A leading colon means the value was written as "://host...", so the protocol comes from
    // relative and only the colon is removed.
    if ( mapString.indexOf( ':' ) == 0 )
    {
      mapping.setProtocol( relative.getProtocol() );
      mapString = mapString.substring( 1 );
    } else if ( mapString.indexOf( ':' ) < 0 )
    {
      // No colon at all, as in "/a/b.html" or "docs/x.html", so the protocol comes from relative.
      mapping.setProtocol( relative.getProtocol() );
    } else {
      mapping.setProtocol( mapString.substring( 0, mapString.indexOf( ':' )));
      mapString = mapString.substring( mapString.indexOf( ':' ) + 1 );
    }

    if ( mapString.startsWith( "//" ))
    {
      mapString = mapString.substring( 2 );
      // "//:81/x" has no host name, so the host comes from relative and ":81/x" is left for the
      // port step.
      if ( mapString.indexOf( ':' ) == 0 )
      {
        mapping.setHostname( relative.getHostname() );
      } else {
        int portColon = mapString.indexOf( ':' );
        int nextSlash = mapString.indexOf( '/' );

        // The host ends at the first ':' that comes before any '/', otherwise at the first '/',
        // otherwise at the end. Example: "h:81/a" gives host "h" and leaves ":81/a".
        if ( portColon < 0 || ( nextSlash >= 0 && portColon > nextSlash ))
        {
          portColon = mapString.indexOf( "/" );
        }

        if ( portColon < 0 )
        {
          portColon = mapString.length();
        }

        mapping.setHostname( mapString.substring( 0, portColon ));
        if ( portColon == mapString.length() )
        {
          mapString = "";
        } else {
          mapString = mapString.substring( portColon );
        }
      }
    } else {
      mapping.setHostname( relative.getHostname() );
    }

    // The port is the digits up to the next '/' or the end; Integer.parseInt throws
    // NumberFormatException on anything else.
    if ( mapString.startsWith( ":" ))
    {
      int nextSlash = mapString.indexOf( "/" );

      if ( nextSlash < 0 )
      {
        nextSlash = mapString.length();
      }
      mapping.setPort( Integer.parseInt( mapString.substring( 1, nextSlash )));
      if ( nextSlash >= mapString.length() )
      {
        mapString = "";
      } else {
        mapString = mapString.substring( nextSlash );
      }
    }

    if ( mapString.length() > 0 )
    {
      // A path without a leading slash is resolved under relative's package path.
      if ( !mapString.startsWith( "/" ))
      {
        mapString = relative.getPackagePathAsString() + mapString;
      }
      
      // A true result is taken to mean the path names a file, so the mapping is marked as a
      // non-directory.
      if ( mapping.setPackagePathAndResource( mapString, true ))
      {
        mapping.setDirectory( false );
      } else {
        mapping.setDirectory( true );
      }
    } else {
      StringTokenizer stringLine = new StringTokenizer( urlName, "/" );
      String[] temp = relative.getPackagePath();
      int tempLength = relative.getPackagePathSize();

      // A trailing slash keeps every token as a directory. Otherwise the last token becomes the
      // resource. Example: name "docs/a.html" with relative path [W] gives path [W, docs] and
      // resource "a.html".
      if ( urlName.endsWith( "/" ))
      {
        int offset = stringLine.countTokens();
        mapping.setDirectory( true );
        String[] packageString = new String[offset + tempLength];
        if ( temp != null )
        {
          System.arraycopy( temp, 0, packageString, 0, tempLength );
        }
        for ( int ii = 0; ii < offset; ii++ )
        {
          packageString[ii + tempLength] = stringLine.nextToken();
        }
        mapping.setPackagePath( packageString );
        mapping.setResource( "" );
      } else {
        int tempOffset = stringLine.countTokens() - 1;
        mapping.setDirectory( false );
        String[] packageString = new String[tempOffset + tempLength];
        if ( temp != null )
        {
          System.arraycopy( temp, 0, packageString, 0, tempLength );
        }
        for ( int ii = 0; ii < tempOffset; ii++ )
        {
          packageString[ii + tempLength] = stringLine.nextToken();
        }
        mapping.setPackagePath( packageString );
        mapping.setResource( stringLine.nextToken() );
      }
    }

    return mapping;
  }

  /**
   * Reads "name=value" lines, skips lines starting with '#', and builds each URLData relative to
   * ivRefData, the server codebase, never the alternate one. The stream is closed in finally; an
   * IOException partway through leaves earlier entries in the caller's map.
   */
  private TreeMap getURLMappings( TreeMap ivUrlMap, URL baseURL, String mapFile ) throws IOException
  {
    InputStream is = null;

    try
    {
      WTContext ctx = WTContext.getContext();

      if ( baseURL == null )
      {
        is = ctx.getServerResourceAsStream( mapFile );
      } else {
        is = ctx.getResourceAsStream( baseURL, mapFile );
      }

      if ( is != null )
      {
        try ( InputStreamReader isr = new InputStreamReader( is );
                BufferedReader br = new BufferedReader( isr )) {
          String ss = null;

          while ( ( ss = br.readLine() ) != null )
          {
            if ( !ss.startsWith( "#" ) && ss.length() >= 0 )
            {
              // With '=' returned as a token, a value holding more '=' signs is joined back
              // together. Example: "a=b?x=1" gives name "a" and value "b?x=1". An empty line
              // yields no tokens and is skipped.
              StringTokenizer stringLine = new StringTokenizer( ss, "=", true );

              if ( !stringLine.hasMoreTokens() )
              {
                continue;
              }

              String urlName = stringLine.nextToken();

              stringLine.nextToken(); // this ends up being the '=' token

              StringBuilder resourceString = new StringBuilder( BUFFER_SIZE );
              
              while ( stringLine.hasMoreTokens() )
              {
                resourceString.append(stringLine.nextToken());
              }
              
              // The name is kept exactly as written, spaces included, so lookups in findMapping
              // must match it character for character.
              URLData mapping = buildURLData( urlName, resourceString.toString(), ivRefData );
              ivUrlMap.put( mapping.getName(), mapping );
            }
          }
          ivbMapped = true;
        }
      }
    } finally
    {
      if ( is != null )
      {
        is.close();
      }
    }

    return ivUrlMap;
  }

  /**
   * Sets the request URI from the requested URL. A null URL clears the
   * request URI and makes HREFs fully qualified.
   */
  public void setRequestURIFromURL( URL url )
  {
    if ( url == null )
    {
      ivbFullyQualified = true;
      ivRequestURI = null;
    } else {
      ivbFullyQualified = false;
      ivRequestURI = new URLData();
      
      if(isMapCodebase) { // set host and port
        ivRequestURI.setHostname(ivRefData.getHostname()); // host
        ivRequestURI.setPort(ivRefData.getPort()); // port
      }
      else {
        ivRequestURI.setHostname( url.getHost() ); // host
        ivRequestURI.setPort( url.getPort() ); // port
      }
      
      if(isMapCodebase) // compose protocol
        ivRequestURI.setProtocol(ivRefData.getProtocol());
      else
        ivRequestURI.setProtocol( url.getProtocol() );
      
      String requestString = url.getFile();
      if(isMapCodebase)
        requestString = transform(requestString);
      // URL.getFile includes any query, so it reaches the package path and resource parsing.
      ivRequestURI.setPackagePathAndResource( requestString, true ); // package path and resource

      ivRequestURI.setQueryString( "" ); // query string

      // Directory or file is decided only by a trailing slash on the requested string.
      if ( requestString.endsWith( "/" ))
      {
        ivRequestURI.setDirectory( true );
      } else {
        ivRequestURI.setDirectory( false );
      }
    }
  }

  /**
   * setRequestURI parses the path first; this method then replaces the protocol and host when they
   * are non-empty. Example: host "h:8080" gives host "h" and port 8080, while a bare "h" gives
   * port -1. With a mapped codebase, the server's values are used instead.
   */
  public void setRequestURL( String protocol, String host, String requestURIS )
  {
    setRequestURI( requestURIS ); 
    if ( ivRequestURI != null )
    {
      if ( protocol != null && !"".equals( protocol ))
      {
        if(isMapCodebase)
          ivRequestURI.setProtocol(ivRefData.getProtocol());
        else
          ivRequestURI.setProtocol( protocol );
      }


      if ( host != null && !host.equals( "" ))
      {
        
        if(isMapCodebase) {
          ivRequestURI.setHostname(ivRefData.getHostname()); 
          ivRequestURI.setPort(ivRefData.getPort());
        }
        // host
        else if ( host.indexOf( ':' ) >= 0 )
        {
          ivRequestURI.setHostname( host.substring( 0, host.indexOf( ':' )));
          try
          {
            int port = Integer.parseInt( host.substring( host.indexOf( ':' ) + 1 ));

            ivRequestURI.setPort( port );
          } catch ( NumberFormatException nfe )
          {
            // On a non-numeric port, the host is already set and the port keeps the value
            // setRequestURI gave.
            nfe.printStackTrace();
          }
        } else {
          ivRequestURI.setHostname( host );
          ivRequestURI.setPort( -1 );
        }
      }
    }
  }

  /**
   * Returns the codebase external form. The request URI then points at a fresh copy of the
   * codebase data, so later changes to the request URI leave the per-thread cached URLData
   * untouched. The fully-qualified flag is not changed.
   */
  public String setRequestURItoBase()
  {
    ivRequestURI = null;
    String initBase = getBaseHREF();
    ivRequestURI = buildServerURLData( ivBaseURL );

    return initBase;
  }

  public void setRequestURI( String requestURIS ) throws NullPointerException
  {
    if ( requestURIS == null )
    {
      ivbFullyQualified = true;
      this.ivRequestURI = null;
    } else {
      ivbFullyQualified = false;
      if ( requestURIS.startsWith( "/" ))
      {
        // The rewrite happens before parsing, so the stored path is always under the server
        // package path.
        if(isMapCodebase) {
          requestURIS = transform(requestURIS);
        }
        // An existing request URI keeps its protocol, host and port; only a missing one is seeded
        // from the server codebase.
        if ( ivRequestURI == null )
        {
          ivRequestURI = new URLData();

          ivRequestURI.setHostname( ivRefData.getHostname()); // host
          ivRequestURI.setPort( ivRefData.getPort());
          ivRequestURI.setProtocol( ivRefData.getProtocol());
        }
        boolean bFile = ivRequestURI.setPackagePathAndResource( requestURIS, true );
        ivRequestURI.setQueryString( "" );
        if ( bFile )
        {
          ivRequestURI.setDirectory( false );
        } else {
          ivRequestURI.setDirectory( true );
        }
        ivRequestURI.setName( ivRequestURI.getFullyQualifiedName() );
      } else if ( requestURIS.startsWith( "../" ) || ( requestURIS.indexOf( '?' ) >= 0 && requestURIS.indexOf( ':' ) > requestURIS.indexOf( '?' )))
      {
        URLData request = new URLData();
        // A relative request needs an existing request URI to resolve against
        if ( ivRequestURI == null )
        {
          throw new NullPointerException( WTMessage.getLocalizedMessage("wt.httpgw.httpgwResource",
                                                                        "URLFactory_nullRequestURI",
                                                                        null, WTContext.getContext().getLocale()) );
        }

        request.setHostname( ivRequestURI.getHostname());
        request.setPort( ivRequestURI.getPort());
        request.setProtocol( ivRequestURI.getProtocol());

        if ( requestURIS.indexOf( "?" ) >= 0 )
        {
          // This form keeps its query string, unlike the other forms, which clear it.
          request.setQueryString( requestURIS.substring( requestURIS.indexOf( "?" ) ));
          requestURIS = requestURIS.substring( 0, requestURIS.indexOf( "?" ));
        }

        StringTokenizer parser = new StringTokenizer( requestURIS, "/" );
        int offset = parser.countTokens();
        if ( !requestURIS.endsWith( "/" ))
        {
          --offset;
        }
        String[] referencePath;

        // The reference path is moved back to the alternate package path so that ".." counts apply
        // to the path the client sees; the result is moved forward again by transform.
        if(isMapCodebase)
          referencePath = reverseTransform(ivRequestURI.getPackagePath());
        else
          referencePath = ivRequestURI.getPackagePath();
        int referenceOffset = 0;
        if ( referencePath != null )
        {
          referenceOffset = referencePath.length;
        }

        String[] requestPath = new String[offset];
        int parentOffset = 0;

        for ( int ii = 0; ii < offset; ii++ )
        {
          requestPath[ii] = parser.nextToken();

          // Every ".." token is counted wherever it appears, but only the first parentOffset
          // request tokens are dropped from the result, so the ".." tokens are expected to come
          // first.
          if ( requestPath[ii].equals( ".." ))
            ++parentOffset;
        }

        // Climbing above the reference path's root throws NullPointerException with a localized
        // message.
        if ( parentOffset > referenceOffset )
        {
          throw new NullPointerException( WTMessage.getLocalizedMessage("wt.httpgw.httpgwResource",
                                                                        "URLFactory_invalidRequestURI",
                                                                        null, WTContext.getContext().getLocale() ));
        }

        // The result keeps referenceOffset minus parentOffset leading reference elements, followed
        // by the request tokens after the ".." tokens.
        String[] temp = new String[requestPath.length - parentOffset + referenceOffset - parentOffset];

        for ( int ii = 0; ii < referenceOffset - parentOffset; ++ii )
        {
          temp[ii] = referencePath[ii];
        }

        int start = referenceOffset - parentOffset;
        for ( int ii = parentOffset; ii < requestPath.length; ++ii )
        {
          temp[ii + start - parentOffset] = requestPath[ii];
        }

        if(isMapCodebase)
          temp = transform(temp);
        request.setPackagePath( temp );
        request.setDirectory( true );
        if ( parser.hasMoreTokens())
        {
          request.setResource( parser.nextToken());
          request.setDirectory( false );
        }
        this.ivRequestURI = request;
        ivRequestURI.setName( ivRequestURI.getFullyQualifiedName() );
      } else if ( requestURIS.indexOf( ':' ) < 0 || requestURIS.indexOf( ':' ) > requestURIS.indexOf( '/' ))
      {
        // Relative URL, resolved against the server codebase
        if ( ivRequestURI == null )
        {
          // Example: server package path [W] and "app/x.jsp" give path [W, app] and resource
          // "x.jsp". The path is resolved against the server codebase, not the current request,
          // and is not transformed.
          ivRequestURI = new URLData();
          ivRequestURI.setHostname( ivRefData.getHostname()); // host
          ivRequestURI.setPort( ivRefData.getPort());
          ivRequestURI.setProtocol( ivRefData.getProtocol());
        }
        StringTokenizer parser = new StringTokenizer( requestURIS, "/" );
        int offset = parser.countTokens();
        String[] packagePath = ivRefData.getPackagePath();
        int packagePathSize = ivRefData.getPackagePathSize();
        if ( !requestURIS.endsWith( "/" ))
        {
          --offset;
        }
        String[] temp = new String[offset + packagePathSize];
        if ( packagePath != null )
        {
          System.arraycopy( packagePath, 0, temp, 0, packagePathSize );
        }
        for ( int ii = 0; ii < offset; ii++ )
        {
          temp[ii + packagePathSize] = parser.nextToken();
        }
        ivRequestURI.setPackagePath( temp );

        if ( !requestURIS.endsWith( "/" ))
        {
          ivRequestURI.setResource( parser.nextToken());
          ivRequestURI.setQueryString( "" );
          ivRequestURI.setDirectory( false );
        } else {
          ivRequestURI.setResource( "" );
          ivRequestURI.setQueryString( "" );
          ivRequestURI.setDirectory( true );
        }
        ivRequestURI.setName( ivRequestURI.getFullyQualifiedName() );
      } else // Protocol first (remove protocol and parse)
      {
        ivRequestURI = new URLData();
        String requestString = requestURIS;

        if ( requestString.indexOf( "?" ) >= 0 )
        {
          ivRequestURI.setQueryString( requestString.substring( requestString.indexOf( "?" )));
          requestString = requestString.substring( 0, requestString.indexOf( "?" ));
        } else {
          ivRequestURI.setQueryString( "" );
        }
        StringTokenizer parser = new StringTokenizer( requestString, "/:?", true );

        // With a mapped codebase, the protocol, host and port tokens are still read so that the
        // parser stays aligned, but their values are replaced by the server's.
        if(isMapCodebase) {
          ivRequestURI.setProtocol(ivRefData.getProtocol()); // protocol
          parser.nextToken();
        }
        else
          ivRequestURI.setProtocol( parser.nextToken()); // protocol
        
        parser.nextToken(); // colon
        parser.nextToken(); // slash
        parser.nextToken(); // slash
        
        if(isMapCodebase) {
          ivRequestURI.setHostname(ivRefData.getHostname()); // host
          parser.nextToken();
        }
        else
          ivRequestURI.setHostname( parser.nextToken()); // host
        
        // Without a port this token is already the '/' after the host, so both branches leave the
        // parser at the first path name.
        String optionalColon = parser.nextToken();
        if ( optionalColon.equals( ":" ))
        {
          if(isMapCodebase) {
            ivRequestURI.setPort(ivRefData.getPort()); // port
            parser.nextToken();
          }
          else {
            Integer temp = new Integer( parser.nextToken());
            ivRequestURI.setPort( temp );
          }
          optionalColon = parser.nextToken(); // slash
        } else {
          if(isMapCodebase)
            ivRequestURI.setPort(ivRefData.getPort());
          else
            ivRequestURI.setPort( -1 ); // No port is set

        }
        // Path names alternate with slash tokens, so only half of the
        // remaining tokens are path names.
        int offset = parser.countTokens();

        if ( !requestString.endsWith( "/" ))
        {
          --offset;
        }
        String[] temp = new String[offset / 2];
        for ( int ii = 0; ii < offset / 2; ii++ )
        {
          temp[ii] = parser.nextToken();
          parser.nextToken(); // read the additional slash
        }
        
        if(isMapCodebase)
          temp = transform(temp);
        ivRequestURI.setPackagePath( temp );
        if ( !requestString.endsWith( "/" ))
        {
          ivRequestURI.setResource( parser.nextToken());
          ivRequestURI.setDirectory( false );
        } else {
          ivRequestURI.setDirectory( true );
          ivRequestURI.setResource( "" );
        }
        ivRequestURI.setName( ivRequestURI.getFullyQualifiedName() );
      }
    }
  }

  /**
   * Gives the package path, resource and query string without protocol or host, or null when no
   * request URI is set.
   */
  public String getRequestURI()
  {
    if ( ivRequestURI == null )
    {
      return null;
    }

    StringBuilder requestString = new StringBuilder( ivRequestURI.getPackagePathAsString() );

    if ( ivRequestURI.getResource() != null )
    {
      requestString.append(ivRequestURI.getResource());
    }

    if ( ivRequestURI.getQueryString() != null )
    {
      requestString.append(ivRequestURI.getQueryString());
    }

    return requestString.toString();
  }

  public String getFullyQualifiedRequestURI()
  {
    if ( ivRequestURI == null )
    {
      return null;
    }

    return ivRequestURI.getFullyQualifiedName();
  }
  
  public void setEncoding( String encoding )
  {
    ivEncoding = encoding;
    if ( ivEncoding == null || ivEncoding.equals( "" ))
    {
      ivEncoding = "UTF8";
    }
  }

  public String getEncoding()
  {
    return ivEncoding;
  }

  public final URL getBaseURL()
  {
    return ivBaseURL;
  }

  /**
   * Always the codebase itself, whatever request URI is set.
   */
  public final String getBaseHREF()
  {
    return ivBaseURL.toExternalForm();
  }

  /**
   * Passes the server package path string as the file path, so the result climbs from the
   * request's directory back to the codebase.
   */
  public final String getBaseHREFFromRequestURI()
  {
    if ( ivRequestURI == null )
    {
      return ivBaseURL.toExternalForm();
    } else {
      return determineRelativeHREF( ivRequestURI, ivRefData.getPackagePathAsString() );
    }
  }

  /**
   * Returns null when the HREF cannot form a URL, for example because it has an unknown protocol.
   * The flag is restored in every case.
   */
  public final URL getURL( String requestPath )
  {
    boolean bFQ = ivbFullyQualified;
    try
    {
      ivbFullyQualified = true;
      URL requestURL = new URL( getHREF( requestPath ));

      return requestURL;
    } catch ( MalformedURLException e )
    {
      return null;
    } finally
    {
      ivbFullyQualified = bFQ;
    }
  }

  /**
   * Strips the codebase package path prefix, which is the alternate one when mapped, from
   * filename. A name without that prefix, or null, is returned unchanged.
   */
  public String determineResource( String filename )
  {
    if ( filename != null )
    {
      String serverPackage;

      if(isMapCodebase)
        serverPackage = ivAltRefData.getPackagePathAsString();
      else
        serverPackage = ivRefData.getPackagePathAsString();

      if ( filename.startsWith( serverPackage ))
      {
        return filename.substring( serverPackage.length() );
      }
    }

    return filename;
  }

  /**
   * Swaps the fully-qualified flag for this one call and restores it afterwards.
   */
  public String getHREF( String data, boolean bFQ )
  {
    boolean temp = ivbFullyQualified;

    ivbFullyQualified = bFQ;

    String href = getHREF( data );

    ivbFullyQualified = temp;

    return href;
  }

  /**
   * getHREF
   * Returns a relative or fully qualified HREF to a resource, applying the
   * URL mappings if there are any.
   * @param data The resource that is be queried.  It can be the value of an image tag
   * or the name of a classfile from an applet tag.
   * @return A relative or absolute HREF to the value
   */
  public String getHREF( String data )
  {

    // If the data string begins with a slash, just remove the slash
    if ( data.length() > 0 && data.charAt( 0 ) == '/' )
    {
      // "/img/a.gif" becomes "img/a.gif", so a leading-slash path is taken relative to the
      // codebase, not the host root.
      data = data.substring( 1 );
    } else if ( data.indexOf( ':' ) >= 0 )
    {
      // Any other string containing ':' is treated as already absolute and returned unchanged,
      // without mapping.
      return data;
    }

    if ( ivbFullyQualified )
    {
      if ( !ivbMapped )
      {
        // Unmapped: the data is appended straight to the codebase's fully qualified name.
        StringBuilder newHREF = new StringBuilder( ivRefData.getFullyQualifiedName() );
        newHREF.append(data);
        return newHREF.toString();
      }
      URLData mapData = findMapping( ivList, data );

      if ( mapData != null )
      {
        return mapData.getFullyQualifiedName();
      } else {
        StringBuilder newHREF = new StringBuilder( ivRefData.getFullyQualifiedName() );
        newHREF.append(data);
        return newHREF.toString();
      }
    } else if ( ivRequestURI != null )
    {
      if ( ivbMapped )
      {
        URLData mapData = findMapping( ivList, data );

        if ( mapData != null )
        {
          // A mapped name is expressed relative to the current request through URLData's
          // difference.
          return mapData.getRelativeDifference( ivRequestURI );
        } else {
          return determineRelativeHREF( ivRequestURI, data );
        }
      }
      return determineRelativeHREF( ivRequestURI, data );
    } else if ( !ivbMapped )
    {
      // With no request URI and no mappings, the codebase-relative path is returned as is.
      return data;
    } else {
      URLData mapData = findMapping( ivList, data );

      if ( mapData != null )
      {
        // With no request URI, a mapped name is made relative to the server codebase.
        return mapData.getRelativeDifference( ivRefData );
      } else {
        return data;
      }
    }
  }

  /**
   * Returns a relative HREF for a given filepath and relative request
   */
  private final String determineRelativeHREF( URLData request, String filepath )
  {
    // Walks the request's directories below the server package path while filepath starts with
    // them. At the first directory that does not match, it climbs with "../" and appends the rest
    // of filepath. Example: server size 1, request [W, a, b] and "a/c.html": "a/" matches, "a/b/"
    // does not, so the result is "../c.html".
    StringBuilder relative = new StringBuilder( BUFFER_SIZE );

    String[] packagePath = request.getPackagePath();
    int serverOffset = ivRefData.getPackagePathSize();
    int multiDirs = 0;
    int offset = 0;
    for ( int ii = 0; ii < request.getPackagePathSize() - serverOffset; ii++ )
    {
      relative.append(packagePath[ii + serverOffset]);
      relative.append("/");
      if ( filepath.startsWith( relative.toString()))
      {
        multiDirs += 1;
        offset = relative.length();
      } else {
        StringBuilder result = new StringBuilder( BUFFER_SIZE );

        for ( int jj = multiDirs + serverOffset; jj < request.getPackagePathSize(); jj++ )
        {
          result.append("../");
        }
        // A leading slash is skipped only on this climbing branch.
        if ( filepath.startsWith( "/" ))
        {
          offset++;
        }
        result.append(filepath.substring( offset ));
        return result.toString();
      }
    }
    // When every request directory matched, or the request sits at the codebase root, the
    // remainder after the deepest match is returned. Example: request [W, a] and "a/c.html" give
    // "c.html".
    return filepath.substring( offset );
  }

  public URL getURL( String data, String queryString )
  {
    boolean temp = ivbFullyQualified;
    try
    {
      ivbFullyQualified = true;
      URL requestURL = new URL( getHREF( data, queryString ));

      return requestURL;
    } catch ( MalformedURLException e )
    {
      return null;
    } finally
    {
      ivbFullyQualified = temp;
    }
  }

  public String getHREF( String data, String queryString, boolean bFQ )
  {
    boolean temp = ivbFullyQualified;

    ivbFullyQualified = bFQ;
    String href = getHREF( data, queryString );
    ivbFullyQualified = temp;
    return href;
  }

  /**
   * The query string is appended exactly as given, without encoding, after '?' or '&' as chosen by
   * startParams.
   */
  public String getHREF( String data, String queryString )
  {
    StringBuilder href = new StringBuilder( getHREF( data ));

    if ( queryString != null )
    {
      startParams( href );
      href.append(queryString);
    }

    return href.toString();
  }

  public URL getURL( String data, HashMap queries )
  {
    boolean temp = ivbFullyQualified;
    try
    {
      ivbFullyQualified = true;
      URL requestURL = new URL( getHREF( data, queries ));

      return requestURL;
    } catch ( MalformedURLException e )
    {
      e.printStackTrace();
      return null;
    } finally
    {
      ivbFullyQualified = temp;
    }
  }

  public String getHREF( String data, HashMap queries, boolean bFQ )
  {
    boolean temp = ivbFullyQualified;

    ivbFullyQualified = bFQ;
    String href = getHREF( data, queries );
    ivbFullyQualified = temp;
    return href;
  }

  /**
   * Keys and values are encoded with ivEncoding. A String[] value gives one key=value pair per
   * element; any other non-String value gives an empty "key=". Example: {a:["1","2"]} gives
   * "?a=1&a=2&u8=1". HashMap order decides the order of the pairs.
   */
  public String getHREF( String data, HashMap queries )
  {
    StringBuilder href = new StringBuilder( getHREF( data ));
    String key;

    if ( queries != null && queries.size() > 0 )
    {
      startParams( href );
      Iterator iter = queries.entrySet().iterator();

      while ( iter.hasNext())
      {
        Map.Entry mapEntry = (Map.Entry) iter.next();

        key = (String) mapEntry.getKey();
        href.append(ivEncoder.encode( key , ivEncoding ));
        href.append("=");
        Object objValue = mapEntry.getValue();

        if ( objValue instanceof String[] )
        {
          String[] sArrayValue = (String[]) objValue;

          if ( sArrayValue != null && sArrayValue.length >= 1 )
          {
            href.append(ivEncoder.encode( sArrayValue[0], ivEncoding ));

            // An '&' follows a value whenever another array element or another map entry comes
            // after it, so no '&' trails the last pair.
            if ( sArrayValue.length > 1 || iter.hasNext())
            {
              href.append("&");
            }
            for ( int ii = 1; ii < sArrayValue.length; ii++ )
            {
              href.append(ivEncoder.encode( key, ivEncoding ));
              href.append("=");
              href.append(ivEncoder.encode( sArrayValue[ii], ivEncoding ));
              if ( ii < sArrayValue.length - 1 || iter.hasNext())
              {
                href.append("&");
              }
            }
          } else if ( iter.hasNext())
          {
            href.append("&");
          }
        } else if ( objValue instanceof String )
        {
          href.append(ivEncoder.encode( ( (String) objValue ), ivEncoding));

          if ( iter.hasNext())
          {
            href.append("&");
          }
        } else {
          if ( iter.hasNext())
          {
            href.append("&");
          }
        }
      }
      // Adds the UTF8 marker unless the caller already supplied a "u8" key; it is only added when
      // the map is non-empty.
      if ( ivEncoding.equals( "UTF8" ) && !queries.containsKey( "u8" ))
      {
        href.append("&u8=1");
      }
    }
    return href.toString();
  }

  /**
   * The '&' and '=' delimiters come back as tokens and isKey tracks which side of '=' the parser
   * is on. Example: "a=1&a=2&b&c=x" gives {a:["1","2"], b:"", c:"x"}. A value that has no key
   * before it is dropped.
   */
  public HashMap parseQueryString( String queries )
  {
    HashMap resultMap = new HashMap();

    if ( queries != null )
    {
      String key = null;
      String value = null;

      String encoding = ivEncoding;
      boolean isKey = true;
      StringTokenizer st = new StringTokenizer( queries, "&=", true );
      String temp;

      while ( st.hasMoreTokens())
      {
        temp = st.nextToken();
        if ( temp.equals( "=" ))
        {
          isKey = false;
        } else if ( temp.equals( "&" ))
        {
          if ( key != null )
          {
            // A key without a value; "u8" switches the decoding to UTF8
            if ( key.equals( "u8" ))
            {
              encoding = "UTF8";
              continue;
            }
            resultMap.put( key, "" );
            key = null;
          }
          isKey = true;
        } else {
          if ( isKey )
          {
            key = ivEncoder.decode( temp, encoding );
          } else if ( key != null )
          {
            value = ivEncoder.decode( temp, encoding );
            // Repeated keys are collected in order into a String[] that grows by one element for
            // each repeat.
            if ( resultMap.containsKey( key ))
            {
              // If there are multiple keys, we need to add to an array.
              String[] sa;

              if ( resultMap.get( key ) instanceof String[] )
              {
                sa = (String[]) resultMap.get( key );
                String[] newSA = new String[sa.length + 1];

                System.arraycopy( sa, 0, newSA, 0, sa.length );
                newSA[sa.length] = value;
                resultMap.put( key, newSA );
              } else {
                sa = new String[2];
                sa[0] = (String) resultMap.get( key );
                sa[1] = value;
                resultMap.put( key, sa );
              }
            } else {
              resultMap.put( key, value );
            }
            key = null;
          }
        }
      }
      // A key left at the end with no value is stored with "".
      if ( key != null )
      {
        resultMap.put( key, "" );
      }
    }
    return resultMap;
  }

  /*
    Reads the whole InputStream and parses it like parseQueryString;
    the content length is not used.
  */
  public HashMap parseFormData( int contentLength, InputStream is )
  {
    return parseFormData( is );
  }

  /**
   * Each byte becomes one char, so escaped sequences are decoded only by parseQueryString. An
   * IOException discards the bytes read so far and gives an empty map. The stream is read to its
   * end but not closed here.
   */
  public HashMap parseFormData( InputStream is )
  {
    StringBuilder formdata = new StringBuilder();
    try
    {
      while ( true )
      {
        int i = is.read();

        if ( i == -1 )
        {
          break;
        }
        formdata.append( (char) i );
      }
      return parseQueryString( formdata.toString());
    } catch ( IOException ioe )
    {
      ioe.printStackTrace();
      return new HashMap();
    }
  }

  /**
   * findPartialMapping returns a URLData that has the appropriate packagePath, resource, and name from a set
   * of partial mappings.  We find the closest URL match possible then we just append the remainder.
   * @param mappings  The set of partial mappings
   * @param data  The requested resource (either a filename or URL).
   * @param offset  The index to start looking for mappings.
   * @return A valid URLData with an HREF to the resource
   */
  private URLData findPartialMapping( ArrayList mappings, String data, int offset )
  {
    String key;

    // Scans backward from offset for the nearest directory mapping whose name prefixes data. A
    // prefix sorts before the strings it begins, but other names can sort between them, so the
    // scan continues past non-matching entries. Null means no mapping applies.
    while ( offset >= 0 )
    {
      key = ( (URLData) mappings.get( offset ) ).getName();
      if ( data.startsWith( key ) && ( (URLData) mappings.get( offset ) ).isDirectory())
      {
        // PartialUri is the remainder after the matched key has been removed
        String partialUri = data.substring( key.length() );

        // UriTokens keeps track of the file
        StringTokenizer uriTokens = new StringTokenizer( partialUri, "/" );
        // Example: mapping "docs/" with path [ext, d] and data "docs/a/b.html" give partialUri
        // "a/b.html", path [ext, d, a] and resource "b.html".
        int arrayOffset = uriTokens.countTokens();
        boolean noFile = false;

        if ( !partialUri.endsWith( "/" ))
        {
          noFile = true;
          --arrayOffset;
        }
        URLData partialMapping = (URLData) mappings.get( offset );
        URLData resultMapping = new URLData();
        String[] keyArray = partialMapping.getPackagePath();
        int unMappedOffset = partialMapping.getPackagePathSize();

        String[] resultArray = new String[unMappedOffset + arrayOffset];

        if ( keyArray != null )
        {
          System.arraycopy( keyArray, 0, resultArray, 0, unMappedOffset );
        }

        for ( int ii = 0; ii < arrayOffset; ii++ )
        {
          resultArray[ii + unMappedOffset] = uriTokens.nextToken();
        }
        if ( noFile == true )
        {
          resultMapping.setResource( uriTokens.nextToken());
          resultMapping.setDirectory( false );
        } else {
          resultMapping.setResource( "" );
          resultMapping.setDirectory( true );
        }
        resultMapping.setQueryString( "" );
        resultMapping.setPackagePath( resultArray );
        resultMapping.setName( data );

        // Protocol, host and port come from the matched mapping, and the name is the full
        // requested data.
        resultMapping.setPort( partialMapping.getPort());
        resultMapping.setProtocol( partialMapping.getProtocol());
        resultMapping.setHostname( partialMapping.getHostname());

        return resultMapping;
      }
      --offset;
    }
    return null;
  }

  /**
   * findMapping returns an URLData that as an appropriate name, hostname,
   * protocol.  It finds the first mapped relative or absolute reference
   * and returns the rest of the resource in the proper HREF form.
   * The mappings are searched by name with a binary search; without an
   * exact match the closest partial mapping is used.
   * @param list  The set of partial or complete mappings, sorted by name
   * @param name  The requested resource (either a filename or URL).
   * @return A valid URLData with an HREF to the resource
   */
  private URLData findMapping( ArrayList list, String name )
  {
    // The list must be non-empty; getHREF ensures this by calling only when ivbMapped is true.
    // Index stays below high, so list.get never reads past the end.
    int low = 0;
    int high = list.size();
    int index = high / 2;
    boolean bFound = false;

    while ( !bFound )
    {
      String key = ( (URLData) list.get( index )).getName();
      int result = name.compareTo( key );

      if ( result > 0 )
      {
        // The search has stopped moving, so the closest lower entry is the starting point for the
        // partial match.
        if ( low == index )
        {
          return findPartialMapping( list, name, index );
        }
        low = index;
        index = low + ( high - low ) / 2;
      } else if ( result < 0 )
      {
        if ( high == index )
        {
          return findPartialMapping( list, name, index );
        }
        high = index;
        index = low + ( high - low ) / 2;
      } else {  // perfect match
        bFound = true;
        return (URLData) list.get( index );
      }
    }
    return null;
  }

  /**
   * transform
   * Remaps a path under the alternate codebase package path onto the
   * server codebase package path.
   */
  private String transform(String requestURI) {
        // Enclose with front and back slash
    boolean frontSlash = false;
    boolean backSlash = false;
    // Surrounding slashes are added so that a whole path segment must match. Example: with
    // alternate path "/alt/" and server path "/W/", "alt/x.html" becomes "/alt/x.html/", then
    // "/W/x.html/", and the added slashes are removed to give "W/x.html".
    if(!requestURI.startsWith("/")) {
          requestURI = "/"+requestURI;
          frontSlash = true;
    }
    if(!requestURI.endsWith("/")) {
      requestURI += "/";
      backSlash = true;
    }

    String altServerPath = ivAltRefData.getPackagePathAsString();
    if(requestURI.startsWith(altServerPath)) {
      requestURI = ivRefData.getPackagePathAsString() + requestURI.substring(altServerPath.length());
    }

    if(frontSlash)
      requestURI = requestURI.substring(1);

    if(backSlash)
      requestURI = requestURI.substring(0, requestURI.length()-1);

    return requestURI;
  }

  /**
   * Replaces the leading alternate-length elements with the server package path, whatever those
   * elements are. Example: server [W] and alternate [x, alt] turn [x, alt, p] into [W, p].
   */
  private String [] transform(String [] packagePath) {
        int length = 0;

    if(packagePath != null)
      length = packagePath.length;

    String [] temp = new String[length + ivRefData.getPackagePathSize() - ivAltRefData.getPackagePathSize()];
    String[] serverPackagePath = ivRefData.getPackagePath();
    for( int ii=0; ii < temp.length; ii++) {
      if(ii < ivRefData.getPackagePathSize())
        temp[ii] = serverPackagePath[ii];
      else if (packagePath != null) {
        temp[ii] = packagePath[ii+ivAltRefData.getPackagePathSize()-ivRefData.getPackagePathSize()];
      }
    }
    return temp;
  }

   /**
    * The inverse of the array transform. Example: server [W] and alternate [x, alt] turn [W, p]
    * into [x, alt, p].
    */
   private String [] reverseTransform(String [] packagePath) {
        int length = 0;

    if(packagePath != null)
      length = packagePath.length;

    String [] temp = new String[length - ivRefData.getPackagePathSize() + ivAltRefData.getPackagePathSize()];
    String[] serverPackagePath = ivAltRefData.getPackagePath();
    for( int ii=0; ii < temp.length; ii++) {
      if(ii < ivAltRefData.getPackagePathSize())
        temp[ii] = serverPackagePath[ii];
      else if (packagePath != null) {
        temp[ii] = packagePath[ii-ivAltRefData.getPackagePathSize()+ivRefData.getPackagePathSize()];
      }
    }
    return temp;
  }

  private void startParams( StringBuilder params )
  {
    // Example: "a.jsp?x=1" gets '&' and "a.jsp" gets '?'. A '?' at index 0 is not counted as a
    // query start.
    if ( params.indexOf( "?" ) > 0 )
    {
      params.append("&");
    } else {
      params.append("?");
    }
  }
}
