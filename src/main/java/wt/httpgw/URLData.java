package wt.httpgw;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class URLData implements Comparator {

  private String name;
  private String protocol;
  private String hostname;
  private int port = -1;
  private String[] packagePath;
  private String resource = "";
  private String queryString = "";
  private boolean directory;

  public URLData()
  {
  }

  public int compare( Object o1, Object o2 )
  {
    String n1 = ( (URLData) o1 ).getName();
    String n2 = ( (URLData) o2 ).getName();
    if ( n1 == null )
    {
      return n2 == null ? 0 : -1;
    }
    return n2 == null ? 1 : n1.compareTo( n2 );
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getProtocol()
  {
    return protocol;
  }

  public void setProtocol( String protocol )
  {
    this.protocol = protocol;
  }

  public String getHostname()
  {
    return hostname;
  }

  public void setHostname( String hostname )
  {
    this.hostname = hostname;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort( int port )
  {
    this.port = port;
  }

  public String getResource()
  {
    return resource;
  }

  public void setResource( String resource )
  {
    this.resource = resource;
  }

  public String getQueryString()
  {
    return queryString;
  }

  public void setQueryString( String queryString )
  {
    this.queryString = queryString;
  }

  public boolean isDirectory()
  {
    return directory;
  }

  public void setDirectory( boolean directory )
  {
    this.directory = directory;
  }

  public String[] getPackagePath()
  {
    return packagePath;
  }

  public int getPackagePathSize()
  {
    return packagePath == null ? 0 : packagePath.length;
  }

  public void setPackagePath( String[] packagePath )
  {
    this.packagePath = packagePath;
  }

  public void setPackagePath( String path )
  {
    List segments = new ArrayList();
    StringTokenizer tokens = new StringTokenizer( path == null ? "" : path, "/" );
    while ( tokens.hasMoreTokens() )
    {
      segments.add( tokens.nextToken() );
    }
    packagePath = (String[]) segments.toArray( new String[segments.size()] );
  }

  public boolean setPackagePathAndResource( String path, boolean withResource )
  {
    boolean hasResource = withResource && path.length() > 0 && !path.endsWith( "/" );
    if ( hasResource )
    {
      int last = path.lastIndexOf( '/' );
      setPackagePath( path.substring( 0, last + 1 ));
      resource = path.substring( last + 1 );
    } else {
      setPackagePath( path );
      resource = "";
    }
    return hasResource;
  }

  public String getPackagePathAsString()
  {
    StringBuilder path = new StringBuilder( "/" );
    for ( int ii = 0; ii < getPackagePathSize(); ii++ )
    {
      path.append( packagePath[ii] ).append( '/' );
    }
    return path.toString();
  }

  public String getFullyQualifiedName()
  {
    StringBuilder href = new StringBuilder();
    if ( protocol != null )
    {
      href.append( protocol ).append( "://" );
    }
    if ( hostname != null )
    {
      href.append( hostname );
    }
    if ( port >= 0 )
    {
      href.append( ':' ).append( port );
    }
    href.append( getPackagePathAsString() );
    appendResource( href );
    return href.toString();
  }

  public String getRelativeDifference( URLData base )
  {
    if ( !same( protocol, base.getProtocol() ) || !same( hostname, base.getHostname() ) || port != base.getPort() )
    {
      return getFullyQualifiedName();
    }
    int common = 0;
    int baseSize = base.getPackagePathSize();
    while ( common < getPackagePathSize() && common < baseSize && packagePath[common].equals( base.getPackagePath()[common] ))
    {
      common++;
    }
    StringBuilder href = new StringBuilder();
    for ( int ii = common; ii < baseSize; ii++ )
    {
      href.append( "../" );
    }
    for ( int ii = common; ii < getPackagePathSize(); ii++ )
    {
      href.append( packagePath[ii] ).append( '/' );
    }
    appendResource( href );
    return href.toString();
  }

  private void appendResource( StringBuilder href )
  {
    if ( resource != null )
    {
      href.append( resource );
    }
    if ( queryString != null )
    {
      href.append( queryString );
    }
  }

  private static boolean same( String a, String b )
  {
    return a == null ? b == null : a.equalsIgnoreCase( b );
  }

  public String toString()
  {
    return getFullyQualifiedName();
  }
}
