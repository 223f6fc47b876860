/*
 * Records structured import/export events such as conflict resolvers, context checks, related
 * objects, exceptions, links and attribute mappings as rows sent to a shared LogRenderer. The
 * renderer comes from MainLogHelper, and when none is set this class installs an
 * ApplicationHandlerLogRenderer instead of the base class's CSVRenderer. Child loggers from
 * getLogger inherit the parent's identity chain through LoggingTemplate. Messages keyed into a
 * resource bundle are localized to log4j and also handed, unlocalized, to the application handler
 * when that renderer is active.
 */
package wt.ixb.logging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.conflict.ConflictType;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.conflictFramework.conflictResolution.IXConflictResolverIfc;
import wt.ixb.publicforapps.ApplicationExpImportHandler;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ixbResource;
import wt.log4j.LogR;
import wt.services.applicationcontext.ApplicationContext;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

public class IxStructuredLogger extends LoggingTemplate implements IxLoggingIfc
{
    public static final String IXB_RESOURCE = ixbResource.class.getName();
    
    private static final Logger LOGGER = LogR.getLogger(IxStructuredLogger.class.getName());

    public IxStructuredLogger(Class operation)
    {
        super(operation);
    }

    /**
     * Only getLogger uses this, so child loggers are always this class and always carry a parent.
     */
    private IxStructuredLogger(String operation, LoggingTemplate parent)
    {
        super(operation, parent);
    }
    
    @Deprecated
    public IxStructuredLogger(Class operationName, ApplicationExpImportHandler handler)
    {
        // The base constructor still runs, but construction always ends in
        // UnsupportedOperationException.
        this(operationName);
        throw new UnsupportedOperationException();
    }

    @Override
    public IxLoggingIfc getLogger(String opName)
    {
        return new IxStructuredLogger(opName, this);
    }

    public void logResolver(ConflictType conflictType, IXConflictResolverIfc resolver) throws WTException
    {
        // List rows go through renderer.addLog(level, list, this), which
        // ApplicationHandlerLogRenderer only forwards, so these reach a handler only through a
        // forward renderer.
        doLog(Arrays.asList(conflictType.toString(), resolver.toString()), Severity.WARNING);
    }

    public void logContextValidation(String stepContext, ApplicationContext sourceContext, ApplicationContext localContext) throws WTException
    {
        doLog(Arrays.asList(stepContext, sourceContext.toString(), localContext.toString()), Severity.INFO);
    }

    public void logRelatedObjects(Persistable persistable, Persistable existingObject) throws WTException
    {
        doLog(Arrays.asList(persistable.toString(), existingObject.toString()), Severity.INFO);
    }

    @Override
    public void logException(Exception ex) throws WTException
    {
        // A null exception is ignored.
        if(ex != null)
        {
            try 
            {
                // The base version logs a map of message and cause at ERROR; if that throws
                // WTException, the nested message is logged through the bundle instead.
                super.logException(ex);
            }
            catch(WTException e)
            {
                Object[] param = new Object[]
                { e.getLocalizedMessage(WTContext.getContext().getLocale()) };
                doLog(IXB_RESOURCE, ixbResource.NESTED_MESSAGE, param);
            }
        }
    }

    @Override
    public void logImportNotSupported(String method) throws WTException
    {
        // not supported
    }

    @Override
    public void logData(Map<String, Object> data, String msgKey, Object[] params) throws WTException
    {
        logData(data, IXB_RESOURCE, msgKey, params);
    }

    @Override
    public void logData(Map<String, Object> data, String bundlePath, String msgKey, Object[] params) throws WTException
    {
        // bundlePath and params are unused, and msgKey only picks splitting: a null key logs each
        // entry as its own one-entry map, e.g. {message:"x", id:"7"} makes two addLog calls;
        // otherwise the whole map is one row.
        if(data != null)
        {
            logMap(data, Severity.INFO, msgKey == null);
        }
    }

    private void doLog(String bundlePath, String msgKey, Object[] params) throws WTException
    {
        String localizedMessage = WTMessage.getLocalizedMessage(bundlePath, msgKey, params);
        // Writes to this class's own log4j logger at INFO, whatever renderer is current.
        LOGGER.log(Level.INFO, localizedMessage);
        if(getRenderer() instanceof ApplicationHandlerLogRenderer)
            ((ApplicationHandlerLogRenderer)getRenderer()).writeLogsToHandler(bundlePath,msgKey, params);
    }

    @Override
    public void logLink(IxbDocument ixDoc, ElementImporter importer) throws WTException
    {
        // A HashMap is used, so the order of id and role entries in the row is not fixed.
        Map<String, Object> linkObject = new HashMap<String, Object>();
        // Prefers ufid and falls back to localId; the id may still be null.
        String linkId = ixDoc.getValue("ObjectID/ufid");
        if(linkId==null)
        {
            linkId = ixDoc.getValue("ObjectID/localId");
        }
        linkObject.put(CSVRenderer.ID, linkId);
        if(importer instanceof ExpImpForLinkObject)
        {
            String[] roleRef = ((ExpImpForLinkObject)importer).getLinkEndTags();
            // Role refs are added only when the importer reports exactly two end tags; a missing
            // element still puts its key with a null value.
            if(roleRef != null && roleRef.length==2)
            {
                IxbElement roleA;
                IxbElement roleB;
                String roleARef = null;
                String roleBRef = null;
                roleA = ixDoc.getElement(roleRef[0]);
                roleB = ixDoc.getElement(roleRef[1]);
                if(roleA != null)
                {
                    roleARef = roleA.getValue("ufid");
                    if(roleARef == null)
                    {
                        roleARef = roleA.getValue("localId");
                    }
                }
                if(roleB != null)
                {
                    roleBRef = roleB.getValue("ufid");
                    if(roleBRef == null)
                    {
                        roleBRef = roleB.getValue("localId");
                    }
                }
                linkObject.put(CSVRenderer.ROLEAREF, roleARef);
                linkObject.put(CSVRenderer.ROLEBREF, roleBRef);
            }
        }
        logMap(linkObject, Severity.INFO, false);
    }

    @Override
    public void devLog(String debugMessage)
    {
        // Goes straight to LogHelper and skips the renderer.
        LogHelper.devLog(debugMessage);
    }
    @Override
    public void logMapping(String attribute, String value, String mapping)
    {
        LoggableMapping mapLog = new LoggableMapping();
        mapLog.setSourceValue(attribute);
        mapLog.setMappedValue(value);
        mapLog.setMappingType(mapping);
        try
        {
            log(mapLog, Severity.INFO);
        }
        catch(WTException ex)
        {
            // The method declares no checked exceptions, so a WTException is rethrown unchecked.
            throw new WTRuntimeException(ex);
        }
    }

    @Override
    protected LogRenderer getRenderer()
    {
        // The renderer lives in MainLogHelper so loggers in the same context share it; the first
        // logger to find none installs one for the rest.
        LogRenderer renderer = MainLogHelper.getCurrentLogger();
        if(renderer == null)
        {
            renderer = new ApplicationHandlerLogRenderer(); 
            MainLogHelper.setContextRenderer(renderer);
        }
        return renderer;
    }
}
