package wt.util.xml;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import wt.util.WTContext;

public class ServerResourceEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId == null)
            return null;
        String path = systemId.replace('\\', '/');
        int scheme = path.indexOf(':');
        if (scheme > 1)
            path = path.substring(scheme + 1);
        while (path.length() > 0) {
            InputStream in = WTContext.getResourceLoader().getResourceAsStream(path);
            if (in != null) {
                InputSource source = new InputSource(in);
                source.setPublicId(publicId);
                source.setSystemId(systemId);
                return source;
            }
            int slash = path.indexOf('/');
            if (slash < 0)
                break;
            path = path.substring(slash + 1);
        }
        return null;
    }
}
