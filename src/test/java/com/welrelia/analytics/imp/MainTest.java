/*
 * Checks how Main, run through TestSupport.main, rejects bad command lines and reports a failed
 * import through its exit code.
 */
package com.welrelia.analytics.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welrelia.analytics.imp.TestSupport.Run;

public class MainTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The trimmed output must be exactly the message, and the exit code must be nonzero.
	 */
	private static void assertRefused(String message, String... args) throws Exception {
		Run run = TestSupport.main(temp.getRoot(), List.of(), args);
		assertEquals(message, run.out().trim());
		assertNotEquals(0, run.code());
	}

	@Test
	public void wrongArgumentsPrintTheirMessage() throws Exception {
		String dir = temp.getRoot().getPath();
		// With three arguments instead of four, only the first line of the usage text is compared.
		Run usage = TestSupport.main(temp.getRoot(), List.of(), dir, "1", "01/01/2013");
		assertEquals("Informe o diretorio de instalacao do welrelia, o id do tenant, a data inicial e a data final", usage.out().split("\n")[0]);
		assertNotEquals(0, usage.code());
		assertRefused("Diretorio " + new File(dir, "nope") + " invalido", new File(dir, "nope").getPath(), "1", "01/01/2013", "31/12/2013");
		assertRefused("Id do tenant um invalido", dir, "um", "01/01/2013", "31/12/2013");
		// Dates are accepted only in the day/month/year form that the other calls use.
		assertRefused("Data 2013-01-01 invalida", dir, "1", "2013-01-01", "31/12/2013");
		assertRefused("Acao gera invalida", dir, "1", "01/01/2013", "31/12/2013", "gera");
	}

	@Test
	public void failedImportExitsWithError() throws Exception {
		// the directory has no conf/database.properties
		Run run = TestSupport.main(temp.getRoot(), List.of(), temp.getRoot().getPath(), "1", "01/01/2013", "31/12/2013", "gerar");
		assertNotEquals(run.out(), 0, run.code());
	}
}
