package com.welmeren.technology.jgooddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmeren.technology.jgooddata.resources.TaskStatus;
import com.welmeren.technology.jgooddata.service.GDContext;
import com.welmeren.technology.jgooddata.service.GDService;
import com.welrelia.analytics.imp.TestSupport;

/** A stand-in whose TT tokens live one second; a JVM of its own, as the library reads its URLs once. */
public class GDTokenTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void callAfterTheTTTokenExpiredRefreshesIt() throws Exception {
		// "1" makes TT tokens last one second.
		String url = TestSupport.standIn(temp.getRoot(), "1");
		System.setProperty("gooddata.api.url", url);
		System.setProperty("gooddata.webdav.url", url + "/uploads");
		GDService service = GDContext.getInstance();
		service.login(GDLibraryTest.LOGIN, GDLibraryTest.PASSWORD, false);
		String expired = service.getGDSession().getTTToken();
		// 1.5 s is past the one-second lifetime, so the token held is now expired.
		Thread.sleep(1500);
		// The call must renew the token and still return all five data sets.
		assertEquals(5, service.listDataSets(GDLibraryTest.PROJECT).size());
		assertNotEquals(expired, service.getGDSession().getTTToken());
		// Upload credentials, which uploadData needs.
		service.login(GDLibraryTest.LOGIN, GDLibraryTest.PASSWORD, false, true);
		String manifest = service.getSLIManifest(GDLibraryTest.PROJECT, "place");
		Thread.sleep(1500);
		// the pull finds the token expired: the upload is sent again whole
		String task = service.uploadData(GDLibraryTest.PROJECT, "place", GDLibraryTest.zip(manifest, GDLibraryTest.header(manifest)));
		assertEquals(TaskStatus.OK, service.getTaskStatus(GDLibraryTest.PROJECT, task));
	}
}
