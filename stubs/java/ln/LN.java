/* Stand-in for the host platform's licence: it holds no licence and always refuses. There is no customer id, licence code
 * or company, and no setting, key or date changes that. */
package ln;

public class LN {

	/** Checks the licensed head count; with no licence there is nothing to check. */
	public void CkHrmnum() {
	}

	/** No licence code. */
	public String getLicensecode() {
		return null;
	}

	/** No licensed company. */
	public String getCompanyname() {
		return null;
	}

	/** No customer id. */
	public String getCid() {
		return null;
	}

	/** No licensed version ("" lets callers use their default). */
	public String getEcologyBigVersion() {
		return "";
	}
}
