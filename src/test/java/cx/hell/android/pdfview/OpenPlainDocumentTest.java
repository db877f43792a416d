/*
 * Covers reading documents that need no login and parsing option lines directly. A PDF without
 * options or with a VERYPDF: file ID opens without any dialog. ReadOptionsFromFile reads options
 * from the trailer and under numbered names. Format checks ignore case.
 */
package cx.hell.android.pdfview;

import static cx.hell.android.pdfview.Documents.hex;
import static cx.hell.android.pdfview.Documents.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPlainDocumentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pdfWithoutProtectionOpensWithoutDialog() throws Exception
	{
		// No option lines at all: no dialog, empty FileID and no open key.
		OpenFileActivity activity = OpenDocument.start(Documents.pdf(folder.getRoot(), "plain.pdf", false));

		assertTrue(OpenDocument.shown.isEmpty());
		assertEquals("", VeryPDFGlobalData.gPDFDRMData.FileID);
		assertEquals("", VeryPDFGlobalData.strOpenPassword);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void libraryFileOpensWithoutLogin() throws Exception
	{
		File doc = Documents.pdf(folder.getRoot(), "library.pdf", false,
			"%VeryPDFDRM_FileID:" + hex("VERYPDF:4711"),
			"%VeryPDFDRM_LogonID_01:" + login("alice"),
			"%VeryPDFDRM_Password_01:" + login("secret"));

		OpenDocument.start(doc);

		assertTrue(OpenDocument.shown.isEmpty());
		assertEquals("VERYPDF:4711", VeryPDFGlobalData.gPDFDRMData.FileID);
	}

	@Test
	public void optionsAreReadFromTrailerAndUnderNumberedNames() throws Exception
	{
		File trailer = Documents.pdf(folder.getRoot(), "trailer.pdf", true,
			"%VeryPDFDRM_FileID:" + hex("DOC-1"), "%VeryPDFDRM_DenyPrint:1");
		// A fresh holder, so the asserts see only this file's options.
		VeryPDFGlobalData.gPDFDRMData = new VeryPDFDRMData();
		// Called with null where OpenFileActivity passes the opened stream; the test expects the
		// options to be found from the path alone, after %%EOF.
		assertTrue(VeryPDFGlobalData.ReadOptionsFromFile(trailer.getPath(), null));
		assertEquals("DOC-1", VeryPDFGlobalData.gPDFDRMData.FileID);
		assertEquals(1, VeryPDFGlobalData.gPDFDRMData.DenyPrint);

		File numbered = Documents.pdf(folder.getRoot(), "numbered.pdf", false,
			"%VeryPDFDRM_002:" + hex("DOC-2"), "%VeryPDFDRM_024:1", "%VeryPDFDRM_029:5");
		VeryPDFGlobalData.gPDFDRMData = new VeryPDFDRMData();
		assertTrue(VeryPDFGlobalData.ReadOptionsFromFile(numbered.getPath(), null));
		assertEquals("DOC-2", VeryPDFGlobalData.gPDFDRMData.FileID);
		assertEquals(1, VeryPDFGlobalData.gPDFDRMData.DenyClipCopy);
		assertEquals(5, VeryPDFGlobalData.gPDFDRMData.SetInvalidPWCount);
	}

	@Test
	public void supportedFormatsInAnyCase()
	{
		assertTrue(VeryPDFGlobalData.IsSupportedFormat("a.PDF"));
		assertTrue(VeryPDFGlobalData.IsSupportedFormat("b.VPdf"));
		assertTrue(VeryPDFGlobalData.IsSupportedFormat("c.JPG"));
		assertTrue(VeryPDFGlobalData.IsSupportedFormat("d.Txt"));
		assertFalse(VeryPDFGlobalData.IsSupportedFormat("e.docx"));
		// A name without any dot counts as unsupported.
		assertFalse(VeryPDFGlobalData.IsSupportedFormat("README"));
		assertTrue(VeryPDFGlobalData.IsImageFile("f.Png"));
		assertFalse(VeryPDFGlobalData.IsPlainTextFormat("g.png"));
		// Only the last extension is returned, with its dot and lowercased: "h.tar.GZ" gives
		// ".gz".
		assertEquals(".gz", VeryPDFGlobalData.getExtension("h.tar.GZ"));
	}
}
