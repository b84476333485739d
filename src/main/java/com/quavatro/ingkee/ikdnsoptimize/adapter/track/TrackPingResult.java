package com.quavatro.ingkee.ikdnsoptimize.adapter.track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import serial.FieldName;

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
		 * Serialized under the snake_case key given by FieldName; the Java field name does not
		 * appear in the output.
		 */
		@FieldName("net_status")
		public String netStatus = "";
		@FieldName("net_score")
		public String delayScore = "";
		@FieldName("stability_score")
		public String stabilityScore = "";
		@FieldName("wait_score")
		public String waitScore = "";

		public Info(String host, String ip, String cost) {
			this.host = host;
			this.ip = ip;
			this.cost = cost;
		}
	}
}
