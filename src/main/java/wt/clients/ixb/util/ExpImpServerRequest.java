package wt.clients.ixb.util;

import java.util.Enumeration;

import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ExpImpServerRequestor;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectSetFilterInfo;
import wt.ixb.clientAccess.ObjectSetGeneratorInfo;
import wt.util.WTContext;

public class ExpImpServerRequest implements Runnable
{
  private boolean export;
  private WTContainerRef container;
  private ObjectSetGeneratorInfo[] generators;
  private ObjectSetFilterInfo[] filters;
  private IXBStreamer ruleFile;
  private IXBStreamer dataFile;
  private IXBStreamer policyFile;
  private IXBStreamer containerMappingFile;
  private boolean previewOnly;
  private boolean detailedLog;
  private boolean overrideConflicts;
  private String actorName;
  private String clientFileName;
  private volatile boolean userCanceled;
  private ExpImpServerRequestor requestor;

  private ExpImpServerRequest() {
  }

  public static ExpImpServerRequest initForExport(WTContainerRef container, ObjectSetGeneratorInfo[] generators, ObjectSetFilterInfo[] filters,
      IXBStreamer ruleFile, boolean previewOnly, boolean detailedLog, IXBStreamer policyFile, String actorName, String clientFileName, boolean jarInJar)
  {
    ExpImpServerRequest req = new ExpImpServerRequest();
    req.export = true;
    req.container = container;
    req.generators = generators;
    req.filters = filters;
    req.ruleFile = ruleFile;
    req.previewOnly = previewOnly;
    req.detailedLog = detailedLog;
    req.policyFile = policyFile;
    req.actorName = actorName;
    req.clientFileName = clientFileName;
    return req;
  }

  public static ExpImpServerRequest initForImport(WTContainerRef container, IXBStreamer ruleFile, IXBStreamer dataFile, boolean overrideConflicts,
      boolean previewOnly, boolean detailedLog, String actorName, IXBStreamer policyFile, IXBStreamer containerMappingFile)
  {
    ExpImpServerRequest req = new ExpImpServerRequest();
    req.container = container;
    req.ruleFile = ruleFile;
    req.dataFile = dataFile;
    req.overrideConflicts = overrideConflicts;
    req.previewOnly = previewOnly;
    req.detailedLog = detailedLog;
    req.actorName = actorName;
    req.policyFile = policyFile;
    req.containerMappingFile = containerMappingFile;
    return req;
  }

  public void setExpImpServerRequestor(ExpImpServerRequestor requestor)
  {
    this.requestor = requestor;
  }

  public void setUserCanceled(boolean userCanceled)
  {
    this.userCanceled = userCanceled;
  }

  public void run()
  {
    if (requestor != null)
      requestor.preExpImpRequest();
    try {
      IXBExpImpStatus status = export ? doExport() : IXBHelper.service.doImport(container, ruleFile, dataFile, overrideConflicts, null,
          previewOnly, detailedLog, actorName, policyFile, containerMappingFile, WTContext.getContext().getLocale());
      if (!userCanceled && status != null) {
        for (Enumeration e = status.getMessages().elements(); e.hasMoreElements();)
          message(String.valueOf(e.nextElement()));
      }
    }
    catch (Exception e) {
      if (!userCanceled)
        message(e.getLocalizedMessage());
    }
    finally {
      if (requestor != null)
        requestor.postExpImpRequest();
    }
  }

  private IXBExpImpStatus doExport() throws Exception
  {
    String[] genIds = new String[generators.length];
    String[] genParams = new String[generators.length];
    for (int i = 0; i < generators.length; i++) {
      genIds[i] = generators[i].getGeneratorId();
      genParams[i] = generators[i].getGeneratorParam();
    }
    String[] filterIds = new String[filters.length];
    String[] filterParams = new String[filters.length];
    for (int i = 0; i < filters.length; i++) {
      filterIds[i] = filters[i].getFilterId();
      filterParams[i] = filters[i].getFilterParam();
    }
    return IXBHelper.service.doExport(container, previewOnly, genIds, genParams, filterIds, filterParams, ruleFile, null, detailedLog,
        policyFile, actorName, clientFileName);
  }

  private void message(String text)
  {
    if (requestor != null)
      requestor.addMessage(text);
  }
}
