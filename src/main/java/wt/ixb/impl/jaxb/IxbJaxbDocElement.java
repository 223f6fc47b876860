package wt.ixb.impl.jaxb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public class IxbJaxbDocElement extends IxbJaxbElement implements IxbDocument {

	public IxbJaxbDocElement(String schemaType) throws WTException {
		super(schemaType, (Object) null);
	}

	public IxbJaxbDocElement(String schemaType, Object jaxbObject, boolean forImport) throws WTException {
		super(schemaType, jaxbObject instanceof IxbJaxbElement ? ((IxbJaxbElement) jaxbObject).getRootObject() : jaxbObject, forImport);
	}

	public IxbJaxbDocElement(String schemaType, InputStream stream, boolean forImport, Map<String, Object> idCache, Object contextObject)
			throws WTException {
		super(schemaType, null, stream, forImport, true, idCache, contextObject);
	}

	public IxbJaxbDocElement(String schemaType, String tagName, Object rootObject) throws WTException {
		super(schemaType, tagName, rootObject);
	}

	public IxbJaxbDocElement(String schemaType, String tagName, InputStream stream, boolean needSchemaCheck, boolean unmarshallAll,
			Map<String, Object> idCache) throws WTException {
		super(schemaType, tagName, stream, needSchemaCheck, unmarshallAll, idCache, null);
	}

	public IxbElement getRootElement() throws WTException {
		return rootObject == null ? null : this;
	}

	public IxbElement createRootElement(String name) throws WTException {
		addRootElement(createElement(name));
		return this;
	}

	public void addRootElement(IxbElement element) throws WTException {
		IxbJaxbElement root = (IxbJaxbElement) element;
		rootObject = root.rootObject;
		tagName = root.tagName;
		tagQName = root.tagQName;
		childrenMap = root.childrenMap;
		virtualRootChildrenMap = root.virtualRootChildrenMap;
		subObjectMap = root.subObjectMap;
		parentMap = root.parentMap;
		children = root.children;
		init = root.init;
		init();
	}

	public IxbElement createElement(String name) throws WTException {
		return new IxbJaxbElement(null, schemaType, null, name, getContextObject());
	}

	public IxbElement createElement(String name, String value) throws WTException {
		IxbJaxbElement element = new IxbJaxbElement(null, schemaType, null, name, getContextObject());
		if (value != null) {
			JAXBUtil.setObjectValue(schemaType, element.getRootObject(), name, "value", value, true);
		}
		return element;
	}

	public IxbElement createCDataSectionElement(String name, String value) throws WTException {
		return createElement(name, value);
	}

	public Document getDom() throws WTException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store(out, null);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			throw new WTException(e);
		}
	}
}
