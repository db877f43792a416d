/*
 * Writes small test PDFs whose DRM option lines are encoded as the reader reads them, and starts
 * the DRM server for the online tests. Text values are uppercase hex. Logins are MD5 digests of
 * that hex. Open keys are hex XORed with a fixed key. The tests build option lines from hex, login
 * and fileKey and pass them to pdf or onlinePdf.
 */
package cx.hell.android.pdfview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import stubs.DrmServer;

/** Small protected documents for the tests, written as a protecting tool writes them, and their DRM server. */
class Documents
{
	/**
	 * Uppercase hex of the UTF-8 bytes, two digits a byte: "SN-1" gives 534E2D31.
	 */
	static String hex(String text)
	{
		return hex(text.getBytes(StandardCharsets.UTF_8));
	}

	static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for( byte b : bytes )
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** LogonID_0N / Password_0N: the MD5 of the hex of the typed text. */
	static String login(String typed) throws Exception
	{
		// The digest is taken over the ASCII hex, not the raw text: "secret" hashes the 12
		// characters 736563726574.
		byte[] digest = MessageDigest.getInstance("MD5").digest(hex(typed).getBytes(StandardCharsets.US_ASCII));
		// With signum 1 the BigInteger is non-negative, and %032x pads it to 32 lowercase digits
		// even when the digest starts with zero bytes.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** FileUKey: the hex of the key's hex, XORed with the product key. */
	static String fileKey(String key)
	{
		// Each ASCII hex digit is XORed with the key's characters in turn; for "open-123" the
		// first digit '6' (0x36) XOR 'V' (0x56) is 0x60, written as "60".
		byte[] bytes = hex(key).getBytes(StandardCharsets.US_ASCII);
		for( int i = 0; i < bytes.length; i++ )
			bytes[i] ^= "VeryPDF".charAt(i % 7);
		return hex(bytes);
	}

	/** A small PDF with the option lines in its header, or in its trailer. */
	static File pdf(File folder, String name, boolean inTrailer, String... options) throws IOException
	{
		StringBuilder lines = new StringBuilder();
		for( String option : options )
			lines.append(option).append('\n');
		String body = "1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n";
		File file = new File(folder, name);
		try( FileOutputStream out = new FileOutputStream(file) )
		{
			// ISO-8859-1 writes each char as one byte. Options go right after the %PDF-1.4 line,
			// or after %%EOF when inTrailer is set.
			out.write(("%PDF-1.4\n" + (inTrailer ? body + lines : lines + body)).getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	/** The DRM server stand-in on a free port, with a line per user, and the reader pointed at it. */
	static HttpServer drmServer(File folder, String... users) throws IOException
	{
		File data = new File(folder, "users.txt");
		Files.write(data.toPath(), Arrays.asList(users));
		// Port 0 lets the system pick a free port; the actual one is read back from the server's
		// address.
		HttpServer server = DrmServer.start(0, data.toPath());
		// A JVM-wide system property, so it stays set for whatever runs later in the same JVM.
		System.setProperty("drm.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/**
	 * Always starts with IsNeedInternet 1, SerialNo SN-1 and FileID DOC-9, which match the first
	 * two fields of the user lines that the online tests give drmServer.
	 */
	static File onlinePdf(File folder, String... moreOptions) throws IOException
	{
		// copyOf leaves null slots after the three fixed options, and arraycopy fills them with
		// moreOptions.
		String[] options = Arrays.copyOf(new String[] { "%VeryPDFDRM_IsNeedInternet:1",
			"%VeryPDFDRM_SerialNo:" + hex("SN-1"), "%VeryPDFDRM_FileID:" + hex("DOC-9") }, 3 + moreOptions.length);
		System.arraycopy(moreOptions, 0, options, 3, moreOptions.length);
		return pdf(folder, "online.pdf", false, options);
	}
}
