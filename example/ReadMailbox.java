/*
 * Opens the mbox file named by the first argument and reads letters until readLetter returns null.
 * For each letter it prints the main header fields, the full header and then every part. Text
 * parts are printed as they are; any other part is base64-decoded, and only the count of decoded
 * values is shown.
 */
import com.cj.mbox.Letter;
import com.cj.mbox.Mbox;
import com.cj.mbox.MessagePart;

/**
Prints the letters of an mbox file with their header and parts.
Run after the build: java -cp target/classes example/ReadMailbox.java example/letters.mbox
 */
public class ReadMailbox {
public static void main(String[] args) throws Exception {
	Mbox mbox = new Mbox(args[0]);
	if (!mbox.open()) {
		System.err.println("Cannot open " + args[0]);
		System.exit(1);
	}
	Letter letter;
	while ((letter = mbox.readLetter()) != null) {
		System.out.println("From: " + letter.getFrom());
		System.out.println("To: " + letter.getTo());
		System.out.println("Subject: " + letter.getSubject());
		System.out.println("Date: " + letter.getDate());
		System.out.print(mbox.getHeader(letter));
		for (int i = 0; i < letter.getParts().size(); i++) {
			MessagePart part = (MessagePart)letter.getParts().elementAt(i);
			boolean bText = part.getType() == MessagePart.TEXT_TYPE;
			System.out.println("Part " + i + ": " + (bText ? "text" : "file") + " " + part.getFileName());
			String sText = mbox.getLetterPart(letter, i);
			if (bText) {
				System.out.print(sText);
			} else {
				// Part text keeps its line breaks, so they are stripped before decoding, and a
				// null result from readMime is counted as 0.
				int[] ai = mbox.readMime(sText.replace("\r", "").replace("\n", ""));
				System.out.println((ai == null ? 0 : ai.length) + " values decoded");
			}
		}
		System.out.println();
	}
	mbox.close();
}
}
