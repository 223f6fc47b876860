package wt.clients.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.junit.Test;

import wt.folder.Cabinet;

/** The folder browser tells its listeners how it closed: OK with the chosen entry, or Cancel. */
public class WTFolderBrowserDialogLinkTest {

	@Test
	public void sendsOkWithTheChosenEntryAndCancel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("WTFolderBrowserDialogLink test");
		Cabinet cabinet = new Cabinet();
		cabinet.setName("Designs");
		java.util.List<WTFolderBrowserEventLink> events = new ArrayList<>();
		try {
			for (String command : new String[] {"Cancel", "Ok"})
				EventQueue.invokeAndWait(() -> {
					WTFolderBrowserDialogLink browser = new WTFolderBrowserDialogLink(frame, false);
					browser.setCabinets(new Cabinet[] {cabinet});
					browser.addListener(events::add);
					browser.setVisible(true);
					find(browser, List.class, 0).select(0);
					Button button = find(browser, Button.class, command.equals("Ok") ? 0 : 1);
					button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, command));
				});
			assertEquals(2, events.size());
			assertEquals(WTFolderBrowserEventLink.CANCEL, events.get(0).getType());
			assertEquals(WTFolderBrowserEventLink.OK, events.get(1).getType());
			assertSame(cabinet, events.get(1).getFolderBrowser().getFolderEntry());
		}
		finally {
			frame.dispose();
		}
	}

	private static <T extends Component> T find(Container container, Class<T> type, int index) {
		java.util.List<T> found = new ArrayList<>();
		collect(container, type, found);
		return found.get(index);
	}

	private static <T extends Component> void collect(Container container, Class<T> type, java.util.List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect((Container) c, type, found);
		}
	}
}
