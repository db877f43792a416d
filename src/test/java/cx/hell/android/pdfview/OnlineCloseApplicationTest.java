/*
 * Checks that a wrong online login finishes the activity when the server answers with
 * CloseApplication 1. It also checks that the Server option makes the reader use the /app/pdfdrm
 * path.
 */
package cx.hell.android.pdfview;

import static cx.hell.android.pdfview.Documents.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DrmServer;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OnlineCloseApplicationTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void wrongLoginClosesWhenServerSaysSo() throws Exception
	{
		// Fields: serial, file ID, name, password, open key, deny print, deny clip copy, close
		// application; the last field of 1 is what ends the flow.
		Documents.drmServer(folder.getRoot(), "SN-1 DOC-9 bob hunter2 key-bob 0 0 1");

		OpenFileActivity activity = OpenDocument.start(
			Documents.onlinePdf(folder.getRoot(), "%VeryPDFDRM_Server:" + hex("VeryPDF")), "login:bob:wrong", "ok");

		assertEquals(Arrays.asList(
			"[dialog] Login", "> login:bob:wrong", "[dialog] Login failed: Wrong username or password.", "> ok"), OpenDocument.shown);
		assertTrue(DrmServer.served.contains("/app/pdfdrm/OpenDocument.php bob"));
		assertTrue(activity.isFinishing());
		// The failed login leaves no open key behind.
		assertEquals("", VeryPDFGlobalData.strOpenPassword);
	}
}
