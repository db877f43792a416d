/*
 * Checks that text and image files are turned into a PDF that holds their content, and that an
 * unreadable image keeps its own path. The produced PDF is inspected with poppler's pdftotext and
 * pdfimages, run as external processes. These tools must therefore be on the PATH.
 */
package cx.hell.android.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertFilesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void textFileOpensAsPdfHoldingItsText() throws Exception
	{
		// The mixed-case extension checks that the text format is recognised regardless of case.
		File text = folder.newFile("note.Txt");
		// Non-ASCII characters check that the text survives the conversion in UTF-8.
		Files.write(text.toPath(), "Grüße from a text file\n".getBytes(StandardCharsets.UTF_8));

		OpenDocument.start(text);

		assertTrue(VeryPDFGlobalData.strPDFFileName.endsWith(".pdf"));
		assertTrue(poppler("pdftotext", VeryPDFGlobalData.strPDFFileName, "-").contains("Grüße from a text file"));
	}

	@Test
	public void imageFileOpensAsPdfHoldingTheImage() throws Exception
	{
		File image = folder.newFile("red.png");
		// A new TYPE_INT_RGB image has all pixels zero, so this writes a 40x30 black PNG.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);

		OpenDocument.start(image);

		assertTrue(VeryPDFGlobalData.strPDFFileName.endsWith(".pdf"));
		// pdfimages -list: page, num, type, width, height, ...
		String[] firstImage = poppler("pdfimages", "-list", VeryPDFGlobalData.strPDFFileName).split("\n")[2].trim().split("\\s+");
		assertEquals("40 30", firstImage[3] + " " + firstImage[4]);
	}

	@Test
	public void imageTheConverterCannotReadKeepsItsOwnPath() throws Exception
	{
		File image = folder.newFile("broken.png");
		Files.write(image.toPath(), "not an image\n".getBytes(StandardCharsets.UTF_8));

		OpenDocument.start(image);

		// When conversion gives nothing, strPDFFileName keeps the original path.
		assertEquals(image.getPath(), VeryPDFGlobalData.strPDFFileName);
	}

	private static String poppler(String... command) throws Exception
	{
		// Stderr is merged into the output, so a tool's error text ends up in the string the
		// asserts search.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// All output is read before waitFor, so a full pipe cannot block the process.
		process.waitFor();
		return output;
	}
}
