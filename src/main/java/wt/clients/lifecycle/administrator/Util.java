package wt.clients.lifecycle.administrator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import wt.clients.gui.ExceptionDialog;
import wt.clients.gui.MessageDialog;
import wt.fc.ReferenceFactory;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class Util {

    private static final String SYSTEM_FOLDER = "/System";

    private static final String HELP_RESOURCE = "wt.clients.lifecycle.administrator.LifeCycleAdminHelpRB";

    private static HelpSystem helpSystem;

    public static Folder getUserSystemFolder(WTContainerRef containerRef) throws WTException {
        return FolderHelper.service.getFolder(SYSTEM_FOLDER, containerRef);
    }

    public static Folder getSystemFolder(WTContainerRef containerRef) throws WTException {
        return getUserSystemFolder(containerRef);
    }

    public static Folder getSystemFolder() throws WTException {
        return getUserSystemFolder(getContext());
    }

    public static WTContainerRef getContext() {
        try {
            String containerOid = WTContext.getContext().getParameter("containerOid");
            if (containerOid != null && containerOid.length() > 0)
                return WTContainerRef.newWTContainerRef((WTContainer) new ReferenceFactory().getReference(containerOid).getObject());
            return WTContainerHelper.service.getExchangeRef();
        }
        catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public static Frame getParentFrame(Component component) {
        Container parent = component.getParent();
        while (parent != null && !(parent instanceof Frame))
            parent = parent.getParent();
        return (Frame) parent;
    }

    public static void displayException(Throwable throwable) {
        new ExceptionDialog(WTContext.getContext().getApplet(), true, throwable).setVisible(true);
    }

    public static void displayException(Component parent, Throwable throwable) {
        if (parent instanceof Frame || (parent != null && parent.getParent() != null))
            new ExceptionDialog(parent, true, throwable).setVisible(true);
        else
            displayException(throwable);
    }

    public static void displayException(Throwable throwable, String title) {
        new ExceptionDialog(WTContext.getContext().getApplet(), true, throwable, title).setVisible(true);
    }

    public static void displayMessage(String title, String message) {
        displayMessage(WTContext.getContext().getApplet(), title, message);
    }

    public static void displayMessage(Component parent, String title, String message) {
        new MessageDialog(parent, title, true, message).setVisible(true);
    }

    public static void showHelp(String topicKey) {
        try {
            if (helpSystem == null) {
                WTContext context = WTContext.getContext();
                helpSystem = new NFHelpSystem("LifeCycleAdministrator", context.getAppletContext(), context.getCodeBase(), "OnlineHelp",
                        ResourceBundle.getBundle(HELP_RESOURCE, context.getLocale()));
            }
            helpSystem.showHelp(topicKey);
        }
        catch (PropertyVetoException e) {
            displayException(e);
        }
    }
}
