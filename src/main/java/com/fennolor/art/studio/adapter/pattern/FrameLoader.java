/*
 * Builds the frame category list: a leading "none" entry, then downloaded frame folders from the
 * app's "/f/" directory (newest first), then the built-in default paths. listFrameFiles turns one
 * folder into frame items by listing its image files in path order. A downloaded folder is listed
 * only if it holds more than one file and, when pack data is loaded, its name matches a frame
 * pack's path.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.content.Context;

import com.fennolor.art.studio.config.FrameDefaults;
import com.fennolor.art.studio.model.PatternItem;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FrameLoader {
    public static ArrayList<PatternItem> loadPatternList(Context context) {
        ArrayList<PatternItem> sources = new ArrayList<>();

        // defaultPaths[0] becomes index 0 of the list, the entry the panel treats as "no frame".
        // The default loop below therefore starts at 1.
        PatternItem item = new PatternItem(FrameDefaults.defaultPaths[0], "_none_frame", true);
        item.setFile(true);
        sources.add(item);
        // add the frame folders from the app directory
        addDownloadedFrames(context, sources, true);
        // add the built-in default frames
        int len = FrameDefaults.defaultPaths.length;
        for (int i = 1; i < len; i++) {
            sources.add(new PatternItem(FrameDefaults.defaultPaths[i], "_default_frame", true));
        }
        return sources;
    }

    static void addDownloadedFrames(Context context, ArrayList<PatternItem> files, boolean scaleAble) {
        // An empty or unreadable directory gives a null or empty listing, and then no downloaded
        // entries are added.
        File folderDir = AppUtils.getOrCreateAppDir(context, "/f/", "");
        File[] folderList = folderDir.listFiles();

        if (folderList == null || folderList.length <= 0) {
            return;
        }
        // newest folders first
        Arrays.sort(folderList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareModified(((File) o1), ((File) o2));
            }

            public int compareModified(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        for (int i = 0; i < folderList.length; i++) {
            if (folderList[i].isDirectory() &&
                    containsPattern(folderList[i].getName())) {
                File[] imageList = folderList[i].listFiles();
                // A folder holding only one file is skipped.
                if (imageList != null && imageList.length > 1) {
                    files.add(new PatternItem(folderList[i].getAbsolutePath(),
                            folderList[i].getName(), true));
                }
            }
        }
    }

    private static boolean containsPattern(String name) {
        // Without loaded pack data, every folder is accepted. Otherwise a folder's name must
        // match the path of a frame pack.
        if (AppData.packData == null || AppData.packData.getFramePacks() == null) {
            return true;
        }

        for (StickerItem s : AppData.packData.getFramePacks()) {
            if (s.getPath().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the items of one category; each item carries the category title and is marked false
     * in the third constructor argument.
     */
    static ArrayList<PatternItem> listFrameFiles(String dir, String title) {
        ArrayList<PatternItem> files = new ArrayList<>();
        File file = new File(dir);
        File[] images = file.listFiles();
        if (images != null && images.length > 0) {
            // Files sort by their pathnames, so items follow alphabetical order. Non-image files
            // are then skipped by name.
            Arrays.sort(images);
            for (int i = 0; i < images.length; i++) {
                if (AppUtils.isImageFile(images[i].getName())) {
                    files.add(new PatternItem(images[i].getAbsolutePath(), title, false));
                }
            }
        }
        return files;
    }
}
