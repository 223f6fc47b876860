package wt.httpgw;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class WTURLEncoder {

  public static String encode( String s )
  {
    return URLEncoder.encode( s, StandardCharsets.UTF_8 );
  }

  public static String decode( String s )
  {
    return URLDecoder.decode( s, StandardCharsets.UTF_8 );
  }

  public static String decode( String s, String encoding )
  {
    return URLDecoder.decode( s, encoding == null ? StandardCharsets.UTF_8 : Charset.forName( encoding ));
  }
}
