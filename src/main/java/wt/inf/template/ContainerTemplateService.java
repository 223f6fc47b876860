package wt.inf.template;

import java.io.File;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.xml.XMLLob;

@RemoteInterface
public interface ContainerTemplateService {

    public XMLLob getBusinessXML(WTContainerTemplateRef templateRef) throws WTException;

    public WTContainerTemplateRef getContainerTemplateRef(WTContainerRef container, String name, String containerClassName,
            boolean defaultLookup, String locale) throws WTException;

    public WTContainerTemplate getContainerTemplate(WTContainerRef container, String name, String containerClassName) throws WTException;

    public WTContainerTemplate getContainerTemplate(WTContainerRef container, String name, String containerClassName,
            boolean defaultLookup, String locale) throws WTException;

    public WTContainer getDefaultContainerValues(WTContainerTemplateRef templateRef, WTContainer container) throws WTException;

    public ImportTemplateRequest getImportRequest(File sourceFile) throws WTException;

    public UploadTemplateRequest getUploadRequest(File sourceFile) throws WTException;

    public WTContainerTemplateRef getLatestIteration(WTContainerTemplateRef templateRef) throws WTException;

    public void importDefaultValuesSpec(WTContainerRef containerRef, UploadBusinessXMLRequest xmlRequest, String publicDVSAlias)
            throws WTException;

    public WTContainerTemplateRef importContainerTemplate(ImportTemplateRequest request, WTContainerRef container,
            GeneratedTemplateAttributes attributes) throws WTException;
}
