/*
 * Builds a one-row, non-floating toolbar of image buttons, one per name, with up to three
 * separators. Each button click is re-sent as a new ActionEvent whose source is the panel, and it
 * goes to the listeners registered on the panel. Button images are loaded through the WTContext
 * tied to the thread group captured at construction. placeComponents must run before setEnabled or
 * isEnabled, because it fills the name and button arrays that both look up.
 */
package wt.clients.iba.definition;

import java.applet.Applet;
import java.awt.AWTEventMulticaster;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.util.WTContext;

public class ToolBarPanel extends JPanel {

    /**
     * Parallel to bNames: the button at index i was built for the name at index i.
     */
    protected JButton tbrButton[];
    protected String bNames[];
    /**
     * Head of an AWTEventMulticaster chain; null while no listener is registered.
     */
    protected ActionListener listener = null;
    protected ActionListener toolBarActionListener;
    protected Applet applet;

    private static final boolean debug = WSFDebug.CLIENTS_IBA_DEFINITION;
    private static final Logger logger = LogR.getLogger(ToolBarPanel.class.getName());

    static {
        if (debug) {
            logger.setLevel(Level.TRACE);
        }
    }

    /**
     * Captured on the constructing thread so getContext can still find that context when it is
     * called later from another thread.
     */
    private ThreadGroup contextGroup = null;

    public ToolBarPanel() {
        contextGroup = WTContext.getContext().getThreadGroup();
    }

    /**
     * s1..s3 are 1-based button positions, and a separator follows the button at that position.
     * For example, s1 = 2 becomes 1 and adds a separator after the second button. Values of 0 or
     * less match no index, and duplicate positions add only one separator. imgNames must be at
     * least as long as bNames.
     */
    protected void placeComponents(String bNames[], String imgNames[],
            int s1, int s2, int s3) {

        logger.debug(s1);
        logger.debug(s2);
        logger.debug(s3);

        setLayout(new GridLayout(1, 1));
        this.bNames = bNames;
        tbrButton = new JButton[bNames.length];

        JToolBar tbr = new JToolBar();
        tbr.setFloatable(false);

        // Must exist before the loop below, since createToolBarButton registers it on every
        // button.
        toolBarActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Re-wrapping makes the panel the event source, while the action command stays the
                // button's name.
                ActionEvent anew = new ActionEvent(ToolBarPanel.this, e.getID(), e.getActionCommand(), e.getModifiers());
                fireActionEvent(anew);
            }
        };
        // Separator positions are 1-based; convert to button indices
        s1--;
        s2--;
        s3--;

        for (int i = 0; i < bNames.length; i++) {
            tbrButton[i] = createToolBarButton(bNames[i], imgNames[i]);
            tbr.add(tbrButton[i]);
            if (i == s1 || i == s2 || i == s3) {
                logger.debug(i);
                tbr.addSeparator();
            }
        }

        add(tbr);
    }

    protected void placeComponents(String bNames[], String imgNames[]) {
        // -1 becomes -2 after the decrement, so no separator is added.
        placeComponents(bNames, imgNames, -1, -1, -1);
    }

    protected void placeComponents(String bNames[], String imgNames[], int s1) {
        placeComponents(bNames, imgNames, s1, -1, -1);
    }

    protected void placeComponents(String bNames[], String imgNames[], int s1,
            int s2) {
        placeComponents(bNames, imgNames, s1, s2, -1);
    }

    private JButton createToolBarButton(String command, String imageName) {
        // The image is resolved by name through the context for this panel's thread group.
        Image tempImg = getContext().getImage(imageName);
        JButton b = new JButton(new ImageIcon(tempImg));
        b.setActionCommand(command);
        b.setToolTipText(command);
        b.setMargin(new Insets(0, 0, 0, 0));
        // All buttons share the one listener and are told apart by their action command.
        b.addActionListener(toolBarActionListener);
        b.setSize(50, 50);
        return b;
    }

    protected WTContext getContext() {
        WTContext context = null;
        if (contextGroup != null) {
            context = WTContext.getContext(contextGroup);
        }
        // Falls back to the current thread's context when no group was captured or the group has
        // none.
        if (context == null) {
            context = WTContext.getContext();
        }
        return context;
    }

    public void addActionListener(ActionListener l) {
        listener = AWTEventMulticaster.add(listener, l);
    }

    public void removeActionListener(ActionListener l) {
        listener = AWTEventMulticaster.remove(listener, l);
    }

    protected void fireActionEvent(ActionEvent e) {
        if (listener != null) {
            listener.actionPerformed(e);
        }
    }

    /**
     * Changes only the first button whose name equals s; an unknown name changes nothing.
     */
    public void setEnabled(String s, boolean f) {

        for (int i = 0; i < bNames.length; i++) {
            if (s.equals(bNames[i])) {
                tbrButton[i].setEnabled(f);
                break;
            }
        }
    }

    public boolean isEnabled(String s) {

        for (int i = 0; i < bNames.length; i++) {
            if (s.equals(bNames[i])) {
                return (tbrButton[i].isEnabled());
            }
        }
        // Returned for a name that matches no button.
        return false;
    }
}
