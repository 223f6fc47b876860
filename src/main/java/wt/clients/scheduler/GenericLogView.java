package wt.clients.scheduler;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.clients.gui.MessageDialog;
import wt.clients.util.WTMultiList;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.SchedulingHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;

public class GenericLogView extends Frame {

    private static final String RESOURCE = "wt.clients.scheduler.SchedPanelResources";

    private final GenericLogInfo logInfo;
    private final String format;
    private final ResourceBundle rb;

    WTMultiList logList = new WTMultiList();
    Button closeButt = new Button();

    public GenericLogView(GenericLogInfo logInfo, String format) {
        this.logInfo = logInfo;
        this.format = format;
        rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
        setLayout(new BorderLayout());
        setTitle(MessageFormat.format(rb.getString("600"), logInfo.getItemName()));
        String header = logHeader();
        if (header != null)
            add(new Label(header), BorderLayout.NORTH);
        add(logList, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        closeButt.setLabel(rb.getString("605"));
        closeButt.addActionListener(e -> dispose());
        buttons.add(closeButt);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                dispose();
            }
        });
        try {
            logList.setHeadings(new String[] { rb.getString("601"), rb.getString("602"), rb.getString("603"), rb.getString("604") });
            logList.setColumnSizes(new String[] { "150", "150", "100", "300" });
            fillList();
        } catch (PropertyVetoException pve) {
            new MessageDialog(this, true, pve.getLocalizedMessage()).show();
        } catch (WTException wte) {
            new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        }
        setSize(720, 320);
    }

    private String logHeader() {
        try {
            return ResourceBundle.getBundle(logInfo.getLogRB(), WTContext.getContext().getLocale()).getString("schedulelogheader");
        } catch (MissingResourceException mre) {
            return null;
        }
    }

    private void fillList() throws WTException {
        int row = 0;
        for (Enumeration e = SchedulingHelper.service.getItemHistories(logInfo.getItem()); e.hasMoreElements(); row++) {
            ScheduleHistory history = (ScheduleHistory) e.nextElement();
            SchedStatusInfo status = history.getInstanceStatus();
            logList.addTextCell(row, 0, formatTime(history.getExecutionStartTime()));
            logList.addTextCell(row, 1, formatTime(history.getCompletionTime()));
            logList.addTextCell(row, 2, status == null ? "" : status.getCode());
            logList.addTextCell(row, 3, status == null || status.getSummaryMessage() == null ? "" : status.getSummaryMessage().getLocalizedMessage());
        }
    }

    private String formatTime(Timestamp time) {
        return time == null ? "" : WTStandardDateFormat.format(time, format);
    }
}
