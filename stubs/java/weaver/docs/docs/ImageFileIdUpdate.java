/* Stand-in for the host platform's attachment id generator: hands out the next imagefileid (shared with ImageFileManager). */
package weaver.docs.docs;

import weaver.conn.RecordSet;

public class ImageFileIdUpdate {

	private static int last = 0;

	/** The next free imagefileid: above both the table's largest id and every id handed out before. */
	public int getImageFileNewId() {
		synchronized (ImageFileIdUpdate.class) {
			RecordSet rs = new RecordSet();
			rs.executeQuery("select coalesce(max(imagefileid),0) as maxid from imagefile");
			int max = rs.next() ? rs.getInt("maxid") : 0;
			last = Math.max(last, max) + 1;
			return last;
		}
	}
}
