/*
 * Builds the CSV datasets of one tenant and period from the welrelia database and loads them into
 * a GoodData project. prepareAllFiles writes them into csv/ through a JDBC connection that is
 * opened lazily. sendFiles uploads them, and it and deleteData each log in again from the working
 * directory's settings before running a GoodData task. waitTask polls each task to its end. close
 * logs out and closes the connection, so an instance fits try-with-resources.
 */
package com.welrelia.analytics.imp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import com.welmeren.technology.jgooddata.resources.TaskStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.GDService;

/**
 * Generates the GoodData CSV datasets of a welrelia tenant and sends them to the GoodData project.
 */
public class Importer implements AutoCloseable {

	static final String GOODDATA_CONF = "conf" + File.separator + "gooddata.properties";

	/**
	 * These are the dataset names in upload order. Each one maps to csv/dataset.<name>.csv and is
	 * also the name GoodData uses for the dataset.
	 */
	private static final String[] DATASETS = { "documento", "solicitacao", "author", "place", "events" };

	private static final long SLEEP_TASK = 3000;

	private final File installDir;

	private final Long tenantId;

	private final Date startDate;

	private final Date endDate;

	private Connection connection;

	private GDService service;

	private String project;

	public Importer(File installDir, Long tenantId, Date startDate, Date endDate) {
		this.installDir = installDir;
		this.tenantId = tenantId;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Writes the five datasets of the tenant and period into csv/, replacing the old files.
	 */
	public void prepareAllFiles() throws Exception {
		new File("csv").mkdirs();

		// The old files are deleted first, so files from an earlier run do not remain if a later
		// step throws.
		ECMGDData.deleteDocumentCSV();
		ECMGDData.deleteProcesCSV();
		SocialGDData.deleteAuthorCSV();
		SocialGDData.deletePlaceCSV();
		SocialGDData.deleteEventCSV();

		Connection con = getConnection();

		System.out.println("Gerando dataset.documento.csv");
		ECMGDData.createDocumentCSV(con, tenantId, startDate, endDate);
		System.out.println("Gerando dataset.solicitacao.csv");
		ECMGDData.createProcesCSV(con, tenantId, startDate, endDate);
		System.out.println("Gerando dataset.author.csv");
		SocialGDData.createAuthorCSV(con, tenantId, startDate, endDate);
		System.out.println("Gerando dataset.place.csv");
		SocialGDData.createPlaceCSV(con, tenantId, startDate, endDate);
		System.out.println("Gerando dataset.events.csv");
		SocialGDData.createEventCSV(con, tenantId, startDate, endDate);
	}

	/**
	 * Loads each dataset found in csv/ into the GoodData project.
	 */
	public void sendFiles() throws Exception {
		login();

		for (String name : DATASETS) {
			File csv = new File("csv" + File.separator + "dataset." + name + ".csv");

			// A dataset whose CSV is absent is skipped instead of failing the whole upload.
			if (!csv.exists()) {
				continue;
			}

			System.out.println("Enviando " + csv.getName());

			JSONObject manifest = new JSONObject(service.getSLIManifest(project, name));

			ByteArrayOutputStream zip = new ByteArrayOutputStream();

			// The zip is built in memory and closed before toByteArray, because closing writes the
			// archive's central directory. upload_info.json wraps the manifest under
			// dataSetSLIManifest, and the CSV entry takes the name from the manifest's file field.
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("upload_info.json"));
				out.write(new JSONObject().put("dataSetSLIManifest", manifest).toString().getBytes("UTF-8"));
				out.putNextEntry(new ZipEntry(manifest.getString("file")));
				Files.copy(csv.toPath(), out);
			}

			// The upload name is the dataset name, an underscore and the current millisecond
			// count, so repeated runs get distinct names.
			String task = service.uploadData(project, name + "_" + System.currentTimeMillis(), new ByteArrayInputStream(zip.toByteArray()));

			System.out.println("Dataset " + name + ": " + waitTask(task));
		}
	}

	/**
	 * Deletes data of the GoodData project with a MAQL statement.
	 */
	public void deleteData(String maql) throws Exception {
		login();

		System.out.println("Exclusao: " + waitTask(service.deleteData(project, maql)));
	}

	private Connection getConnection() throws Exception {
		if (connection == null) {
			// Database settings come from the installation directory, while the GoodData settings
			// are read from the working directory.
			Properties conf = load(new File(installDir, "conf" + File.separator + "database.properties"));
			connection = DriverManager.getConnection(conf.getProperty("url"), conf.getProperty("user"), conf.getProperty("password"));
		}
		return connection;
	}

	private void login() throws Exception {
		Properties conf = load(new File(GOODDATA_CONF));
		project = conf.getProperty("project");
		service = GDContext.getInstance();
		// GDLibraryTest shows that uploadData needs this four-argument login with true; after the
		// three-argument login it throws GDMissingRequiedAttributeException.
		service.login(conf.getProperty("login"), conf.getProperty("password"), false, true);
	}

	private TaskStatus waitTask(String task) throws Exception {
		TaskStatus status = service.getTaskStatus(project, task);

		// Polling continues while the task is queued or running, and returns the first other
		// status, such as OK or ERROR; there is no time limit.
		while (status == TaskStatus.RUNNING || status == TaskStatus.PREPARED) {
			Thread.sleep(SLEEP_TASK);
			status = service.getTaskStatus(project, task);
		}
		return status;
	}

	static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	@Override
	public void close() throws Exception {
		// Only a live session is logged out, so close can follow a run that never logged in.
		if (service != null && service.isLogged()) {
			service.logout(service.getGDSession().getUserId());
		}
		service = null;

		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
