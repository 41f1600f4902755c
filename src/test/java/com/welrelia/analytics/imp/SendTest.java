package com.welrelia.analytics.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welrelia.analytics.imp.TestSupport.Run;

/** Main's enviar, full run and deletar against the GoodData stand-in, whose output tells each dataset's rows. */
public class SendTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static String install;

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		install = TestSupport.installation(temp.newFolder("welrelia")).getPath();
		url = TestSupport.standIn(temp.getRoot(), "600");
	}

	private static String standInLog() throws Exception {
		return Files.readString(new File(temp.getRoot(), "standin.log").toPath());
	}

	/** Runs Main in a new working directory whose conf/gooddata.properties names the stand-in's account and project. */
	private static Run main(File work, String... args) throws Exception {
		new File(work, "conf").mkdirs();
		Files.writeString(new File(work, "conf/gooddata.properties").toPath(), "login=analytics@welrelia.example\npassword=standin\nproject=welrelia\n");
		Run run = TestSupport.main(work, List.of("-Dgooddata.api.url=" + url, "-Dgooddata.webdav.url=" + url + "/uploads"), args);
		assertEquals(run.out(), 0, run.code());
		return run;
	}

	/** Asserts that the stand-in loaded, after its output's offset, the rows of the dataset's CSV, and that Main saw OK. */
	private static void assertLoaded(File work, Run run, int offset, String name) throws Exception {
		int rows = Files.readAllLines(new File(work, "csv/dataset." + name + ".csv").toPath()).size() - 1;
		assertTrue(standInLog().substring(offset), standInLog().substring(offset).contains("dataset." + name + ": " + rows + " linhas"));
		assertTrue(run.out(), run.out().contains("Dataset " + name + ": OK"));
	}

	@Test
	public void fullRunGeneratesAndSendsEveryDataSet() throws Exception {
		File work = temp.newFolder();
		int offset = standInLog().length();
		Run run = main(work, install, "1", "01/01/2013", "31/12/2013");
		for (String name : List.of("documento", "solicitacao", "author", "place", "events")) {
			assertLoaded(work, run, offset, name);
		}
	}

	@Test
	public void sendLoadsTheDataSetsInCsv() throws Exception {
		File work = temp.newFolder();
		main(work, install, "1", "01/01/2013", "31/12/2013", "gerar");
		// With the events CSV gone, enviar must still load the other four datasets and must not
		// mention events in its output at all.
		new File(work, "csv/dataset.events.csv").delete();
		int offset = standInLog().length();
		Run run = main(work, install, "1", "01/01/2013", "31/12/2013", "enviar");
		for (String name : List.of("documento", "solicitacao", "author", "place")) {
			assertLoaded(work, run, offset, name);
		}
		assertFalse(run.out().contains("Dataset events"));
	}

	@Test
	public void deleteEmptiesTheDataSet() throws Exception {
		int offset = standInLog().length();
		Run run = main(temp.newFolder(), install, "1", "deletar", "DELETE FROM {attr.documento.factsof}");
		assertTrue(run.out(), run.out().contains("Exclusao: OK"));
		assertTrue(standInLog().substring(offset).contains("dataset.documento: 0 linhas"));
	}
}
