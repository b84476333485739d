package com.quavatro.ingkee.ikdnsoptimize.adapter.track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Every field is a String defaulting to "", so an unset score serializes as an empty string rather
 * than null.
 */
public class TrackPingResult implements Serializable{
	public List<Info> infos = new ArrayList <>();

	public static class Info implements Serializable {
		public String host = "";
		public String ip = "";
		public String cost = "";
		/**
		 * Serialized under the snake_case key given by SerializedName; the Java field name does not
		 * appear in the output.
		 */
		@SerializedName("net_status")
		public String netStatus = "";
		@SerializedName("net_score")
		public String delayScore = "";
		@SerializedName("stability_score")
		public String stabilityScore = "";
		@SerializedName("wait_score")
		public String waitScore = "";

		public Info(String host, String ip, String cost) {
			this.host = host;
			this.ip = ip;
			this.cost = cost;
		}
	}
}
