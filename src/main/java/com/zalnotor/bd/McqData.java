/*
 * A plain mutable holder for one multiple-choice question: the question text, the correct answer
 * and three distractors. All fields are filled through setters with no checks, so each one is null
 * until set.
 */
package com.zalnotor.bd;

/**
 * One quiz question as DatabaseAccessor.getMcqData builds it: the question, its answer and three
 * wrong answers.
 */
public class McqData {
	private String question;
	private String answer;
	/**
	 * Nothing here keeps the wrong answers distinct from each other or from the answer.
	 */
	private String wrongAnswer1;
	private String wrongAnswer2;
	private String wrongAnswer3;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getWrongAnswer1() {
		return wrongAnswer1;
	}

	public void setWrongAnswer1(String wrongAnswer1) {
		this.wrongAnswer1 = wrongAnswer1;
	}

	public String getWrongAnswer2() {
		return wrongAnswer2;
	}

	public void setWrongAnswer2(String wrongAnswer2) {
		this.wrongAnswer2 = wrongAnswer2;
	}

	public String getWrongAnswer3() {
		return wrongAnswer3;
	}

	public void setWrongAnswer3(String wrongAnswer3) {
		this.wrongAnswer3 = wrongAnswer3;
	}
}
