/*
 * Lazily created, process-wide holder whose public pages list supplies the face groups.
 * FaceRelativeLayout reads pages once when it finishes inflating, so pages must be filled before
 * that.
 */
package com.velnebex.guidemaster.ui.faceview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FaceCache {

	private static FaceCache instance;
	private int pageSize = 20;
	private HashMap<String, String> cache;
	private List<FaceEntry> entries;
	public List<List<FaceEntry>> pages;

	private FaceCache() {
		cache = new HashMap<String, String>();
		entries = new ArrayList<FaceEntry>();
		pages = new ArrayList<List<FaceEntry>>();
	}

	public static FaceCache getInstance() {
		if (FaceCache.instance == null) {
			FaceCache.instance = new FaceCache();
		}
		return FaceCache.instance;
	}

}
