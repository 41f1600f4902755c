package com.welrelia.analytics.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the program and the GoodData stand-in as a user runs them, each in a java process of its own, and makes a
 * welrelia installation whose database is H2.
 */
public class TestSupport {

	public static final File BASEDIR = new File(System.getProperty("basedir", "."));

	public record Run(int code, String out) {
	}

	private static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/** Runs Main in the working directory with the JVM options and the arguments, until it ends. */
	public static Run main(File dir, List<String> options, String... args) throws Exception {
		// The child gets the test's class path, so it finds Main and the H2 driver.
		List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
		command.addAll(options);
		command.add(Main.class.getName());
		command.addAll(List.of(args));
		// Standard error is merged into out. All output is read before waitFor, so a full pipe
		// can't stall the child.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), out);
	}

	/** Makes dir a welrelia installation: an H2 database with stubs/welrelia/schema.sql and rows.sql, and its conf/database.properties. */
	public static File installation(File dir) throws Exception {
		// The absolute path lets the child reach the database from its own working directory.
		String url = "jdbc:h2:" + new File(dir, "welrelia").getAbsolutePath();
		// The connection closes before Main starts, so the child process can open the same H2
		// file.
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
			st.execute("RUNSCRIPT FROM '" + new File(BASEDIR, "stubs/welrelia/schema.sql").getAbsolutePath() + "'");
			st.execute("RUNSCRIPT FROM '" + new File(BASEDIR, "src/test/resources/rows.sql").getAbsolutePath() + "'");
		}
		new File(dir, "conf").mkdirs();
		Files.writeString(new File(dir, "conf/database.properties").toPath(), "url=" + url + "\nuser=sa\npassword=\n");
		return dir;
	}

	/**
	 * Starts stubs/gooddata/GoodDataStandIn.java on a free port with its standin.properties and the TT token lifetime,
	 * its output in dir/standin.log; returns its URL once it answers.
	 */
	public static String standIn(File dir, String ttLifetime) throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(new File(BASEDIR, "stubs/gooddata/standin.properties"))) {
			conf.load(in);
		}
		conf.setProperty("tt.lifetime", ttLifetime);
		File file = new File(dir, "standin.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			conf.store(out, null);
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process process = new ProcessBuilder(java(), "-Dstandin.properties=" + file, new File(BASEDIR, "stubs/gooddata/GoodDataStandIn.java").getPath(), "" + port)
				.redirectErrorStream(true).redirectOutput(new File(dir, "standin.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 150; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return "http://localhost:" + port;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("GoodData stand-in did not start: " + Files.readString(new File(dir, "standin.log").toPath()));
	}
}
