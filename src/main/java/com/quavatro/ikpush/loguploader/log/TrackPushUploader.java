/*
 * Reports a push outcome through the tracker library as a real-time action event named
 * push_issue_result.
 */
package com.quavatro.ikpush.loguploader.log;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import java.io.Serializable;

public class TrackPushUploader {
	@Track(md_etype=LogType.Action, md_eid="push_issue_result", isRealTime=true)
	public static class TrackPushIssueResult implements Serializable{
		public String result = "";
	}
	
	/**
	 * Each call wraps the given text in a new record and hands it to the shared Trackers instance.
	 */
	public static void trackPushResult(String result) {
		TrackPushIssueResult record = new TrackPushIssueResult();
		record.result = result;
		Trackers.getInstance().sendTrackData(record);
	}
}
