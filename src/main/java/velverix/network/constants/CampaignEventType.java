package velverix.network.constants;

/**
 * Campaign events reported to the back end. Code 1000 carries one value (a rating), code 1001 a
 * prebuilt list of answers (a survey).
 */
public enum CampaignEventType {
	CmpTypeReceived(1), CmpTypeViewed(2), CmpTypeClicked(3), CmpTypeDeleted(4), CmpTypeRating(1000), CmpTypeSurvey(1001);

	private final int code;

	CampaignEventType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
