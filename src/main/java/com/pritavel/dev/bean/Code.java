/*
 * Holds a named piece of code with its state and compiled form. The constructor fixes name and
 * state, while code and compiled can be replaced afterwards through their setters.
 */
package com.pritavel.dev.bean;

public class Code {

	private String name;

	private String state;

	private String code;

	private String compiled;

	public Code(String name, String state, String code, String compiled) {
		this.name = name;
		this.state = state;
		this.code = code;
		this.compiled = compiled;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCompiled() {
		return compiled;
	}

	public void setCompiled(String compiled) {
		this.compiled = compiled;
	}
}
