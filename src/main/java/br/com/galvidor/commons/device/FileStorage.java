package br.com.galvidor.commons.device;

import android.annotation.SuppressLint;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Validate;

import java.io.File;

/**
 * Util for storage information
 * 
 */
public final class FileStorage {

	private static final String LOG_TAG = "FileStorage";

	public static final String[] DIRS = {"/storage/emulated/0", "/mnt/extSdCard", "/mnt/external1", "/storage/sdcard1",
			"/mnt/ext_sdcard", "/storage/extSdCard"};

	/**
	 * @return memory quantity total in Mb
	 */
	public static int totalMemory() {
		final StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		// Cast to long before multiplying so blocks times block size cannot overflow int.
		// 2,000,000 blocks of 4096 bytes gives 7812 Mb after the whole-megabyte division.
		final int total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
		return total;
	}

	/***
	 * @return free memory quantity in bytes
	 */
	public static long freeMemory() {
		return freeMemory(Environment.getExternalStorageDirectory());
	}

	/**
	 * 
	 * @param file
	 * @return free memory quantity in bytes
	 */
	public static long freeMemory(final File file) {
		final StatFs statFs = new StatFs(file.getAbsolutePath());
		// The long multiplication keeps large volumes from overflowing, and the result stays in
		// bytes.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	/**
	 * @return busy memory quantity in Mb
	 */
	public static int busyMemory() {
		final StatFs statFs = new StatFs(android.os.Environment.getRootDirectory().getAbsolutePath());
		final int total = (int) ((long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576);
		final int free = (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576);
		// Both sides are rounded down to whole megabytes before subtracting, so busy can be off by
		// one Mb.
		return total - free;
	}

	/**
	 * @return {@code true} if SDCArd is available
	 */
	public static boolean checkMedia() {
		boolean extStorageAvailable = false;
		final String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			extStorageAvailable = true;
		}

		return extStorageAvailable;
	}

	/**
	 * 
	 * @param dirPath
	 * @return the desired dir avaliable to a extenalAppStorage
	 */
	private static File getDirectoryIfAvailable(final String dirPath) {
		File dir = new File(dirPath);
		// A mount point counts only if it exists, is a directory and has more than 10 * 1024 bytes
		// free; otherwise null.
		dir = dir.exists() && dir.isDirectory() && Math.abs(freeMemory(dir)) > 10 * 1024 ? dir : null;
		return dir;
	}

	/**
	 * @param directory
	 *            the root external directory
	 * @return the app storage directory
	 */
	@SuppressLint("DefaultLocale")
	public static File externalAppStorageDirectory(final String directory) {
		File path = null;
		File root = Environment.getExternalStorageDirectory();

		// The primary external storage is dropped when Validate.withoutFreeMemory returns true, so
		// the fallback list below is tried.
		if (root != null && Validate.withoutFreeMemory(root.getAbsolutePath())) {
			root = null;
		}

		if (root == null) {
			// Fall back to known external mount points - Listed in priority order
			for (final String ds : DIRS) {
				try {
					root = getDirectoryIfAvailable(ds);

					if (root != null) {
						if (checkMedia() && root != null && root.exists() && root.isDirectory() && Math.abs(freeMemory(root)) > 10 * 1024) {
							root.mkdirs();
							path = new File(root.getAbsoluteFile() + "/" + directory);
							break;
						}
					}
				} catch (final Exception e2) {
					LogU.w(LOG_TAG, "Impossible directory create .", Log.getStackTraceString(e2));
					// Any exception while probing a mount point moves on to the next one.
					root = null;
				}
			}
		}

		// Reached when the primary root was kept or no fallback matched; the public directory of
		// that name is used.
		if (path == null) {
			path = Environment.getExternalStoragePublicDirectory(directory);
		}

		path.mkdirs();

		return path;
	}

	/**
	 * Monitor the JVM memory on a separate thread
	 */
	public static void memoryMonitor() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs forever on its own thread, logging sizes in KB every 10 seconds. Each call
				// starts another thread.
				while (true) {
					final Runtime rt = Runtime.getRuntime();
					final long maxMemory = rt.maxMemory();
					final long freeMemory = rt.freeMemory();
					final long totalMemory = rt.totalMemory();
					final long memoryHeapSize = Debug.getNativeHeapSize();

					Log.v("Monitor Memory", "maxMemory: " + Long.toString(maxMemory / 1024));
					Log.v("Monitor Memory", "freeMemory: " + Long.toString(freeMemory / 1024));
					Log.v("Monitor Memory", "totalMemory: " + Long.toString(totalMemory / 1024));
					Log.v("Monitor Memory", "heapSize: " + Long.toString(memoryHeapSize / 1024));

					try {
						Thread.sleep(10000);
					} catch (final Exception e) {

					}
				}
			}
		}).start();
	}

}
