/*
 * Handles files under the shared external storage root: it builds paths as root + "/" + directory
 * + "/" + file name, checks that storage is mounted, reads and writes text files, deletes files
 * and reads raw app resources. getExtDirName is the one place the root is joined, and each
 * path-based method goes through it. Callers such as the logger check isExternalStorageAvailable
 * before using these paths. Reading, writing and resource loading each open and close their own
 * streams within one call.
 */
package com.bratevik.vialatm_utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileUtil
{

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final static String getExtDirName(String DIRECTORY) {
		// DIRECTORY may itself contain "/" to reach a nested folder, which the mkdirs calls below
		// create in full.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ DIRECTORY;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static File getExternalFile(String MAIN_DIRECTORY, String p_filename, boolean p_create_if_not_exist) throws Exception {

		String extdirname = getExtDirName(MAIN_DIRECTORY);
		File dirfile = new File(extdirname);
		// Only the directory is checked and created; the returned File for p_filename is not
		// created and may not exist yet. With p_create_if_not_exist false, a missing directory
		// gives null, which callers must check.
		if (!dirfile.exists()) {

			if (p_create_if_not_exist) {
				File dir = new File(extdirname);
				dir.mkdirs();
			} else return null;
		}

		return new File (extdirname + "/" + p_filename);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static long getExternalFileSize(String MAIN_DIRECTORY, String p_filename)
	{
		File dirfile = new File(getExtDirName(MAIN_DIRECTORY)+"/"+p_filename);

		// -1 comes back only if length() throws; a file that doesn't exist gives 0 from
		// File.length(), so 0 does not prove an empty file.
		long x_size =  -1;

		try {
			x_size = dirfile.length();
		} catch (Exception er) {}

		return x_size;
	}	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static long getExternalFileModifiedTime(String MAIN_DIRECTORY, String p_filename) 
	{
		File dirfile = new File(getExtDirName(MAIN_DIRECTORY)+"/"+p_filename);

		// As with the size, -1 only means an exception, while a missing file gives a
		// lastModified() of 0.
		long x_time = -1;

		try {
			x_time = dirfile.lastModified();
		} catch (Exception er) {}

		return x_time;
	}	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String getExternalFilePath(String MAIN_DIRECTORY, String p_filename)  throws Exception 
	{
		return (getExtDirName(MAIN_DIRECTORY) + "/" + p_filename);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static StringBuilder readExternalFile(File file) 
	{
		StringBuilder sb = new StringBuilder();

		// A missing file gives an empty builder, and a read error partway gives the lines read so
		// far, instead of an exception.
		if(file.exists()){
			BufferedReader buf = null;
			try {
				buf = new BufferedReader(new FileReader(file));
				String line = null;
				if (buf != null) {
					while ((line = buf.readLine())!=null) {
						// Every line gets "\n" appended, the last included, so "\r\n" endings
						// become "\n" and a file without a final newline gains one.
						sb.append(line+"\n");
					}
					buf.close();
				}
			} catch (Exception er) {
				er.printStackTrace();
				try {
					if (buf != null) buf.close();
				} catch (Exception ec) {}
			}
		}
		return sb;		
	}	  	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void writeExternalFile(File file, String p_text, boolean p_append) throws Exception
	{
		// Opens, writes and closes in one call, and p_append picks between appending and
		// overwriting. The writer is closed even when the append fails.
		BufferedWriter buf = new BufferedWriter(new FileWriter(file, p_append));       
		try {
			buf.append(p_text);
		} finally {
			buf.close();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public final static String getRawResource(Context context, int raw_id)  throws Exception
	{	
		StringBuilder sb = new StringBuilder();

		InputStream is = context.getResources().openRawResource(raw_id);
		// Lines are decoded with the platform default charset and rejoined with "\n", so a
		// non-empty resource always comes back ending in a newline.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String rdline  = new String();

		while ((rdline = br.readLine()) != null) {
			sb.append(rdline + "\n") ;
		}

		br.close();
		is.close();
		return sb.toString() ;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void deleteFilesInSubdir(String DIRECTORY)  throws Exception
	{
		File dir = new File(getExtDirName(DIRECTORY));
		// list() returns null when the directory is missing or unreadable, which this check treats
		// like an empty folder.
		String[] children = dir.list();
		if (children != null && children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				// Only direct children are removed; File.delete() leaves a non-empty subdirectory
				// in place.
				new File(dir, children[i]).delete();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final void deleteFile(String DIRECTORY, String p_filename)
	{
		try {
			// Passing false keeps a missing directory from being created just to delete a file
			// from it; null then means there is nothing to delete.
			File efile = getExternalFile(DIRECTORY, p_filename, false);
			if (efile != null) efile.delete();
		} catch (Exception er) {
			//do nothing
		}
	}  

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static File getExternalFile(String MAIN_DIRECTORY, String p_filename) throws Exception {

		// Unlike the three-argument overload, this one always creates a missing directory and so
		// never returns null.
		String extdirname = getExtDirName(MAIN_DIRECTORY);
		File dirfile = new File(extdirname);
		if (!dirfile.exists()) {

				File dir = new File(extdirname);
				dir.mkdirs();
		}

		return new File (extdirname + "/" + p_filename);
	}

}
