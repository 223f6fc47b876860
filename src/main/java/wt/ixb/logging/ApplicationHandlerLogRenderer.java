/*
 * Writes log lines to an application export/import handler and can pass every call on to a second
 * renderer in a chain. The handler comes from the constructor or, lazily, from the environment
 * through LogHelper. List and Loggable entries are comma-joined into one message for the handler.
 * Map entries reach the handler only when they carry a "message" key. Apart from writeToFile and
 * close, each addLog overload ends by calling the same overload on forwardRenderer when it is set.
 */
package wt.ixb.logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import wt.facade.ixb.logging.Loggable;
import wt.ixb.publicforapps.ApplicationExpImportHandler;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

public class ApplicationHandlerLogRenderer implements LogRenderer {

    private ApplicationExpImportHandler handler;

    private LogRenderer forwardRenderer;

    public ApplicationHandlerLogRenderer(ApplicationExpImportHandler handler, LogRenderer forwardRenderer) {
        this.handler = handler;
        this.forwardRenderer = forwardRenderer;
    }

    public ApplicationHandlerLogRenderer(ApplicationExpImportHandler handler) {
        this.handler = handler;
    }
    /**
     * forwardRenderer stays null here, so every call stops at the handler and writeToFile returns
     * null.
     */
    public ApplicationHandlerLogRenderer() {
        handler = getHandler();
    }

    /**
     * Looks up the environment handler only once; later calls reuse the cached field.
     */
    protected ApplicationExpImportHandler getHandler() {
        if(this.handler == null)
            this.handler = LogHelper.getApplicationLogHandlerFromEnvironment();

        return handler;
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }

    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(java.util.List)
     */
    @Override
    public void addLog(List<String> map) throws WTException {
        writeLogsToHandler(map);
        if(forwardRenderer != null) forwardRenderer.addLog(map);
    }
    protected void writeLogsToHandler(String bundleName, String msgKey, Object[] params) throws WTException {
        // Passes the unlocalized bundle name, key and parameters straight to the handler;
        // IxStructuredLogger calls this after writing the localized text to log4j.
        getHandler().storeLogMessage(bundleName, msgKey, params, 200);
    }
    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#addLog(org.apache.log4j.Level, wt.facade.ixb.logging.Loggable, wt.facade.ixb.logging.Loggable)
     */
    @Override
    public void addLog(Level level, Loggable loggable, Loggable source)
    throws WTException {
        // userLog may be null (LoggingTemplate.userLog always returns null), and then nothing
        // reaches the handler, though forwarding still happens.
        List<String> lst = loggable.userLog();
        if(lst != null) {
            writeLogsToHandler(lst);
        }
        if(forwardRenderer != null) forwardRenderer.addLog(level, loggable, source);
    }

    @Override
    public void addLog(Level level, List<String> userLog, Loggable source)
            throws WTException {
        // This overload writes nothing to the handler and only forwards, so without a forward
        // renderer the entry is dropped.
        if(forwardRenderer != null) {
            forwardRenderer.addLog(level, userLog, source);
        }
    }

    @Override
    public void addLog(Level level, Map<String, Object> userLog, Loggable source)
    throws WTException {
        // Once "message" is present, every non-null value is joined, not only the message, e.g.
        // {message:"Failed", cause:"IO"} becomes "Failed,IO" in the map's iteration order.
        if(userLog.containsKey("message")) {
            List<String> writeMsg = getValuesFromMap(userLog);
            writeLogsToHandler(writeMsg);
        }
        if(forwardRenderer != null) forwardRenderer.addLog(level, userLog, source);
    }

    /* (non-Javadoc)
     * @see wt.ixb.logging.LogRenderer#writeToFile()
     */
    @Override
    public File writeToFile() throws WTException {
        if(forwardRenderer != null) {
            return forwardRenderer.writeToFile();
        }
        return null;
    }

    /**
     * @return the forwardRenderer
     */
    public LogRenderer getForwardRenderer() {
        return forwardRenderer;
    }

    /**
     * Joins without quoting or escaping, e.g. ["a","b","c"] gives "a,b,c"; an empty list leaves
     * the buffer empty, so no message is stored.
     */
    private void writeLogsToHandler(List<String> map) throws WTException {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> i = map.iterator();
        if(i.hasNext()) {
            buffer.append((String)i.next());
        }
        while(i.hasNext()) {
            buffer.append(",");
            buffer.append((String)i.next());
        }
        if(buffer.length() > 0)
            getHandler().storeLogMessage(buffer.toString());
    }

    /**
     * Drops the keys and skips null values, so only the values reach the handler.
     */
    private List<String> getValuesFromMap(Map<String, Object> dataMap) throws WTException {
        Set<Map.Entry<String, Object>> keys = dataMap.entrySet();
        List<String> userMadeMap = new ArrayList<String>();
        for(Map.Entry<String, Object> entry : keys) {
            if(entry.getValue()==null) {
                continue;
            }
            userMadeMap.add(entry.getValue().toString());
        }
        return userMadeMap;
    }
}
