/*
 * Plain holder that Mbox.readLetter fills: first is the offset of the letter's 'From ' line, body
 * that of its first body line, and last that of the next letter's separator or the file length.
 */
package com.cj.mbox;

import java.util.Vector;

/**
A single letter of an mbox file: the offsets of its start, body and end,
the main header fields, the MIME boundary and the Vector of its parts.
 */
public class Letter {
	private long first;
	private long last;
	private long body;
	private String subject;
	private String date;
	private String from;
	private String to;
	/**
	 * Stays null without a Content-Type header; a Content-Type that lacks a boundary makes it an
	 * empty string, which matches no delimiter line.
	 */
	private String boundary = null;
	/**
	 * Holds MessagePart objects; readLetter replaces it through setParts.
	 */
	Vector parts = new Vector();

public long getBody() {
	return body;
}

public String getBoundary() {
	return boundary;
}

public String getDate() {
	return date;
}

public long getFirst() {
	return first;
}

public String getFrom() {
	return from;
}

public long getLast() {
	return last;
}

public Vector getParts() {
	return parts;
}

public String getSubject() {
	return subject;
}

public String getTo() {
	return to;
}

public void setBody(long body) {
	this.body = body;
}

public void setBoundary(String boundary) {
	this.boundary = boundary;
}

public void setDate(String date) {
	this.date = date;
}

public void setFirst(long first) {
	this.first = first;
}

public void setFrom(String from) {
	this.from = from;
}

public void setLast(long last) {
	this.last = last;
}

public void setParts(Vector parts) {
	this.parts = parts;
}

public void setSubject(String subject) {
	this.subject = subject;
}

public void setTo(String to) {
	this.to = to;
}
}
