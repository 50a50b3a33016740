/*
 * Holds one review item: up to three camera objects and three stored files, one each for JPEG, RAW
 * and movie, grouped under a key that starts empty.
 */
package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.StorageItem;

public class ReviewEntry {
	final ReviewActivity activity;
	
	public String key;
	public StorageItem jpegFile;
	public StorageItem rawFile;
	public StorageItem movieFile;
	/**
	 * Each slot starts null, and a null slot means that kind is absent.
	 */
	public ObjectInfo jpegMedia;
	public ObjectInfo rawMedia;
	public ObjectInfo movieMedia;
	
	public ReviewEntry(ReviewActivity activity) {
		this.activity = activity;
		
		this.key = "";
		this.jpegFile = null;
		this.rawFile = null;
		this.movieFile = null;
		this.jpegMedia = null;
		this.rawMedia = null;
		this.movieMedia = null;
	}
}
