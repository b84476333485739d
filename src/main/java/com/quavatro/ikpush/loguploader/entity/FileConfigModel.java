package com.quavatro.ikpush.loguploader.entity;

import java.io.Serializable;

import app.serial.c_2;

public class FileConfigModel implements Serializable{

	@c_2("category")
	public Category category;
	
	/**
	 * The nested class is Serializable too, because it is a field of FileConfigModel.
	 */
	public static class Category implements Serializable {
		@c_2("path")
		public String path;
		@c_2("action")
		public String action;
	}

}
