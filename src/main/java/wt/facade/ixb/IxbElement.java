package wt.facade.ixb;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import wt.util.WTException;

public interface IxbElement {

    public String getTag() throws WTException;

    public IxbElement getParent() throws WTException;

    public String getValue() throws WTException;

    public String getValue(String key) throws WTException;

    public Enumeration getValues(String key) throws WTException;

    public Integer getIntValue(String key) throws WTException;

    public Long getLongValue(String key) throws WTException;

    public Double getDoubleValue(String key) throws WTException;

    public Boolean getBooleanValue(String key) throws WTException;

    public IxbElement addValue(String key, String value) throws WTException;

    public IxbElement addValue(String key, int value) throws WTException;

    public IxbElement addValue(String key, long value) throws WTException;

    public IxbElement addValue(String key, boolean value) throws WTException;

    public IxbElement addValue(String key, double value) throws WTException;

    public IxbElement setValue(String key, String value) throws WTException;

    public IxbElement addCDataSectionValue(String key, String value) throws WTException;

    public IxbElement getElement(String key) throws WTException;

    public Enumeration getElements() throws WTException;

    public Enumeration getElements(String key) throws WTException;

    public IxbElement addElement(String key) throws WTException;

    public void addElement(IxbElement element) throws WTException;

    public void removeChildElement(IxbElement element) throws WTException;

    public void addForeignElementByCopy(IxbElement element) throws WTException;

    public void addCommentByCopy(Object comment) throws WTException;

    public void addForeignElementByAdopt(IxbElement element) throws WTException;

    public void addAdvancedDomAttributesOfForeignElement(IxbElement element) throws WTException;

    public Enumeration getElementsAndComments() throws WTException;

    public boolean isCommentElement() throws WTException;

    public String getAttribute(String key) throws WTException;

    public void addAttribute(String key, String value) throws WTException;

    public Enumeration getAttributes() throws WTException;

    public Hashtable getAttributeValuePairs() throws WTException;

    public Iterator getKeys() throws WTException;

    public boolean isTextElement() throws WTException;

    public boolean isCDATASectionElement() throws WTException;

    public String store(String encoding) throws WTException;

    public void store(OutputStream out, String systemId) throws WTException;

    public File store(File file, String systemId) throws WTException;
}
