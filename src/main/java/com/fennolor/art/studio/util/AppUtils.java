/*
 * Static helpers with no shared state. They estimate the largest safe bitmap side from heap
 * figures, check network state and the action bar height, and build app-private directories and
 * file paths. They also extract zip archives with renaming, copy streams, delete recursively, test
 * file extensions, format sizes, convert dp to pixels and limit the sticker list. getFileInAppDir
 * goes through getOrCreateAppDir and getAppDir, which uses getDataDirPath when getFilesDir returns
 * null.
 */
package com.fennolor.art.studio.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.util.TypedValue;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import com.fennolor.art.studio.model.StickerItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUtils
{
    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Bytes left: maximum heap, minus used heap (total less free), minus the allocated native
     * heap. The result can be negative.
     */
    public static double getAvailableMemory()
    {
    	return Double.valueOf(Runtime.getRuntime().maxMemory()) - (Double.valueOf(Runtime.getRuntime().totalMemory())
                - Double.valueOf(Runtime.getRuntime().freeMemory())) - Double.valueOf(Debug.getNativeHeapAllocatedSize());

    }

    public static void initialize(Context context)
	{
	
	}
	/**
	 * Treats the available bytes divided by a divisor as an area and returns its square root as a
	 * side length, capped at maxSize.
	 */
	public static int estimateMaxBitmapSize(Context context, float maxSize) {


		int memoryLimitedSize = 0;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			// larger divisor on API level 11 and below
			memoryLimitedSize = (int) Math.sqrt(getAvailableMemory() / 160F);
		} else {
			// Example: 120,000,000 bytes / 30 = 4,000,000, square root 2000, then capped by
			// maxSize. When memory is negative, sqrt gives NaN, which casts to 0.
			memoryLimitedSize = (int) Math.sqrt(getAvailableMemory() / 30F);
		}
		if (memoryLimitedSize <= 0)
			return (int) maxSize;
		return (int) Math.min(memoryLimitedSize, maxSize);

	}
	
	/**
	 * Example: count 4 and limit 2048 give 2048 / 2 = 1024, so the combined area of all images
	 * stays near that of one image at the limit.
	 */
	private static int scaleByCount(int count, float limit)
	{
		return (int) (limit / Math.sqrt(count));
	}
	
	/**
	 * Example: with 120,000,000 bytes and count 4, the memory bound is sqrt(1,000,000) = 1000, the
	 * count bound for maxSize 2048 is 1024, and 1000 is returned.
	 */
	public static int estimateMaxBitmapSize(Context context, int count, float maxSize) {
			
		int memoryLimitedSize = 0;
		
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
		{
			// larger divisor on API level 11 and below
			memoryLimitedSize = (int) Math.sqrt(getAvailableMemory() / (160F * count));
		}
		else 
		{
			// count multiplies the divisor, so more images each get a smaller size.
			memoryLimitedSize = (int) Math.sqrt(getAvailableMemory() / (30F * count));
		}
		// Covers negative memory, where sqrt gives NaN and the cast gives 0.
		if(memoryLimitedSize <= 0)
			return scaleByCount(count, maxSize);
		return Math.min(memoryLimitedSize, scaleByCount(count, maxSize));
		
	}
	/**
	 * Any exception, including a missing service, leaves the result false.
	 */
	public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        try {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        // if no network is available networkInfo will be null, otherwise check if we are connected
	        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	        	isAvailable =  true;
	        }
        } catch (Exception e) {
        }
        return isAvailable;
    }
	
	/**
	 * Returns pixels, or 0 when the theme does not define actionBarSize.
	 */
	public static int getActionBarHeight(Context context)
	{
		final TypedValue tv = new TypedValue();
		final Resources.Theme theme = context.getTheme();
		if(theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
	
	/**
	 * Returns null when context is null or no directory path can be built. The directory is
	 * created as a side effect.
	 */
	public static File getFileInAppDir(String fileName, Context context, String parent, String extraName)
	{
		if (context == null)
			return null;
		File file = null;
		File appDir = getOrCreateAppDir(context, parent, extraName);
		if (appDir != null)
			file = new File(appDir, fileName);
		return file;
	}
	
	/**
	 * The path is built by joining strings, so parent and extraName need their own separators.
	 * Example: files dir + "/stickers" + "/pack". The File is returned whether or not mkdirs
	 * succeeded.
	 */
	public static File getAppDir(Context context, String parent, String extraName, boolean createNewIfNeed)
	{
		if (context == null)
			return null;
		File appDir = null;
		File file = context.getFilesDir();
		if(file == null)
		{
			String path = getDataDirPath(context);
			if(path != null)
			{
				 appDir = new File(path + parent + extraName);
				 if (createNewIfNeed) {
			    	if(!appDir.exists())
			    		appDir.mkdirs();
				}
			}
		}
		else 
		{
			 appDir = new File(file.getAbsolutePath() + parent + extraName);
			 if (createNewIfNeed) {
			    	if(!appDir.exists())
			    		appDir.mkdirs();
			 }
		}
		return appDir;
	}
	
	public static File getOrCreateAppDir(Context context, String parent, String extraName)
	{
		return getAppDir(context, parent, extraName, true);
	}
	
	
	/**
	 * Returns null if the package lookup throws.
	 */
	private static String getDataDirPath(Context context)
	{
		String dataDirPath = null;
		try 
		{
			dataDirPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/files";
		} catch (Exception e) 
		{
			
		}
		return dataDirPath;
	}
	
	/**
	 * src must end with a separator because it is joined directly with file. Returns null when the
	 * archive is missing or the operation is cancelled; otherwise returns one path per entry left
	 * in src.
	 */
	public static List<String> extractArchive(String password, String src, String file, AtomicBoolean isCanceled) throws ZipException
	{
		List<String> lst = null;
		List<String> paths = new ArrayList<String>();
		File zipFile = new File(src + file);

		if (zipFile.exists())
		{
		    ZipFile zFile = new ZipFile(zipFile);
			if (zFile.isEncrypted())
			{
				// The password is applied only to archives marked as encrypted.
				zFile.setPassword(password);
			}

			String dstPath = new String(src);
			File destinationPath = new File(dstPath);
			// Cancellation is checked before extraction and between listed files, never during
			// extractAll.
			if (isCanceled.get())
			{
				return lst;
			}
			zFile.extractAll(dstPath);
			// Every entry in src is listed, not only extracted ones, so the archive file itself is
			// included unless its name ends in .io.
			File[] files = destinationPath.listFiles();
			for (File f : files)
			{
				if(isCanceled.get())
				{
					return lst;
				}
				if (f.getName().endsWith(".io"))
					continue;
				// Example: /data/x/img.png is renamed to /data/x/img.bin. A name with no dot after
				// the first character of the path keeps its name.
				int dot = f.getAbsolutePath().lastIndexOf('.');			
				if (dot > 0) {
					String pathWithoutExtension = f.getAbsolutePath().substring(0, dot);
					File renamed = new File(pathWithoutExtension + ".bin");
					// The renamed file's path is the one reported.
					if (f.renameTo(renamed))
						f = renamed;
				}
				// If the rename fails, the original path is reported.
				paths.add(f.getAbsolutePath());
			}
			lst = paths;
		}
		return lst;
	}

	/**
	 * Copies in 8 KB chunks until read returns 0 or less. Neither stream is closed here.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Example: "a.png" gives "png", while ".hidden" and "noext" give "" because the dot must come
	 * after the first character.
	 */
	public static String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');

        if (i > 0)
            return fileName.substring(i + 1);
        else
            return "";
    }
	
	/**
	 * Divides by 1048576 bytes per MB. Example: 524288 and 2097152 give "0.50MB /2.00MB". The
	 * default locale may use a comma as the decimal separator.
	 */
	public static String formatSizeMb(float sizeFile, float totalSize)
	{
		if(totalSize == 0)
			return "";
		return String.format("%.2f", sizeFile / 1048576.0f) + "MB /" + String.format("%.2f", totalSize / 1048576.0f) + "MB"; 
	}
	
	/**
	 * url is lowercased, so the AppData extensions match only if they are stored in lowercase.
	 */
	public static boolean isImageFile(String url) {
		for (int i = 0; i < AppData.IMAGE_EXTENSIONS.length; i++) {
			if (url.toLowerCase().endsWith(AppData.IMAGE_EXTENSIONS[i]))
				return true;
		}
		return false;
	}
	

	public static int dpToPx(Context context, int dp) {
		Resources r = context.getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}

	/**
	 * Children are deleted before their parent because File.delete does not remove a directory
	 * that is not empty.
	 */
	public static void deleteRecursive(String path) {
		File fileOrDirectory = new File(path);
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child.getAbsolutePath());

			fileOrDirectory.delete();
		}
	}
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child.getAbsolutePath());

			fileOrDirectory.delete();
		}
	}

	
	/**
	 * Only the exact lowercase extensions png and jpg count as images.
	 */
	public static boolean hasNoImages(File file) {
		String[] fileList = file.list();

		for (String t : fileList) {
			if (getFileExtension(t).equals("png") || getFileExtension(t).equals("jpg"))
				return false;
		}
		return true;
	}

	/**
	 * Deletes the single file, then everything under path.
	 */
	public static void deleteFileAndPath(File file, String path)
	{
		if (file.exists()) {
			file.delete();
		}
		deleteRecursive(path);
	}

	/**
	 * Also removes a companion file named path + ".dat" before deleting the file or directory
	 * itself.
	 */
	public static void deleteFileWithDat(File file) {
		File datFile = new File(file.getAbsolutePath() + ".dat");
		if (datFile.exists())
			datFile.delete();
		deleteRecursive(file);
	}
	
	/**
	 * Keeps the first 16 visible items in their original order. A null input gives an empty list,
	 * and a new list is always returned.
	 */
	public static List<StickerItem> filterVisibleItems(List<StickerItem> itemsToFilter)
	{
		List<StickerItem> resultList = null;
		if(itemsToFilter == null)
			resultList = new ArrayList<StickerItem>();
		else
		{
			int count = 0;
			resultList = new ArrayList<StickerItem>();
			for(StickerItem item:itemsToFilter)
			{
				if(item.isVisible())
				{
					if(count < 16)
					{
						resultList.add(item);
						count++;
					}
				}
			}
		}
		return resultList;
	}
}
