/*
 * Checks that SetInvalidPWCount 0 does not stop a right first login from opening the document.
 */
package cx.hell.android.pdfview;

import static cx.hell.android.pdfview.Documents.hex;
import static cx.hell.android.pdfview.Documents.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One dialog flow a class: see OpenDocument.
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginZeroTriesLimitTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rightFirstLoginOpensTheDocument() throws Exception
	{
		File doc = Documents.pdf(folder.getRoot(), "offline.pdf", false,
			"%VeryPDFDRM_FileID:" + hex("DOC-1"),
			"%VeryPDFDRM_LogonID_01:" + login("alice"),
			"%VeryPDFDRM_Password_01:" + login("secret"),
			"%VeryPDFDRM_FileUKey:" + Documents.fileKey("open-123"),
			"%VeryPDFDRM_SetInvalidPWCount:0");

		OpenFileActivity activity = OpenDocument.start(doc, "login:alice:secret");

		// Only the login dialog appears, since this document carries no TitleOfMessage or
		// DescriptionOfMessage option.
		assertEquals(Arrays.asList("[dialog] Login", "> login:alice:secret"), OpenDocument.shown);
		assertEquals("open-123", VeryPDFGlobalData.strOpenPassword);
		assertFalse(activity.isFinishing());
	}
}
