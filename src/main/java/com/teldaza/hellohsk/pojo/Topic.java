/*
 * A practice topic with its id, type code, question, reference answer and audio. It is
 * Serializable so that it can travel in a page's argument bundle under "TOPIC", where
 * ContentFragmentFactory reads the type.
 */
package com.teldaza.hellohsk.pojo;

import java.io.Serializable;

public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;
	private String oid;
	/**
	 * Compared as text: "2", "3", "7", "9" and "13" pick their own page classes, and any other
	 * value gets the choice page.
	 */
	private String type;
	private String question;
	private String referAnswer;
	private String audio;

	public Topic(String oid, String type, String question, String referAnswer, String audio) {
		this.oid = oid;
		this.type = type;
		this.question = question;
		this.referAnswer = referAnswer;
		this.audio = audio;
	}

	public String getOid() {
		return oid;
	}

	public String getType() {
		return type;
	}

	public String getQuestion() {
		return question;
	}

	public String getReferAnswer() {
		return referAnswer;
	}

	public String getAudio() {
		return audio;
	}
}
