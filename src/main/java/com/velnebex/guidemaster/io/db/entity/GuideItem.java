/*
 * Mutable holder for one guide entry: id, title, description, cover and image URLs, a Drawable
 * icon, and paging, progress and sort numbers. It has no logic: each field is read and written
 * only through its own accessor, and nothing is validated or derived. Callers fill it and then
 * read it back.
 */
package com.velnebex.guidemaster.io.db.entity;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public final class GuideItem {
    private int guideId;
    /**
     * Has only a setter here; the caller's list is stored by reference, so later changes to that
     * list show through this item.
     */
    private ArrayList<String> imageUrls;
    private int stepCount;
    /**
     * No range check against pageCount; any int is stored as given.
     */
    private int lastPage;
    private String description;
    /**
     * A live Android graphics object rather than plain data.
     */
    private Drawable icon;

    private String title;
    /**
     * Stored as given with no bounds, so the caller decides its scale.
     */
    private int progress;
    private int sortOrder;
    private String coverUrl;
    private int pageCount;

    public final void setLastPage(int i) {
        lastPage = i;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setGuideId(int i) {
        guideId = i;
    }

    public final String getDescription() {
        return description;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getCoverUrl() {
        return coverUrl;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    public final void setDescription(String s) {
        description = s;
    }

    public final String getTitle() {
        return title;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final void setTitle(String s) {
        title = s;
    }

    public final int getLastPage() {
        return lastPage;
    }

    public final int getGuideId() {
        return guideId;
    }

    public final void setProgress(int i) {
        progress = i;
    }

    public final void setIcon(Drawable drawable) {
        icon = drawable;
    }

    public final void setImageUrls(ArrayList<String> arraylist) {
        imageUrls = arraylist;
    }

    public final void setCoverUrl(String s) {
        coverUrl = s;
    }

    public final void setPageCount(int i) {
        pageCount = i;
    }

    public final void setStepCount(int i) {
        stepCount = i;
    }

    public final void setSortOrder(int i) {
        sortOrder = i;
    }

    public final int getStepCount() {
        return stepCount;
    }
}
