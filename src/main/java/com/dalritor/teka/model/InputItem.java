package com.dalritor.teka.model;

/**
 * One name and value of a form-encoded POST body, as HttpCall.RQ_POST sends it.
 */
public class InputItem {

	public String name;
	public String value;

	public InputItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
