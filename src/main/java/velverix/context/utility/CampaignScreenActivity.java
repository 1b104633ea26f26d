/*
 * The intent carries the screen kind, the campaign id and the campaign data as JSON text. Images
 * travel through the static pending fields instead. onCreate adds the title, text and images, then
 * a kind-specific part: a five-star bar, one radio group per survey question, or a link button for
 * any other kind. Each submit or click goes through report, which sends the campaign id and a
 * CampaignEventType through BulkResponseTask and closes the screen.
 */
package velverix.context.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.network.constants.CampaignEventType;
import velverix.ruleengine.campaign.BulkResponseTask;

/**
 * The SDK's campaign screen: an in-app message (full or mini screen), a rating or a survey,
 * built from the campaign's data. The views are made in code, so the SDK brings no resources.
 */
public class CampaignScreenActivity extends Activity {

	public static final String FULLSCREEN = "Fullscreen";
	public static final String MINISCREEN = "Miniscreen";
	public static final String RATING = "Rating";
	public static final String SURVEY = "Survey";
	static final String EXTRA_KIND = "velverix.kind";
	static final String EXTRA_CAMPAIGN_ID = "velverix.campaignId";
	static final String EXTRA_CONTENT = "velverix.content";

	/**
	 * Set before the screen starts; onCreate shows both images once and then clears them.
	 */
	static Bitmap pendingImage = null;
	static Bitmap pendingSecondImage = null;
	/**
	 * Raised in onCreate and lowered in onDestroy, so it counts screens that exist, not only the
	 * one in front.
	 */
	private static int screensUp = 0;

	private String campaignId = "";
	/**
	 * One group per survey question, in question order, so index i in answers matches
	 * questions[i].
	 */
	private final ArrayList<RadioGroup> answerGroups = new ArrayList<RadioGroup>();

	/**
	 * True while one of these screens exists.
	 */
	public static boolean isShowing() {
		return screensUp > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screensUp++;
		Intent intent = getIntent();
		String kind = intent.getStringExtra(EXTRA_KIND);
		campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID);
		JSONObject data;
		try {
			data = new JSONObject(intent.getStringExtra(EXTRA_CONTENT));
		} catch (Exception e) {
			// Missing or unreadable content becomes an empty object. Every optString below then
			// returns "", and the screen still builds.
			data = new JSONObject();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		addText(layout, data.optString("title"), 22);
		addText(layout, data.optString("text"), 16);
		addImage(layout, pendingImage);
		addImage(layout, pendingSecondImage);
		// Cleared right after use, so a later screen without images does not show these.
		pendingImage = null;
		pendingSecondImage = null;

		if (RATING.equals(kind)) {
			final RatingBar ratingBar = new RatingBar(this);
			ratingBar.setNumStars(5);
			// A step size of 1 keeps the rating to whole stars, and the int cast reports, for
			// example, 4.0 as "4".
			ratingBar.setStepSize(1);
			layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addButton(layout, "Submit", new View.OnClickListener() {
				public void onClick(View view) {
					report(CampaignEventType.CmpTypeRating, "" + (int) ratingBar.getRating(), null);
				}
			});
		} else if (SURVEY.equals(kind)) {
			final JSONArray questions = data.optJSONArray("questions");
			for (int i = 0; questions != null && i < questions.length(); i++) {
				JSONObject question = questions.optJSONObject(i);
				addText(layout, question.optString("text"), 16);
				RadioGroup group = new RadioGroup(this);
				JSONArray options = question.optJSONArray("options");
				for (int k = 0; options != null && k < options.length(); k++) {
					RadioButton option = new RadioButton(this);
					// Option ids run 1 to n within each group. answers finds the checked button by
					// that id through the group's findViewById.
					option.setId(k + 1);
					option.setText(options.optString(k));
					group.addView(option);
				}
				answerGroups.add(group);
				layout.addView(group);
			}
			addButton(layout, "Submit", new View.OnClickListener() {
				public void onClick(View view) {
					report(CampaignEventType.CmpTypeSurvey, "", answers(questions));
				}
			});
		} else {
			// Any kind other than Rating or Survey, including Fullscreen, Miniscreen or a null
			// kind, gets this link button.
			final String url = data.optString("url");
			addButton(layout, data.optString("button", "Open"), new View.OnClickListener() {
				public void onClick(View view) {
					// An empty url only reports the click. If starting the view activity throws,
					// the error is logged and the click is still reported.
					if (url.length() > 0) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					report(CampaignEventType.CmpTypeClicked, "", null);
				}
			});
		}

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
		// A miniscreen becomes full width, as tall as its content, and pinned to the bottom. Other
		// kinds keep the default window.
		if (MINISCREEN.equals(kind)) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			getWindow().setGravity(Gravity.BOTTOM);
		}
	}

	@Override
	protected void onDestroy() {
		screensUp--;
		super.onDestroy();
	}

	/**
	 * One answer a question that has one chosen: its id and the chosen option's text.
	 */
	private JSONArray answers(JSONArray questions) {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < answerGroups.size(); i++) {
			RadioGroup group = answerGroups.get(i);
			// Unanswered questions are skipped, so there may be fewer answers than questions.
			if (group.getCheckedRadioButtonId() == -1) {
				continue;
			}
			try {
				JSONObject answer = new JSONObject();
				answer.put("campid", campaignId);
				answer.put("qid", questions.getJSONObject(i).optString("id"));
				answer.put("value", ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
				answer.put("extra", "");
				answers.put(answer);
			} catch (Exception e) {
			}
		}
		return answers;
	}

	private void report(CampaignEventType type, String value, JSONArray answers) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(campaignId);
		// Surveys send their answer array; ratings and clicks send a single value string.
		if (answers != null) {
			new BulkResponseTask(this, ids, type, answers).execute(new Void[0]);
		} else {
			new BulkResponseTask(this, ids, type, value).execute(new Void[0]);
		}
		// finish runs as soon as the task is started, not after it completes.
		finish();
	}

	private void addText(LinearLayout layout, String text, int size) {
		// Empty text adds no view, so an absent title or text leaves no blank line.
		if (text.length() > 0) {
			TextView view = new TextView(this);
			view.setText(text);
			view.setTextSize(size);
			layout.addView(view);
		}
	}

	private void addImage(LinearLayout layout, Bitmap image) {
		if (image != null) {
			ImageView view = new ImageView(this);
			view.setImageBitmap(image);
			view.setAdjustViewBounds(true);
			layout.addView(view);
		}
	}

	private void addButton(LinearLayout layout, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		layout.addView(button);
	}
}
