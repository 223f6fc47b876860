/*
 * Holds Solr field names, the default core name and the XML file extensions. The extensions are
 * read once, when the class loads, from the local property wt.index.xml.extns, which defaults to
 * "xml".
 */
package wt.index;

import java.io.IOException;

import wt.util.WTProperties;

public class SolrIndexConstants {

    public static final String CONTENT_FIELD = "keywords";
    public static final String LEADING_WILDCARD_FIELD = "keywordsLeadingWildcard";
    public static final String MSPROJECT_EXTENSION = ".mpp";
    public static final String DEFAULT_CORE = "wblib";
    public static final String XML_EXTNS[];

    public static final String METADATA = "metadata";
    public static final String METADATA_S = "metadata_s";
    public static final String TRANSLATED = "translated";
    public static final String TRANSLATED_MASTER = "translated_master";
    public static final String TRANSLATED_LEADING_WILDCARD = "translatedLeadingWildcard";
    public static final String TRANSLATED_LEADING_WILDCARD_MASTER = "master_translatedLeadingWildcard";

    static {
        try {
            String extns = WTProperties.getLocalProperties().getProperty("wt.index.xml.extns", "xml");
            // The value is split on commas and each part trimmed, so "xml, xsd" gives {"xml",
            // "xsd"}. If the properties cannot be read, class loading fails with
            // ExceptionInInitializerError.
            XML_EXTNS = extns.split(",");
            for (int i = 0; i < XML_EXTNS.length; i++) {
                XML_EXTNS[i] = XML_EXTNS[i].trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }
}
