/*
 * Describes one sticker, frame or pack from one of three sources: a drawable id, a local file, or
 * the pack server's JSON. Status starts at 1 and is raised to 2 through setStatus when a pack is
 * on the device; getType then reports such a pack as a local type.
 */
package com.fennolor.art.studio.model;

import org.json.JSONObject;

/**
 * One sticker, frame or pack. Type 0 is a built-in drawable (resourceId), type 1 an online pack
 * that is previewed and downloaded, type 2 an image file (filePath). Status 1 means not
 * downloaded, 2 downloaded.
 */
public class StickerItem {
    public int resourceId;
    private String filePath;
    private String id;
    private String name;
    private int type;
    private int status = 1;
    private boolean visible = true;
    private boolean locked;
    private String onlineType = "";
    private String url;
    private String fileName;
    private String thumbUrl;

    /**
     * Resource items keep status 1 and an empty online type.
     */
    public StickerItem(int resourceId) {
        this.resourceId = resourceId;
        this.type = 0;
    }

    public StickerItem(String filePath, String name, String id) {
        this.filePath = filePath;
        this.name = name;
        this.id = id;
        this.type = 2;
    }

    /**
     * A catalog entry as the pack server lists it.
     */
    public StickerItem(JSONObject json) {
        // optString gives "" for a missing id, which StatusService rejects. The name falls back to
        // the id and the url and file name fall back to "", while the thumbnail URL stays null
        // when absent.
        id = json.optString("id");
        name = json.optString("name", id);
        type = json.optInt("type", 1);
        status = json.optInt("status", 1);
        visible = json.optBoolean("visible", true);
        locked = json.optBoolean("locked", false);
        onlineType = json.optString("online_type", "");
        url = json.optString("url");
        fileName = json.optString("file_name");
        thumbUrl = json.optString("thumb", null);
    }

    /**
     * A downloaded online pack (status 2) is a local pack, type 2.
     */
    public int getType() {
        // For example, an online pack (type 1) reads as type 2 once setStatus(2) marks it
        // downloaded; every other case returns the stored type unchanged.
        return type == 1 && status == 2 ? 2 : type;
    }

    /**
     * An image item's file; for a pack, the key of its folder under /s/ or /f/, which is its id.
     */
    public String getPath() {
        // A drawable item has neither field set, so this returns null for it.
        return filePath != null ? filePath : id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A locked pack needs a rewarded video before its download.
     */
    public boolean isLocked() {
        return locked;
    }

    public String getOnlineType() {
        return onlineType;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
