package com.galdato.stbapi.db;

/** One row of the storage table: a setting name and its value (null until set). */
public class KeyValue {
	public String name;
	public String value;

	public KeyValue() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
