/*
 * Names the POST request type and its method string, read through getValue.
 */
package velverix.network.constants;

public enum UrlType {
	POST_UrlType("POST");

	private final String value;

	UrlType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
