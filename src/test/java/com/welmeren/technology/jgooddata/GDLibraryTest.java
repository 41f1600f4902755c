/*
 * Exercises the GoodData client library through one shared GDService against a local test server
 * that TestSupport.standIn starts in a temporary folder. The class setup points the library's API
 * and WebDAV URLs at that server before the first GDContext.getInstance call, and the After hook
 * logs out, so each test starts without a session. zip and header build upload archives in the
 * same layout as Importer.sendFiles, and GDTokenTest uses them too.
 */
package com.welmeren.technology.jgooddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmeren.technology.jgooddata.exception.GDInvalidLoginException;
import com.welmeren.technology.jgooddata.exception.GDMissingRequiedAttributeException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.internal.util.GDUtils;
import com.welmeren.technology.jgooddata.resources.GDProject;
import com.welmeren.technology.jgooddata.resources.GDResource;
import com.welmeren.technology.jgooddata.resources.GDSession;
import com.welmeren.technology.jgooddata.resources.GDStatus;
import com.welmeren.technology.jgooddata.resources.GDUser;
import com.welmeren.technology.jgooddata.resources.TaskStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.GDService;
import com.welrelia.analytics.imp.TestSupport;

/** The library's jobs through GDContext, against the GoodData stand-in. */
public class GDLibraryTest {

	/**
	 * These are the account, password and project that the test server accepts, and GDTokenTest
	 * reuses them.
	 */
	static final String LOGIN = "analytics@welrelia.example";

	static final String PASSWORD = "standin";

	static final String PROJECT = "welrelia";

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static GDService service;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The second argument is the TT token lifetime in seconds, as GDTokenTest shows with 1, so
		// 600 keeps tokens valid for this whole class.
		String url = TestSupport.standIn(temp.getRoot(), "600");
		// These must be set before getInstance, since the library reads these URLs only once per
		// JVM.
		System.setProperty("gooddata.api.url", url);
		System.setProperty("gooddata.webdav.url", url + "/uploads");
		service = GDContext.getInstance();
	}

	/**
	 * The service is static and shared, so without this a session from one test would carry over
	 * into the next.
	 */
	@After
	public void logout() throws Exception {
		if (service.isLogged()) {
			service.logout(service.getGDSession().getUserId());
		}
	}

	@Test
	public void loginFindsTheUserAndLogsOut() throws Exception {
		try {
			service.login(LOGIN, "errada", false);
			fail();
		} catch (GDInvalidLoginException e) {
		}
		service.login(LOGIN, PASSWORD, false);
		GDUser user = service.getLoggedUser();
		assertEquals(LOGIN, user.getLogin());
		assertEquals("Analytics Welrelia", user.getFirstName() + " " + user.getLastName());
		assertEquals("Welrelia", user.getCompany());
		assertNotNull(user.getCreated());
		// getInstance with a session, on a thread whose service has none yet, works with that session
		GDSession session = service.getGDSession();
		// get() rethrows any failure from the common-pool thread, so a GoodDataException wrapped
		// there fails this test.
		assertEquals(LOGIN, CompletableFuture.supplyAsync(() -> {
			try {
				GDContext.getInstance();
				return GDContext.getInstance(session).getLoggedUser().getLogin();
			} catch (GoodDataException e) {
				throw new IllegalStateException(e);
			}
		}).get());
		service.logout(user.getId());
		assertFalse(service.isLogged());
		// the next login's user is looked up anew
		service.login(LOGIN, PASSWORD, false);
		assertNotSame(user, service.getLoggedUser());
	}

	@Test
	public void datesParseOnManyThreadsAtOnce() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Callable<Boolean>> parses = new ArrayList<>();
		for (int i = 0; i < 4000; i++) {
			// The strings are in yyyy-MM-dd HH:mm:ss form, with the year from 2010 to 2029, the
			// month from 01 to 09, the day and hour from 10 to 19, the minute from 30 to 39 and
			// the second from 00 to 09, so the inputs vary in every field.
			String date = "20" + (10 + i % 20) + "-0" + (1 + i % 9) + "-1" + (i % 10) + " 1" + (i % 10) + ":3" + (i % 10) + ":0" + (i % 10);
			// The expected values are parsed here on one thread, since one SimpleDateFormat
			// instance must not be used by several threads at once; only parseDateString runs
			// concurrently.
			Date expected = format.parse(date);
			parses.add(() -> expected.equals(GDUtils.parseDateString(date)));
		}
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			for (Future<Boolean> parse : threads.invokeAll(parses)) {
				assertTrue(parse.get());
			}
		} finally {
			threads.shutdown();
		}
	}

	@Test
	public void projectNeedsTheAuthorizationToken() throws Exception {
		service.login(LOGIN, PASSWORD, false);
		GDProject project = new GDProject();
		// The non-ASCII title checks that createProject and findProject keep the text unchanged.
		project.setTitle("Análise 分析");
		project.setSummary("Projeto de teste");
		// The authorization token is held by GDContext, not the session, and createProject refuses
		// to run without it; the test restores a value right after.
		GDContext.setAuthorizationToken(null);
		try {
			service.createProject(project);
			fail();
		} catch (GDMissingRequiedAttributeException e) {
		}
		GDContext.setAuthorizationToken("standin-token");
		String id = service.createProject(project);
		GDProject found = service.findProject(id);
		assertEquals("Análise 分析", found.getTitle());
		assertEquals(GDStatus.ENABLED, found.getStatus());
		assertEquals(service.getGDSession().getUserId(), found.getAuthorId());
		service.deleteProject(id);
		try {
			service.findProject(id);
			fail();
		} catch (GoodDataException e) {
		}
	}

	@Test
	public void dataSetsAndReports() throws Exception {
		service.login(LOGIN, PASSWORD, false);
		Set<String> titles = new HashSet<>();
		for (GDResource resource : service.listDataSets(PROJECT)) {
			titles.add(resource.getTitle());
		}
		assertEquals(Set.of("documento", "solicitacao", "author", "place", "events"), titles);
		titles.clear();
		for (GDResource resource : service.listReports(PROJECT)) {
			titles.add(resource.getTitle());
		}
		assertEquals(Set.of("Documentos por assunto", "Solicitacoes por status"), titles);

		JSONObject manifest = new JSONObject(service.getSLIManifest(PROJECT, "documento"));
		// The file field gives the name of the CSV entry that Importer.sendFiles puts in its zip,
		// and each of the 19 parts is one CSV column.
		assertEquals("dataset.documento.csv", manifest.getString("file"));
		assertEquals(19, manifest.getJSONArray("parts").length());
		Map<String, String> template = unzip(service.getDataSetTemplate(PROJECT, "documento"));
		// The template is a zip that holds upload_info.json and a CSV whose first line is the
		// column header.
		assertTrue(template.get("dataset.documento.csv").startsWith("d_documento_documentoassunto.nm_documentoassunto,"));
		assertTrue(template.containsKey("upload_info.json"));

		// Filters become the query string before the fragment, and report id 42 becomes obj/42 in
		// the report path. For example, P&D #1 turns into P%26D+%231: & becomes %26, the space
		// becomes + and # becomes %23.
		assertEquals("https://bi-portal.example/reportWidget.html?ano=2013#project=/gdc/projects/" + PROJECT + "&report=/gdc/md/" + PROJECT + "/obj/42&title=yes",
				service.findReportGraphURI(PROJECT, "42", Map.of("ano", "2013")));
		// a filter's value is encoded in the query string
		assertEquals("https://bi-portal.example/reportWidget.html?area=P%26D+%231#project=/gdc/projects/" + PROJECT + "&report=/gdc/md/" + PROJECT + "/obj/42&title=yes",
				service.findReportGraphURI(PROJECT, "42", Map.of("area", "P&D #1")));
	}

	@Test
	public void uploadLoadsOnlyTheDataSetColumns() throws Exception {
		service.login(LOGIN, PASSWORD, false);
		String manifest = service.getSLIManifest(PROJECT, "author");
		// After the three-argument login, uploadData throws GDMissingRequiedAttributeException.
		try {
			service.uploadData(PROJECT, "sem-credenciais", zip(manifest, ""));
			fail();
		} catch (GDMissingRequiedAttributeException e) {
		}
		service.login(LOGIN, PASSWORD, false, true);
		StringBuilder csv = new StringBuilder(header(manifest));
		// This data row is all quoted and has one value for each of the twelve manifest columns.
		csv.append("\n\"0\",\"0\",\"0\",\"0\",\"2013-02-10\",\"2\",\"0\",\"6\",\"1\",\"0\",\"Ana Souza\",\"1\"");
		// Open sockets are counted before the uploads, so the later checks can show that uploads
		// release their connections, including failed ones.
		long sockets = sockets();
		assertEquals(TaskStatus.OK, service.getTaskStatus(PROJECT, service.uploadData(PROJECT, "author-ok", zip(manifest, csv.toString()))));
		// the WebDAV connection is closed once the upload is done
		assertEquals(sockets, sockets());
		// A CSV with a single column in place of the manifest's header gives a task in ERROR
		// rather than an exception.
		assertEquals(TaskStatus.ERROR, service.getTaskStatus(PROJECT, service.uploadData(PROJECT, "author-erro", zip(manifest, "f_author.nm_name\n\"Ana\""))));
		GDContext.setCredentials(LOGIN, "errada");
		try {
			service.uploadData(PROJECT, "author-senha", zip(manifest, csv.toString()));
			fail();
		} catch (GoodDataException e) {
		}
		assertEquals(sockets, sockets());
	}

	/** The sockets this JVM holds open. */
	private static long sockets() throws Exception {
		// This reads Linux's /proc/self/fd, whose entries link to a target beginning with socket:
		// for each open socket.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	/** The CSV header of the manifest's columns. */
	static String header(String manifest) {
		// Each part's columnName is joined with commas in manifest order, so columns a and b give
		// a,b, with no trailing newline.
		JSONArray parts = new JSONObject(manifest).getJSONArray("parts");
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < parts.length(); i++) {
			csv.append(i > 0 ? "," : "").append(parts.getJSONObject(i).getString("columnName"));
		}
		return csv.toString();
	}

	static InputStream zip(String manifest, String csv) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("upload_info.json"));
			// The raw manifest text is wrapped in a dataSetSLIManifest object, and the CSV entry
			// takes the manifest's file name.
			zip.write(("{\"dataSetSLIManifest\":" + manifest + "}").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry(new JSONObject(manifest).getString("file")));
			zip.write(csv.getBytes(StandardCharsets.UTF_8));
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static Map<String, String> unzip(InputStream in) throws Exception {
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// readAllBytes stops at the end of the current entry, so each map value is one
				// entry's whole text, keyed by its name.
				files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return files;
	}
}
