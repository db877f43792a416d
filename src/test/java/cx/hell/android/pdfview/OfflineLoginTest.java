/*
 * Checks a successful offline login. An empty login only raises a toast, and a wrong one shows an
 * error box. The right one then shows the document's own message and hands on the open key decoded
 * from FileUKey. The document stays open and printable.
 */
package cx.hell.android.pdfview;

import static cx.hell.android.pdfview.Documents.hex;
import static cx.hell.android.pdfview.Documents.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rightLoginAfterEmptyAndWrongOneShowsMessageAndHandsOnKey() throws Exception
	{
		File doc = Documents.pdf(folder.getRoot(), "offline.pdf", false,
			"%VeryPDFDRM_FileID:" + hex("DOC-1"),
			"%VeryPDFDRM_LogonID_02:" + login("alice"),
			"%VeryPDFDRM_Password_02:" + login("secret"),
			"%VeryPDFDRM_FileUKey:" + Documents.fileKey("open-123"),
			"%VeryPDFDRM_TitleOfMessage:" + hex("Welcome"),
			"%VeryPDFDRM_DescriptionOfMessage:" + hex("Read me."));

		// "login::" fills both fields with empty text; the toast appears and the login dialog is
		// shown again without a message box.
		OpenFileActivity activity = OpenDocument.start(doc, "login::", "login:alice:wrong", "ok", "login:alice:secret", "ok");

		assertEquals(Arrays.asList(
			"[dialog] Login", "> login::", "[toast] Please enter Username and Password",
			"[dialog] Login", "> login:alice:wrong", "[dialog] PDF Reader: Wrong username or password, please try again.", "> ok",
			"[dialog] Login", "> login:alice:secret", "[dialog] Welcome: Read me.", "> ok"), OpenDocument.shown);
		assertEquals("open-123", VeryPDFGlobalData.strOpenPassword);
		assertFalse(activity.isFinishing());
		// Without a DenyPrint option, printing is allowed offline.
		assertTrue(OpenDocument.printable());
	}
}
