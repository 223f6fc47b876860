package wt.clients.ixb.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;

public class IXBExportFrameTest {
    static GeneralPanel findGeneralPanel(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof GeneralPanel)
                return (GeneralPanel) x;
            if (x instanceof Container) {
                GeneralPanel p = findGeneralPanel((Container) x);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    static JTextField findDurationField(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof FilterByTimeDialog.LimitValueTextField)
                return (JTextField) x;
            if (x instanceof Container) {
                JTextField f = findDurationField((Container) x);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    @Test
    public void exportFrameAndDateFilterDialogShow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final WTContainerRef ref = WTContainerRef.newWTContainerRef(ObjectIdentifier.newObjectIdentifier("wt.inf.container.ExchangeContainer:1"));
        final IXBExportFrame[] frame = new IXBExportFrame[1];
        final JDialog[] dialog = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new IXBExportFrame(ref);
            frame[0].setVisible(true);
        });
        try {
            assertTrue(frame[0].isShowing());
            assertTrue(frame[0].getWidth() <= 1280);
            final GeneralPanel panel = findGeneralPanel(frame[0].getContentPane());
            assertNotNull(panel);
            SwingUtilities.invokeLater(() -> {
                dialog[0] = new FilterByTimeDialog(frame[0], panel, new JList(), "filterByTime");
                dialog[0].pack();
                dialog[0].setVisible(true);
            });
            for (int i = 0; i < 100 && (dialog[0] == null || !dialog[0].isShowing()); i++)
                Thread.sleep(100);
            assertTrue(dialog[0] != null && dialog[0].isShowing());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (dialog[0] != null)
                    dialog[0].dispose();
                frame[0].dispose();
            });
        }
    }

    @Test
    public void durationFieldDropsALetter() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final WTContainerRef ref = WTContainerRef.newWTContainerRef(ObjectIdentifier.newObjectIdentifier("wt.inf.container.ExchangeContainer:1"));
        final IXBExportFrame[] frame = new IXBExportFrame[1];
        final JDialog[] dialog = new JDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new IXBExportFrame(ref);
                dialog[0] = new FilterByTimeDialog(frame[0], findGeneralPanel(frame[0].getContentPane()), new JList(), "filterByTime");
                JTextField duration = findDurationField(dialog[0].getContentPane());
                duration.setEnabled(true);
                duration.setText("12");
                duration.setCaretPosition(2);
                duration.replaceSelection("a");
                assertEquals("12", duration.getText());
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (dialog[0] != null)
                    dialog[0].dispose();
                if (frame[0] != null)
                    frame[0].dispose();
            });
        }
    }
}
