/*
 * A named topic with an integer score. Topics sort by score, serialize as "name,score|" and map to
 * a localized priority label by 25-point bands.
 */
package com.meldavo.nativenetworking.database;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;

public class Topic implements Comparable {

	private String name;
	private Integer score;

	public Topic(String name, int score) {
		this.name = name;
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public Integer getScore() {
		return score;
	}

	/**
	 * Orders by score ascending, so a lower score sorts first. Any argument that is not a Topic
	 * compares as equal.
	 */
	@Override
	public int compareTo(@NonNull Object o) {

		if (o instanceof Topic) {
			Topic t = (Topic) o;
			if (t.getScore() > this.score) {
				return -1;
			} else if (t.getScore() < this.score) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Expects "name,score" with no trailing "|". For example, "AI,40" gives Topic AI with score
	 * 40. A missing comma throws ArrayIndexOutOfBoundsException, and a non-numeric score throws
	 * NumberFormatException.
	 */
	public static Topic getTopicFromString(String topicString) throws Exception {

		String[] parts = topicString.split(",");
		return new Topic(parts[0], Integer.valueOf(parts[1]));
	}

	@Override
	public String toString() {
		return name + "," + score + "|";
	}

	public String getPriorityString() {

		// Bands are below 25 low, 25 to 49 medium, 50 to 74 high, and 75 or more very high. For
		// example, 50 gives high, and a negative score gives low.
		if (score < 25) {
			return LocalizationManager.getString("low");
		} else if (score < 50) {
			return LocalizationManager.getString("medium");
		} else if (score < 75) {
			return LocalizationManager.getString("high");
		} else {
			return LocalizationManager.getString("very_high");
		}
	}
}
