package velverix.common.types;

/**
 * Gender as the back end spells it; toString gives that spelling.
 */
public enum ServerGenderType {
	GENDERSERVERMALE("male"), GENDERSERVERFEMALE("female"), GENDERSERVERUNKOWN("unknown");

	private final String value;

	ServerGenderType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
