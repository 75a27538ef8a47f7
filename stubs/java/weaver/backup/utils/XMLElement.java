/* Stand-in for the host platform's backup XML names: the default export file name. */
package weaver.backup.utils;

public enum XMLElement {

	FILE_NAME("export.xml");

	private final String nameInfo;

	XMLElement(String nameInfo) {
		this.nameInfo = nameInfo;
	}

	public String getNameInfo() {
		return nameInfo;
	}
}
