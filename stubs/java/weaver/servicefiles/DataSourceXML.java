/* Stand-in for the host platform's data-source registry: the name of the local (own database) pool. */
package weaver.servicefiles;

public class DataSourceXML {

	public static String SYS_LOCAL_POOLNAME = "local";
}
