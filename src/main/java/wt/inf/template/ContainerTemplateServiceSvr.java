package wt.inf.template;

import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.util.WTException;
import wt.xml.XMLLob;

public interface ContainerTemplateServiceSvr {

    public WTContainerRef importBusinessXML(WTContainerRef containerRef, XMLLob businessData) throws WTException;

    public ContainerTeam importBusinessXMLToSharedTeam(ContainerTeam team, XMLLob businessData) throws WTException;
}
