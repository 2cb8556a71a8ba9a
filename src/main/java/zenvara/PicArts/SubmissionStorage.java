package zenvara.PicArts;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the editor's images as JPEG files: the history steps under PicArts/temp and the gallery
 * copies under PicArts.
 */
public class SubmissionStorage {
	/**
	 * Numbers the history steps saved while the app runs. A step's name is never given twice, not
	 * even after the history deleted the file that had it, so each history entry names its own
	 * image.
	 */
	private static int tempCount = 0;

	/**
	 * Saves one history step under PicArts/temp as name_N.jpg and returns its absolute path.
	 */
	public static String saveTempImageToGallery(String name, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/PicArts/temp");
		dir.mkdirs();
		File file;
		do {
			file = new File(dir, name + "_" + tempCount++ + ".jpg");
		} while (file.exists());
		try {
			write(file, bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Saves a copy into PicArts, next to the earlier saves and never over one of them.
	 */
	public static void saveImageToGallery(String name, Bitmap bitmap) throws FileNotFoundException {
		File dir = new File(Environment.getExternalStorageDirectory() + "/PicArts");
		dir.mkdirs();
		// The first free name of name.jpg, name_1.jpg, name_2.jpg, ...
		File file = new File(dir, name + ".jpg");
		for (int count = 1; file.exists(); count++)
			file = new File(dir, name + "_" + count + ".jpg");
		write(file, bitmap);
	}

	private static void write(File file, Bitmap bitmap) throws FileNotFoundException {
		FileOutputStream os = new FileOutputStream(file);
		bitmap.compress(CompressFormat.JPEG, 100, os);
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
