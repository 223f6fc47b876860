package wt.clients.filevault;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class AdminAddVault {

    private static final int ORIGIN = 50;
    private static final int STEP = 25;
    private static int offset = 0;

    public static synchronized void setDisplayLocation(Component component) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = ORIGIN + offset;
        int y = ORIGIN + offset;
        offset += STEP;
        if (x + STEP >= screen.width / 2 || y + STEP >= screen.height / 2)
            offset = 0;
        component.setLocation(x, y);
    }
}
