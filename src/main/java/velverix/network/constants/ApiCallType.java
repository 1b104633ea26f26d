/*
 * Names one API call and the string that getValue returns for it.
 */
package velverix.network.constants;

public enum ApiCallType {
	CMP_REPORTAPI("cmp_report");

	private final String value;

	ApiCallType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
