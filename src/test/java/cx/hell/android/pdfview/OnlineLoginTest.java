/*
 * Checks the full online flow. The server rejects a wrong password and accepts the right one,
 * which hands on the open key and the deny flags. A print request is then refused through the
 * server, and closing sends CloseDocument. The password's hex must never appear in the log.
 */
package cx.hell.android.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.DrmServer;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void serverChecksLoginHandsOnKeyAndPoliciesAnswersPrintAndHearsClose() throws Exception
	{
		// Deny print and deny clip copy are 1, and close application is 0, so the wrong login
		// leaves the activity running.
		Documents.drmServer(folder.getRoot(), "SN-1 DOC-9 alice secret open-9 1 1 0");

		OpenFileActivity activity = OpenDocument.start(Documents.onlinePdf(folder.getRoot()),
			"login:alice:wrong", "ok", "login:alice:secret", "ok", "ok");

		assertEquals(Arrays.asList(
			"[dialog] Login", "> login:alice:wrong", "[dialog] Login failed: Wrong username or password.", "> ok",
			"[dialog] Login", "> login:alice:secret", "[dialog] Welcome: Document opened for alice.", "> ok"), OpenDocument.shown);
		assertFalse(activity.isFinishing());
		assertEquals("open-9", VeryPDFGlobalData.strOpenPassword);
		// These flags come from the server's OpenDocument answer, not from the document's option
		// lines.
		assertEquals(1, VeryPDFGlobalData.VeryPDF_IsCurrentFileDenyPrint());
		assertEquals(1, VeryPDFGlobalData.VeryPDF_IsCurrentFileDenyClipCopy());

		// printable asks the server, which refuses because the user's deny-print field is 1, and
		// the refusal is shown as a dialog.
		assertFalse(OpenDocument.printable());
		assertTrue(OpenDocument.shown.contains("[dialog] Printing denied: This document may not be printed."));

		// Runs pause, stop and destroy, so onDestroy's file-close message reaches the server under
		// the .asp path.
		OpenDocument.close();
		assertTrue(DrmServer.served.contains("/prg/vPDF/sp_CloseDocument.asp alice"));
		// The reader sends the password as hex, so searching for that hex checks that it is never
		// logged.
		for( ShadowLog.LogItem item : ShadowLog.getLogs() )
			assertFalse(item.msg, item.msg.contains(Documents.hex("secret")));
	}
}
