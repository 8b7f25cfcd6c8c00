/*
 * One entry of a frame list, pointing at either a file path or a drawable resource; isFile tells
 * which.
 */
package com.fennolor.art.studio.model;

/**
 * A frame category or a single frame. Categories carry a folder path (or none) and show their
 * title; a frame is an image file or a drawable resource.
 */
public class PatternItem {
    public boolean isFile;
    public String filePath;
    public int resourceId;
    private String name;
    private boolean category;

    public PatternItem(String path, String name, boolean category) {
        this.isFile = true;
        this.filePath = path;
        this.name = name;
        this.category = category;
    }

    /**
     * This constructor leaves isFile false and filePath null. setFile can switch the flag later
     * without changing either source field.
     */
    public PatternItem(int resourceId, String name, boolean category) {
        this.resourceId = resourceId;
        this.name = name;
        this.category = category;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public String getPath() {
        return filePath;
    }

    /**
     * The name as shown: "_default_frame" reads "default frame".
     */
    public String getTitle() {
        return name.replace('_', ' ').trim();
    }

    /**
     * Only category entries report a title, whatever their name is.
     */
    public boolean hasTitle() {
        return category;
    }

    public String getName() {
        return name;
    }
}
