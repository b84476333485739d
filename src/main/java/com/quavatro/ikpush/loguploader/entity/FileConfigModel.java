/*
 * Gson-mapped configuration holding one category, whose path and action strings come from the JSON
 * keys "path" and "action".
 */
package com.quavatro.ikpush.loguploader.entity;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class FileConfigModel implements Serializable{

	@SerializedName("category")
	public Category category;
	
	public static class Category implements Serializable {
		@SerializedName("path")
		public String path;
		@SerializedName("action")
		public String action;
	}

}
