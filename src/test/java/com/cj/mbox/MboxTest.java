/*
 * Tests Mbox against small mbox texts written to temporary files. The tests cover letter
 * splitting, header fields, the display header, MIME part splitting, part text, base64 decoding
 * and saved line offsets. Each test builds its own reader through open, so tests share no reader
 * state.
 */
package com.cj.mbox;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MboxTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returned header and part text end their lines with the platform separator rather than the
	 * "\n" of the input.
	 */
	private static final String NL = System.lineSeparator();

	/**
	 * The test expects the "From carol" line, which follows a body line, and the "From the desk"
	 * line to stay in Alice's body. The second letter must start only at "From bob", and the
	 * Subject header is folded onto a tab-led line.
	 */
	private static final String TWO_LETTERS =
		"From alice@example.org Mon Jan 01 10:00:00 2024\n" +
		"From: Alice <alice@example.org>\n" +
		"To: Bob <bob@example.org>\n" +
		"Subject: Hello\n" +
		"\tagain\n" +
		"Date: Mon, 1 Jan 2024 10:00:00 +0000\n" +
		"\n" +
		"Hi Bob,\n" +
		"From carol@example.org Wed Jan 03 12:00:00 2024\n" +
		"\n" +
		"From the desk of Alice\n" +
		"\n" +
		"From bob@example.org Tue Jan 02 11:00:00 2024\n" +
		"From: Bob <bob@example.org>\n" +
		"Subject: Re\n" +
		"\n" +
		"Thanks.\n";

	/**
	 * One multipart letter with boundary XYZ: a preamble, then five parts named by a Content-Type
	 * name, a Content-Disposition filename, a Content-Description, or nothing.
	 */
	private static final String MIME =
		"From bob@example.org Tue Jan 02 11:00:00 2024\n" +
		"Subject: Files\n" +
		"Content-Type: multipart/mixed; boundary=\"XYZ\"\n" +
		"\n" +
		"Preamble.\n" +
		"--XYZ\n" +
		"Content-Type: text/plain\n" +
		"\n" +
		"first line\n" +
		"second line\n" +
		"third line\n" +
		"--XYZ\n" +
		"Content-Transfer-Encoding: base64\n" +
		"Content-Type: image/gif; name=\"a.gif\"\n" +
		"\n" +
		"QUJD\n" +
		"--XYZ\n" +
		"Content-Type: application/octet-stream\n" +
		"Content-Disposition: attachment; filename=\"b.bin\"\n" +
		"\n" +
		"QUJD\n" +
		"--XYZ\n" +
		"Content-Type: application/pdf\n" +
		"Content-Description: c.pdf\n" +
		"\n" +
		"QUJD\n" +
		"--XYZ\n" +
		"Content-Type: text/plain\n" +
		"\n" +
		"hello\n" +
		"--XYZ--\n" +
		"\n";

	private Mbox open(String text) throws Exception {
		File file = folder.newFile();
		// ISO-8859-1 writes one byte per character, so String.indexOf positions match the file
		// offsets that Mbox reports.
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		Mbox mbox = new Mbox(file.getPath());
		assertTrue(mbox.open());
		return mbox;
	}

	@Test
	public void openAndClose() throws Exception {
		open(TWO_LETTERS).close();
		// A missing file makes open return false rather than throw.
		assertFalse(new Mbox(new File(folder.getRoot(), "missing").getPath()).open());
	}

	@Test
	public void readsLettersInOrder() throws Exception {
		Mbox mbox = open(TWO_LETTERS);
		Letter first = mbox.readLetter();
		assertEquals("Alice <alice@example.org>", first.getFrom());
		assertEquals("Bob <bob@example.org>", first.getTo());
		// The folded Subject joins its lines by dropping the line break but keeping the leading
		// tab.
		assertEquals("Hello\tagain", first.getSubject());
		assertEquals("Mon, 1 Jan 2024 10:00:00 +0000", first.getDate());
		assertEquals(0, first.getFirst());
		String sBody = mbox.getLetterPart(first, 0);
		assertTrue(sBody.contains("Hi Bob," + NL + "From carol@example.org Wed Jan 03 12:00:00 2024" + NL));
		assertTrue(sBody.contains("From the desk of Alice" + NL));
		Letter second = mbox.readLetter();
		assertEquals(TWO_LETTERS.indexOf("From bob"), second.getFirst());
		// Letters are contiguous: the end offset of one equals the start offset of the next.
		assertEquals(second.getFirst(), first.getLast());
		assertEquals("Bob <bob@example.org>", second.getFrom());
		assertEquals("Re", second.getSubject());
		assertNull(mbox.readLetter());
		mbox.close();

		// No letter is returned when the first line is not a From line, nor for the short "From
		// someone" file.
		assertNull(open("Hello\n" + TWO_LETTERS).readLetter());
		assertNull(open("From someone\n\nbody\n").readLetter());
	}

	@Test
	public void headerForDisplay() throws Exception {
		Mbox mbox = open(TWO_LETTERS);
		Letter letter = mbox.readLetter();
		assertEquals("From alice@example.org Mon Jan 01 10:00:00 2024<br>" + NL +
			"From: Alice <alice@example.org><br>" + NL +
			"To: Bob <bob@example.org><br>" + NL +
			"Subject: Hello<br>" + NL +
			"\tagain<br>" + NL +
			"Date: Mon, 1 Jan 2024 10:00:00 +0000<br>" + NL +
			"<br>" + NL, mbox.getHeader(letter));
		// Building the display header must leave the read position alone, so the next readLetter
		// still returns the second letter.
		assertEquals("Re", mbox.readLetter().getSubject());
	}

	@Test
	public void splitsMimeParts() throws Exception {
		Letter letter = open(MIME).readLetter();
		assertEquals("XYZ", letter.getBoundary());
		// Index 0 is the preamble; parts 2 to 4 are files named by the three header forms, and the
		// rest are unnamed text.
		String[] asNames = { null, null, "a.gif", "b.bin", "c.pdf", null };
		for (int i = 0; i < asNames.length; i++) {
			MessagePart part = (MessagePart)letter.getParts().elementAt(i);
			assertEquals(asNames[i], part.getFileName());
			assertEquals(i >= 2 && i <= 4 ? MessagePart.FILE_TYPE : MessagePart.TEXT_TYPE, part.getType());
		}
	}

	@Test
	public void returnsPartText() throws Exception {
		Mbox mbox = open(MIME);
		Letter letter = mbox.readLetter();
		assertEquals("Preamble." + NL, mbox.getLetterPart(letter, 0));
		assertEquals("first line" + NL + "second line" + NL + "third line" + NL, mbox.getLetterPart(letter, 1));
		assertEquals("QUJD" + NL, mbox.getLetterPart(letter, 2));
		// Trimming drops the trailing separator so only the base64 text reaches readMime.
		assertArrayEquals(new int[] { 65, 66, 67 }, mbox.readMime(mbox.getLetterPart(letter, 2).trim()));
		assertEquals("hello" + NL, mbox.getLetterPart(letter, 5));
	}

	@Test
	public void decodesBase64() throws Exception {
		Mbox mbox = new Mbox("unused");
		assertArrayEquals(new int[] { 65, 66, 67 }, mbox.readMime("QUJD"));
		// With "==" padding, one value comes back instead of three.
		assertArrayEquals(new int[] { 65 }, mbox.readMime("QQ=="));
		assertNull(mbox.readMime(null));
		assertNull(mbox.readMime(""));
	}

	@Test
	public void rereadsLineAtSavedOffset() throws Exception {
		Mbox mbox = open(TWO_LETTERS);
		mbox.readLine();
		String sLine = mbox.readLine();
		long lOffset = mbox.getOffset();
		mbox.readLine();
		// The offset taken right after reading a line must lead back to that same line, so
		// readLine after setOffset returns it again.
		mbox.setOffset(lOffset);
		assertEquals(sLine, mbox.readLine());
	}
}
