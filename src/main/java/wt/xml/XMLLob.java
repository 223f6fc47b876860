package wt.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import wt.util.WTPropertyVetoException;

public class XMLLob implements Serializable {

    static final long serialVersionUID = 1;

    private String contents;
    private String encoding;

    public static XMLLob newXMLLob() {
        return new XMLLob();
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) throws WTPropertyVetoException {
        this.contents = contents;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) throws WTPropertyVetoException {
        this.encoding = encoding;
    }

    public InputStream getInputStream(String contents, String encoding) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(contents.getBytes(encoding));
    }
}
