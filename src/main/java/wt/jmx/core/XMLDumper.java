package wt.jmx.core;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

public final class XMLDumper {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private XMLDumper() {
    }

    public static TransformerFactory getTransformerFactory() {
        return TransformerFactory.newInstance();
    }

    public static String getOutputMimeTypeWithEncoding(Transformer transformer) {
        String mediaType = transformer.getOutputProperty(OutputKeys.MEDIA_TYPE);
        if (mediaType == null) {
            final String method = transformer.getOutputProperty(OutputKeys.METHOD);
            if ("html".equalsIgnoreCase(method))
                mediaType = "text/html";
            else if ("text".equalsIgnoreCase(method))
                mediaType = "text/plain";
            else
                mediaType = "text/xml";
        }
        String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
        if (encoding == null)
            encoding = DEFAULT_ENCODING;
        return mediaType + "; charset=" + encoding;
    }
}
