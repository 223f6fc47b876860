package wt.ixb.clientAccess;

import java.util.Locale;
import java.util.Vector;

import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface IXBService
{
  IXBHandlerDescription[] getGeneratorList(boolean useLocalizedNames, Locale currLocale) throws WTException;

  IXBHandlerDescription[] getFilterList(boolean useLocalizedNames, Locale currLocale) throws WTException;

  Vector getListOfObjectSetHandlerIds(String aHandlerClassName, Locale currentLocale) throws WTException;

  String getLocalizedDescrForInitedGenerator(String strGeneratorID, String objectNavigator_Description_data) throws WTException;

  String getLocalizedDescrForInitedFilter(String strFilterID, String objectFilter_Description_data) throws WTException;

  Object getExportHandler(String aClassName) throws WTException;

  String[] getNavigatorTopObjectsSearchSpec(String navigatorID, Locale currLocale) throws WTException;

  String getNavigatorParamString(String navigatorID, String TopLevelObjectID) throws WTException;

  IXBObjectInfo[] findNavigatorTopObjectsBySearchSpec(String navigatorID, String[] searchParams) throws WTException;

  IXBObjectInfo[] findNavigatorTopObjectsBySearchSpec(String navigatorID, String[] searchParams, WTContainerRef ctx) throws WTException;

  Vector getListOfExportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException;

  Vector getListOfImportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException;

  IXBExpImpStatus doExport(WTContainerRef ctx, boolean bPreviewOnly, String generatorIDs[], String objectNavigator_Description_data[], String filterIDs[], String objectFilter_Description_data[], IXBStreamer dtd, String logDisplay, boolean bDetailedLog, IXBStreamer policyFile, String selectedActor, String clientFileName) throws WTException;

  IXBExpImpStatus doImport(WTContainerRef ctx, IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, String logDisplay, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, IXBStreamer pf, IXBStreamer cp, Locale currLocale) throws WTException;

  String getObjectId(Persistable obj) throws WTException;

  IXBExpImpStatus exportObjects(WTContainerRef ctx, String[] oids, ObjectExportParameters exportParams) throws WTException;
}
