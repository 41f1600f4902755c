/*
 * Swing window for the three GoodData settings that Importer reads. The constructor fills the
 * fields from conf/gooddata.properties when that file exists, and the save button writes the field
 * values over the whole file. Both steps resolve the path against the working directory, which is
 * also where Importer.login reads it.
 */
package com.welrelia.analytics.imp;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Window that edits the GoodData settings in conf/gooddata.properties.
 */
public class ConfigFrame extends JFrame {

	private static final long serialVersionUID = 4310657315786521093L;

	private final JTextField login = new JTextField(25);

	private final JPasswordField password = new JPasswordField(25);

	private final JTextField project = new JTextField(25);

	public ConfigFrame() {
		super("Configuracao GoodData");

		File file = new File(Importer.GOODDATA_CONF);

		// A read error is only printed, so the window still opens with empty fields.
		if (file.exists()) {
			try {
				Properties conf = Importer.load(file);
				login.setText(conf.getProperty("login", ""));
				password.setText(conf.getProperty("password", ""));
				project.setText(conf.getProperty("project", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		JButton save = new JButton("Salvar");
		save.addActionListener(e -> save(file));

		setLayout(new GridLayout(4, 2, 5, 5));
		add(new JLabel("Usuario GoodData"));
		add(login);
		add(new JLabel("Senha"));
		add(password);
		add(new JLabel("Id do projeto"));
		add(project);
		// This blank filler puts the button in the right-hand column of the last grid row.
		add(new JLabel());
		add(save);

		// Closing the window by hand exits the whole program, not just this frame.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void save(File file) {
		Properties conf = new Properties();
		conf.setProperty("login", login.getText());
		conf.setProperty("password", new String(password.getPassword()));
		conf.setProperty("project", project.getText());

		// The conf folder is created first because FileOutputStream fails when the parent folder
		// is missing.
		file.getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(file)) {
			conf.store(out, "GoodData");
			System.out.println("Configuracao salva em " + file.getPath());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Erro ao salvar: " + e.getMessage());
		}
	}
}
