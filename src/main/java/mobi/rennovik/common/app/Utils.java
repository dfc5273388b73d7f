/*
 * Static helpers for an Android app: formatting sizes and dates, converting between Drawables,
 * Bitmaps, PNG bytes and files, copying and moving files, writing text, and building or extracting
 * zip archives. formatSize builds on formatDecimal, resizeDrawableBitmap on drawableToBitmap, and
 * moveFileToDir on copyFileToDir. startTracing and endTracing share the static startTime and are
 * meant to be called as a pair, in that order. The file and zip methods catch I/O exceptions,
 * print them, and report success through a boolean result or a partial result instead of throwing.
 */
package mobi.rennovik.common.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

	/**
	 * A compile-time false, so log never writes anything, while endTracing logs unconditionally.
	 */
	public static final boolean isDebug = false;

	public static void log(String text) {
		if (isDebug) {
			Log.d("AppBackup", text);
		}
	}

	/**
	 * Picks the largest unit the size reaches and keeps one decimal, e.g. 1536 gives 1536/1024 =
	 * 1.5 and "1.5KB"; anything under 1 MB, including 0 ("0.0KB"), is shown in KB.
	 */
	public static String formatSize(long size) {
		long kb = 1024;
		long mb = 1024 * kb;
		long gb = 1024 * mb;
		String str = "";
		if (size >= gb) {
			str = formatDecimal((double) size / gb, 1) + "GB";
		} else if (size >= mb) {
			str = formatDecimal((double) size / mb, 1) + "MB";
		} else if (size < mb) {
			str = formatDecimal((double) size / kb, 1) + "KB";
		}

		return str;
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, so HALF_DOWN only changes exact ties,
	 * e.g. 2.25 at scale 1 gives "2.2".
	 */
	public static String formatDecimal(double number, int scale) {
		BigDecimal decimal = new BigDecimal(number);
		return decimal.setScale(scale, BigDecimal.ROUND_HALF_DOWN).toString();
	}

	/**
	 * Interprets the value as milliseconds since the epoch and formats it in the default time
	 * zone.
	 */
	public static String formatDate(long date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date d = new Date(date);
		return format.format(d);
	}

	public static byte[] bitmapToByteArray(Bitmap b) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the bytes reproduce the bitmap's pixels exactly.
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * BitmapFactory returns null when the bytes cannot be decoded.
	 */
	public static Bitmap byteArrayToBitmap(byte[] buffer) {
		return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Non-opaque drawables get ARGB_4444 to keep an alpha channel; opaque ones use RGB_565,
		// which has none.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the intrinsic size so the drawing fills the new bitmap exactly.
		drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight()));
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap resizeDrawableBitmap(Drawable icon, int width,int height,boolean recycleOriginalBitmap) {
		Bitmap b = drawableToBitmap(icon);
		Bitmap result = Bitmap.createScaledBitmap(b, width, height, true);
		
		// createScaledBitmap may return the source itself when the size already matches, so
		// recycling is skipped then to keep the returned bitmap usable.
		if (b != result && recycleOriginalBitmap) {
			b.recycle();
		}
		
		return result;
	}
	
	
	
	
	public static int dip2px(Context context, float dipValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;   
        // Adding 0.5 rounds to nearest, e.g. 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dipValue * scale + 0.5f);  
    }

	/**
	 * Set by startTracing and reset to 0 by endTracing, so each endTracing must follow its own
	 * startTracing.
	 */
	private static long startTime = 0;

	public static void startTracing() {
		startTime = System.currentTimeMillis();
	}

	public static void endTracing(String label) {
		Log.d("AppBackup",
				label + ": " + (System.currentTimeMillis() - startTime));
		startTime = 0;
	}

	/**
	 * The source is deleted only after a successful copy; if the delete fails the result is false
	 * but the copy stays.
	 */
	public static boolean moveFileToDir(String path, String dir, String newName) {
		boolean result = false;
		if (copyFileToDir(path, dir, newName)) {
			File oldFile = new File(path);
			result = oldFile.delete();
		}
		return result;
	}

	/**
	 * mkdir creates only the last directory level; copying uses 1 KB chunks and any exception
	 * yields false.
	 */
	public static boolean copyFileToDir(String path, String dir, String newName) {
		boolean result = false;
		try {
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdir();
			}
			File oldFile = new File(path);

			long lastModified = oldFile.lastModified();

			File newFile = new File(dir + "/" + newName);

			FileInputStream in = new FileInputStream(oldFile);
			FileOutputStream out = new FileOutputStream(newFile);

			int DEFAULT_BUFFER_SIZE = 1024;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// Applied after all bytes are written so the copy keeps the source's modification
			// time.
			newFile.setLastModified(lastModified);

			result = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean makeTextFile(String path, String text) {
		boolean result = false;
		try {
			// FileWriter replaces any existing file and uses the default charset.
			FileWriter file = new FileWriter(path);
			file.write(text);
			file.close();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean saveBitmapToFile(String dstPath, Bitmap b) {
		boolean result = false;
		try {
			FileOutputStream out = new FileOutputStream(dstPath);
			if (out != null) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				result = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean makeZipFile(String dstPath, String[] files) {

		boolean isSucc = false;
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
					dstPath));
			for (String f : files) {
				File file = new File(f);
				FileInputStream fin = new FileInputStream(file);

				// Entries use the base name only, so two inputs with the same name give a
				// duplicate entry, which ZipOutputStream rejects with a ZipException and the
				// method then returns false.
				ZipEntry entry = new ZipEntry(file.getName());

				out.putNextEntry(entry);

				byte[] buf = new byte[512];
				int len = 0;

				while ((len = fin.read(buf)) != -1) {
					out.write(buf, 0, len);
				}

				fin.close();
			}
			out.close();
			isSucc = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Removes a partially written archive whenever the loop did not finish.
			if (!isSucc) {
				File file = new File(dstPath);
				if (file.exists()) {
					file.delete();
				}
			}

		}
		return isSucc;

	}
	
	

	/**
	 * Extracts into the directory holding the archive; directory entries are skipped because
	 * mkdirs below creates parent folders, and in.read stops at the end of the current entry.
	 */
	public static void unzipToCurrentPath(File input) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(input));
			ZipEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {

				if (!entry.isDirectory()) {
					String fileName = input.getParentFile().getAbsolutePath()
							+ File.separator + entry.getName();

					File file = new File(fileName);
					// skip entries that would be written outside the target directory
					String parentPath = input.getParentFile().getCanonicalPath() + File.separator;
					if (!file.getCanonicalPath().startsWith(parentPath)) {
						continue;
					}
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[512];
					int len = 0;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
				}
			}
			in.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reads the whole file with the default charset; after a failure it returns whatever was read,
	 * possibly an empty string.
	 */
	public static String getFileContent(File file) {
		StringBuilder content = new StringBuilder();
		try {
			FileReader in = new FileReader(file);
			char[] buf = new char[512];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				content.append(buf, 0, len);
			}
			in.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return content.toString();
	}
	
	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap loadBitmap(File file){
	    return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
