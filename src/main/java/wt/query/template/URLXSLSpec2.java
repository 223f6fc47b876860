package wt.query.template;

import java.net.URL;

public class URLXSLSpec2 extends XSLSpec
{
    static final long serialVersionUID = 1;

    private final URL url;

    public URLXSLSpec2(URL url)
    {
        this.url = url;
    }

    public URL getURL()
    {
        return url;
    }
}
