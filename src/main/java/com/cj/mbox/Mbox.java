/*
 * Scans an mbox file in order through a read-only RandomAccessFile. After open, each readLetter
 * call consumes one letter and returns a Letter of byte offsets, or null when no valid letter
 * starts at the current position. getHeader and getLetterPart re-read those ranges by seeking,
 * then restore the saved offset so iteration can go on. The field offset holds the start of the
 * most recently read line, not the file pointer, and every stored range relies on that.
 */
package com.cj.mbox;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

public class Mbox {

	/**  the name of the input mailbox file. */
	private String sName;
	/**  the offset in the file */
	private long offset;
	private RandomAccessFile raf;
	
	private static String NEWLINE;
	/**
	Instantiate and initialize.
	@param sName  the name of the input mailbox file.
	*/
public Mbox(String sName) {
	this.sName = sName;
	offset = -1;
	raf = null;
	NEWLINE = System.getProperty("line.separator");
}

/**
Close the file.
*/
public void close() {
	if (raf != null) {
		try { raf.close(); } catch (Exception e) {
		}
	}
	offset = -1;
}

/**
 * Maps a base64 character to its 6-bit value: A-Z to 0-25, a-z to 26-51, digits to 52-61, '+' to
 * 62 and '/' to 63; any other byte, such as the '=' pad, comes back unchanged.
 */
private byte decode(byte b) {
	if (b >= 'A' && b <= 'Z') {
		return (byte)(b - 'A');
	}
	if (b >= 'a' && b <= 'z') {
		return (byte)(b - 'a' + 26);
	}
	if (b >= '0' && b <= '9') {
		return (byte)(b - '0' + 52);
	}
	if (b == '+') {
		return 62;
	}
	if (b == '/') {
		return 63;
	}
	return b;
}

/**
 * The search ignores case and keeps everything after boundary= minus one leading and one trailing
 * quote, so 'multipart/mixed; boundary="xyz"' gives xyz; it returns an empty string, not null,
 * when there is none.
 */
private String findBound(String sValue) {
	int i = sValue.toUpperCase().indexOf("BOUNDARY=");
	if (i < 0) {
		return "";
	}
	String sBoundary = sValue.substring(i + 9);
	if (sBoundary.startsWith("\"")) {
		sBoundary = sBoundary.substring(1);
	}
	if (sBoundary.endsWith("\"")) {
		sBoundary = sBoundary.substring(0, sBoundary.length() - 1);
	}
	return sBoundary;
}

/**
Returns the letter's header in a display ready format.
@param letter  the Letter whose header need be displayed.
@return  header data as a string.
*/
public String getHeader(Letter letter) {
	StringBuffer buf = new StringBuffer("");
	long offset = getOffset();
	setOffset(letter.getFirst());
	String sLine;
	while ((sLine = readLine()) != null) {
		// offset is the start of the line just read, so the loop stops on the first body line; the
		// From line and the blank separator are included.
		if (getOffset() == letter.getBody()) {
			break;
		}
		buf.append(sLine).append("<br>").append(NEWLINE);
	}
	setOffset(offset);
	return buf.toString();
}

private int getInteger(String s) {
	try {
		return Integer.parseInt(s);
	} catch (Exception e) {
		return -1;
	}
}

/**
One part can be displayed (as a text or an image) so getLetterPart
returns the part's value as a string.
@param letter  the Letter part parent
@param iPart  the part position in the Vector of parts of the letter.
@return part value
*/
public String getLetterPart(Letter letter, int iPart) {
	MessagePart part = (MessagePart)letter.getParts().elementAt(iPart);
	StringBuffer buf = new StringBuffer("");
	if (part != null) {
		try {
			long lFirst = getOffset();
			setOffset(part.getFirst());
			// The test follows the read and sees the start of the line just read, so the line
			// beginning at last is read too, even when it is the first.
			do {
				buf.append(readLine()).append(NEWLINE);
			} while (getOffset() < part.getLast());
			setOffset(lFirst);
		} catch (Exception e) {
		}
	}
	return buf.toString();
}

/**
@return long the offset in the file.
*/
public long getOffset() {
	return offset;
}

/**
 * Checks the text after 'From ': a non-empty sender, a space, then at least 24 characters shaped
 * like 'Www Mmm dd hh:mm:ss yyyy' (3+1+3+1+2+1+8+1+4 = 24). Only token lengths, the two colons and
 * positive day and year numbers are checked, and tokens after the year are ignored.
 */
private boolean isNewLetter(String s) {
	if (s.length() < 24)
		return false;
	int i0;
	if ((i0 = s.indexOf(" ")) <= 0)
		return false;
	if (i0 == s.length() - 1)
		return false;
	s = s.substring(i0+1);
	if (s.length() < 24)
		return false;
	StringTokenizer st = new StringTokenizer(s, " ");
	if (!st.hasMoreTokens())
		return false;
	String sDayName = st.nextToken();
	if (!st.hasMoreTokens())
		return false;
	String sMonthName = st.nextToken();
	if (!st.hasMoreTokens())
		return false;
	String sDayOfMonth = st.nextToken();
	if (!st.hasMoreTokens())
		return false;
	String sTime = st.nextToken();
	if (!st.hasMoreTokens())
		return false;
	String sYear = st.nextToken();
	if (sDayName.length() != 3)
		return false;
	if (sMonthName.length() != 3)
		return false;
	// StringTokenizer skips repeated spaces, so a space-padded single-digit day gives a
	// one-character token and the line is rejected.
	if (sDayOfMonth.length() != 2)
		return false;
	if (getInteger(sDayOfMonth) <= 0)
		return false;
	if (sTime.length() != 8)
		return false;
	if (sTime.charAt(2) != ':')
		return false;
	if (sTime.charAt(5) != ':')
		return false;
	if (sYear.length() != 4)
		return false;
	if (getInteger(sYear) <= 0)
		return false;
	return true;
}

/**
Simply open it.
@return boolean  true if it went OK or false in case it didn't go OK.
*/
public boolean open() {
	try {
		raf = new RandomAccessFile(sName, "r");
	} catch (Exception e) {
		return false;
	}
	offset = -1;
	return true;
}

/**
Reads a letter from the mailbox. This is a complicated method analyzing
the offset in the file and returning the Letter object once it finds it.
@return  a Letter object or null if no letters were found.
*/
public Letter readLetter() {
	boolean bEmptyLine = false, bPrevLine = true;
	String sLine = readLine();
	if (sLine == null || !sLine.startsWith("From ") || !isNewLetter(sLine.substring(5)))
		return null;
	Letter letter = new Letter();
	letter.setFirst(getOffset());
	// A null here means the file ended inside the header, and the letter is dropped.
	sLine = scanHeader(letter);
	if (sLine == null)
		return null;
	sLine = readLine();
	letter.setBody(getOffset());
	MessagePart part = new MessagePart();
	long lFirst = getOffset();
	part.setFirst(lFirst);
	part.setType(MessagePart.TEXT_TYPE);

	long lPrevLast = lFirst;
	Vector parts = new Vector();
	// When bPrevLine is false, the next pass examines the same sLine again; lPrevLast trails one
	// line behind, giving the start of the last line kept.
	while (sLine != null) {
		// A valid 'From ' line ends the letter only right after an empty line.
		if (bEmptyLine) {
			if (sLine.startsWith("From ")) {
				if (isNewLetter(sLine.substring(5))) {
					break;
				}
			}
		}
		if (letter.getBoundary() != null) {
			if (sLine.length() > 2) {
				if (sLine.charAt(0) == '-') {
					if (sLine.charAt(1) == '-') {
						// Only the exact opening delimiter matches; the closing '--boundary--'
						// does not, and an empty boundary never can, since the line is longer than
						// two characters.
						if (sLine.substring(2).equals(letter.getBoundary())) {
							// Text before the delimiter is closed at the line before it;
							// nothing is added when the part starts on this very line, as on the
							// synthetic pass below.
							if (part.getFirst() != getOffset()) {
								part.setLast(lPrevLast);
								parts.addElement(part);
								part = new MessagePart();
							}
							sLine = scanPartHeader(part);
							if (sLine == null) {
								return null;
							}
							lPrevLast = getOffset();
							sLine = readLine();
							lFirst = getOffset();
							part.setFirst(lFirst);
							// Skips content up to any line starting with '--' plus the boundary,
							// opening or closing; lFirst ends as the start of the last line before
							// it.
							while (sLine != null) {
								if (sLine.startsWith("--" + letter.getBoundary())) {
									break;
								}
								lFirst = getOffset();
								lPrevLast = getOffset();
								sLine = readLine();
							}
							if (sLine == null) {
								return null;
							}
							part.setLast(lFirst);
							parts.addElement(part);
							sLine = readLine();
							if (sLine == null) {
								return null;
							}
							part = new MessagePart();
							part.setFirst(getOffset());
							part.setType(MessagePart.TEXT_TYPE);
							// A header right after the delimiter: sLine becomes a synthetic
							// delimiter and the position is rewound to this line, so the next pass
							// re-enters the branch above and scanPartHeader reads the header from
							// its first line.
							if (sLine.startsWith("Content-")) {
								sLine = "--" + letter.getBoundary();
								setOffset(getOffset());
							}
							//  examine the current line again instead of reading the next one
							bPrevLine = false;
						}
					}
				}
			}
		}
		bEmptyLine = sLine.length() == 0;
		if (bPrevLine) {
			lPrevLast = getOffset();
			sLine = readLine();
			continue;
		}
		bPrevLine = true;
	}
	// letter.last is the next separator's start, or the file length at end of file, because
	// readLine records the position before it fails.
	part.setLast(lPrevLast);
	parts.addElement(part);
	letter.setLast(getOffset());
	letter.setParts(parts);
	try {
		if (sLine != null) {
			// readLine has moved past the next letter's From line; seeking back to its start lets
			// the following readLetter read it.
			raf.seek(getOffset());
		}
	} catch (Exception e) {
	}
	return letter;
}

/**
Reads a single line from the mailbox.
@return  line or null in case of no success.
*/
public String readLine() {
	try {
		offset = raf.getFilePointer();
		String sReturn = raf.readLine();
		// At end of file raf.readLine gives null and length() throws; the catch turns that into a
		// null return.
		int iLen = sReturn.length();
		if (iLen == 0)
			return sReturn;
		char c = sReturn.charAt(iLen - 1);
		if (c == '\r' || c == '\n') {
			sReturn = sReturn.substring(0, iLen-1);
		}
		return sReturn;
	} catch (Exception e) {
		return null;
	}
}

/**
Read and decode an image (if images are encoded)
@param s  the image data.
@return  an integer array decoded.
*/
public int[] readMime(String s) throws IOException {
	if (s == null)
		return null;
	int iLen = s.length();
	if (iLen == 0)
		return null;
	int i = 0;
	int j = 0;
	// Every 4 characters give 3 values, less one for each '=' pad ending the last group; characters
	// past the last full group are dropped, and a line break in s is decoded like any character,
	// shifting later groups.
	int iDim = 3 * (iLen / 4);
	int[] aiValues = new int[iDim];
	int[] aiGroup = new int[4];
	byte[] aBytes = s.getBytes();
	for (i = 0; i <= iLen - 4 && j < iDim; i += 4) {
		aiGroup[0] = decode(aBytes[i]);
		aiGroup[1] = decode(aBytes[i + 1]);
		aiGroup[2] = decode(aBytes[i + 2]);
		aiGroup[3] = decode(aBytes[i + 3]);
		// Example: 'ABCD' decodes to 0, 1, 2, 3 and packs into 0, 16 and 131.
		aiValues[j] = aiGroup[0] << 2 | aiGroup[1] >> 4;
		j++;
		aiValues[j] = ((aiGroup[1] & 0xf) << 4 | aiGroup[2] >> 2 & 0xf);
		j++;
		aiValues[j] = aiGroup[2] << 6 & 0xc0 | aiGroup[3];
		j++;
	}
	for (i--; i >= 0 && j > 0 && aBytes[i] == '='; i--)
		j--;
	return Arrays.copyOf(aiValues, j);
}

/**
 * Returns the empty line ending the header, with offset at its start, or null at end of file. For
 * To, From, Subject and Content-Type, following lines that start with a space or tab are appended,
 * and the first other line stays in sLine to be examined next without another read.
 */
private String scanHeader(Letter letter) {
	//  Scan the header
	String sLine = null;
	String sHeader;
	while (true) {
		if (sLine == null) {
			sLine = readLine();
		}
		if (sLine == null) {
			break;
		} else if (sLine.length() == 0) {
			return sLine;
		} else if (sLine.startsWith("Date:")) {
			letter.setDate(sLine.substring(5).trim());
			sLine = null;
		} else if (sLine.startsWith("To:")) {
			sHeader = sLine.substring(3).trim();
			while (true) {
				sLine = readLine();
				if (sLine == null) {
					break;
				}
				int iLen = sLine.length();
				if (iLen == 0)
					break;
				char c = sLine.charAt(0);
				if (c != ' ' && c != '\t')
					break;
				sHeader = sHeader + sLine;
			}
			letter.setTo(sHeader);
		} else if (sLine.startsWith("From:")) {
			sHeader = sLine.substring(5).trim();
			while (true) {
				sLine = readLine();
				if (sLine == null) {
					break;
				}
				int iLen = sLine.length();
				if (iLen == 0)
					break;
				char c = sLine.charAt(0);
				if (c != ' ' && c != '\t')
					break;
				sHeader = sHeader + sLine;
			}
			letter.setFrom(sHeader);
		} else if (sLine.startsWith("Subject:")) {
			sHeader = sLine.substring(8).trim();
			while (true) {
				sLine = readLine();
				if (sLine == null) {
					break;
				}
				int iLen = sLine.length();
				if (iLen == 0)
					break;
				char c = sLine.charAt(0);
				if (c != ' ' && c != '\t')
					break;
				sHeader = sHeader + sLine;
			}
			letter.setSubject(sHeader);
		} else if (sLine.startsWith("Content-Type:")) {
			sHeader = sLine.substring(13).trim();
			while (true) {
				sLine = readLine();
				if (sLine == null) {
					break;
				}
				int iLen = sLine.length();
				if (iLen == 0)
					break;
				char c = sLine.charAt(0);
				if (c != ' ' && c != '\t')
					break;
				sHeader = sHeader + sLine;
			}
			letter.setBoundary(findBound(sHeader));
		} else {
			sLine = null;
		}
	}
	return sLine;
}

/**
 * Reads one line ahead into sHeader: a space or tab start joins it to sLine, otherwise it becomes
 * the next sLine without rereading. Only one continuation per header is joined; a second is taken
 * as a separate line matching no field.
 */
private String scanPartHeader(MessagePart part) {
	//  Scan the header
	String sLine = null;
	String sHeader = null;
	boolean bReadLine = true;
	while ((!bReadLine || (sLine=readLine()) != null) && sLine.length() != 0 &&
		(sHeader = readLine()) != null) {
		if (sHeader.startsWith(" ") || sHeader.startsWith("\t")) {
			sLine = sLine + sHeader;
			bReadLine = true;
		} else {
			bReadLine = false;
		}
		if (sLine.startsWith("Content-Type:")) {
			setContentType(part, sLine.substring(13).trim());
		} else if (sLine.startsWith("Content-Description:")) {
			setContentDescription(part, sLine.substring(20).trim());
		} else if (sLine.startsWith("Content-Disposition:")) {
			setContentDisposition(part, sLine.substring(20).trim());
		}
		sLine = bReadLine ? sLine : sHeader;
	}
	return sLine;
}

private void setContentDescription(MessagePart part, String s) {
	if (part.getFileName() == null) {
		if (s.endsWith(";"))
			s = s.substring(0, s.length() - 1);
		if (s.startsWith("\""))
			s = s.substring(1);
		if (s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		if (s.length() > 0)
			part.setFileName(s);
	}
}

private void setContentDisposition(MessagePart part, String s) {
	String sUpper = s.toUpperCase();
	int i;
	if (part.getFileName() == null) {
		if ((i = sUpper.indexOf("FILENAME=")) >= 0) {
			s = s.substring(i + 9);
			if (s.endsWith(";"))
				s = s.substring(0, s.length() - 1);
			if (s.startsWith("\""))
				s = s.substring(1);
			if (s.endsWith("\""))
				s = s.substring(0, s.length() - 1);
			if (s.length() > 0)
				part.setFileName(s);
		}
	}
}

/**
 * Any text/plain marks a text part; otherwise it is a file part, and the text after name= (which
 * also matches filename=) overwrites any earlier name, so 'image/gif; name="a.gif"' gives a.gif.
 */
private void setContentType(MessagePart part, String s) {
	int i;
	if (s.toUpperCase().indexOf("TEXT/PLAIN") >= 0) {
		part.setType(MessagePart.TEXT_TYPE);
	} else {
		part.setType(MessagePart.FILE_TYPE);
		if ((i = s.toUpperCase().indexOf("NAME=")) >= 0) {
			s = s.substring(i + 5);
			if (s.endsWith(";"))
				s = s.substring(0, s.length() - 1);
			if (s.startsWith("\""))
				s = s.substring(1);
			if (s.endsWith("\""))
				s = s.substring(0, s.length() - 1);
			if (s.length() > 0)
				part.setFileName(s);
		}
	}
}

/**
Move the current position in the input mailbox file to that offset.
@param offset  the offset to set.
*/
public void setOffset(long offset) {
	try {
		this.offset = offset;
		raf.seek(offset);
	} catch (Exception e) { }
}
}
