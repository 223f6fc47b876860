package wt.xml.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.fc.ObjectMappable;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class DOMTreeEncoder implements PersistentStoreIfc {

    private final Document document;
    private final Element tree;
    private Element current;

    public DOMTreeEncoder(Document document, Object obj) {
        this.document = document;
        tree = document.createElement("Object");
        tree.setAttribute("class", obj.getClass().getName());
        current = tree;
    }

    public Node getTree() {
        return tree;
    }

    private Element append(String name, Object value) {
        Element element = document.createElement(name);
        if (value != null)
            element.appendChild(document.createTextNode(value.toString()));
        current.appendChild(element);
        return element;
    }

    private static byte[] read(InputStream value, int length) throws SQLException {
        try {
            return value.readNBytes(length);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public void setString(String name, String value) { append(name, value); }

    public void setBoolean(String name, boolean value) { append(name, value); }

    public void setBooleanObject(String name, Boolean value) { append(name, value); }

    public void setByte(String name, byte value) { append(name, value); }

    public void setByteObject(String name, Byte value) { append(name, value); }

    public void setBytes(String name, byte[] value) {
        append(name, (value == null) ? null : Base64.getEncoder().encodeToString(value));
    }

    public void setChar(String name, char value) { append(name, value); }

    public void setCharObject(String name, Character value) { append(name, value); }

    public void setShort(String name, short value) { append(name, value); }

    public void setShortObject(String name, Short value) { append(name, value); }

    public void setInt(String name, int value) { append(name, value); }

    public void setIntObject(String name, Integer value) { append(name, value); }

    public void setLong(String name, long value) { append(name, value); }

    public void setLongObject(String name, Long value) { append(name, value); }

    public void setFloat(String name, float value) { append(name, value); }

    public void setFloatObject(String name, Float value) { append(name, value); }

    public void setDouble(String name, double value) { append(name, value); }

    public void setDoubleObject(String name, Double value) { append(name, value); }

    public void setBigDecimal(String name, BigDecimal value) { append(name, value); }

    public void setDate(String name, Date value) { append(name, value); }

    public void setTime(String name, Time value) { append(name, value); }

    public void setTimestamp(String name, Timestamp value) { append(name, value); }

    public void setStringLargeObject(String name, String value) { append(name, value); }

    public void setSQLXML(String name, String value) { append(name, value); }

    public void setObject(String name, Object value) { append(name, value); }

    public void setAsciiStream(String name, InputStream value, int length) throws SQLException {
        append(name, (value == null) ? null : new String(read(value, length), StandardCharsets.US_ASCII));
    }

    public void setBinaryStream(String name, InputStream value, int length) throws SQLException {
        setBytes(name, (value == null) ? null : read(value, length));
    }

    public void setUnicodeStream(String name, InputStream value, int length) throws SQLException {
        append(name, (value == null) ? null : new String(read(value, length), StandardCharsets.UTF_16));
    }

    public void setNull(String name, int sqlType) { append(name, null); }

    public void setSmallObject(String name, Serializable value) { append(name, value); }

    public void setInlineObject(String name, String blobName, Serializable value) { append(name, value); }

    public void writeObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException {
        Element element = append(name, null);
        if (value == null)
            return;
        Element parent = current;
        current = element;
        try {
            value.writeExternal(this);
        } finally {
            current = parent;
        }
    }
}
