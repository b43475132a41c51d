/*
 * Byte range and kind of one letter part: first and last are the offsets of its first and final
 * lines, and getLetterPart reads through the line at last.
 */
package com.cj.mbox;

public class MessagePart {
	public static final int TEXT_TYPE = 0;
	public static final int FILE_TYPE = 1;
	private long first, last;
	private int type;
	private String fileName;

public String getFileName() {
	return fileName;
}

public long getFirst() {
	return first;
}

public long getLast() {
	return last;
}

public long getType() {
	return type;
}

public void setFileName(String fileName) {
	this.fileName = fileName;
}

public void setFirst(long first) {
	this.first = first;
}

public void setLast(long last) {
	this.last = last;
}

public void setType(int type) {
	this.type = type;
}
}
