package com.prirelia.cngschedule;

// One opening day of the schedule: its weekday and its date
public class ScheduleList {
	/**
	 * Both are shown as they are, e.g. "Monday" and "2020-01-06".
	 */
	String day;
	String date;

	public ScheduleList(String day, String date) {
		this.day = day;
		this.date = date;
	}
}
