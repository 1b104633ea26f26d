/*
 * Three gender values, one of them NOGENDERVALUE, with no back-end spelling attached.
 */
package velverix.common.types;

public enum GenderType {
	MALE, FEMALE, NOGENDERVALUE
}
