/*
 * Writes a settings file, opens ConfigFrame on the Swing event thread, reads its fields, types new
 * values, clicks save and reads the file back.
 */
package com.welrelia.analytics.imp;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs in surefire's working directory, target/work, where the window reads and writes conf/gooddata.properties. */
public class ConfigFrameTest {

	/**
	 * Walks the tree depth-first and collects text fields and buttons in the order they were
	 * added. A JPasswordField is a JTextField, so the list is login, password, project, then the
	 * save button.
	 */
	private static void collect(Container container, List<Component> found) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTextField || component instanceof JButton) {
				found.add(component);
			}
			if (component instanceof Container) {
				collect((Container) component, found);
			}
		}
	}

	@Test
	public void opensWithSavedValuesAndSavesTypedOnes() throws Exception {
		new File("conf").mkdirs();
		// The file has to exist before the frame is built, because only the constructor reads it.
		Files.writeString(new File(Importer.GOODDATA_CONF).toPath(), "login=ana@welrelia.example\npassword=antiga\nproject=p1\n");
		ConfigFrame[] frame = new ConfigFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new ConfigFrame());
		List<Component> fields = new ArrayList<>();
		collect(frame[0].getContentPane(), fields);

		assertEquals("ana@welrelia.example", ((JTextField) fields.get(0)).getText());
		assertEquals("antiga", ((JTextField) fields.get(1)).getText());
		assertEquals("p1", ((JTextField) fields.get(2)).getText());

		// doClick runs the save listener before returning, and dispose does not trigger
		// EXIT_ON_CLOSE. As a result, the JVM keeps running and the file is complete once
		// invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) fields.get(0)).setText("bruno@welrelia.example");
			((JTextField) fields.get(1)).setText("nova");
			((JTextField) fields.get(2)).setText("p2");
			((JButton) fields.get(3)).doClick();
			frame[0].dispose();
		});
		Properties saved = Importer.load(new File(Importer.GOODDATA_CONF));
		assertEquals("bruno@welrelia.example", saved.getProperty("login"));
		assertEquals("nova", saved.getProperty("password"));
		assertEquals("p2", saved.getProperty("project"));
	}
}
