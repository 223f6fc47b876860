package wt.facade.ixb;

import org.w3c.dom.Document;

import wt.util.WTException;

public interface IxbDocument extends IxbElement {

    public IxbElement getRootElement() throws WTException;

    public IxbElement createRootElement(String name) throws WTException;

    public void addRootElement(IxbElement element) throws WTException;

    public IxbElement createElement(String name) throws WTException;

    public IxbElement createElement(String name, String value) throws WTException;

    public IxbElement createCDataSectionElement(String name, String value) throws WTException;

    public Document getDom() throws WTException;
}
