/* Stand-in for the host platform's data-center field description: a column name and its kind (数字 number, 浮点
 * decimal, 大数据类型 large text, 时间 date/time, 文本 text). */
package com.engine.edc.entity;

public class EdcDataSourceField {

	private String name;

	private String type;

	public EdcDataSourceField(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
