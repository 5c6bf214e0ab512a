/*
 * Appends timestamped lines to a log file in a folder on external storage, and plain lines to
 * other named data files in that folder, using FileUtil for paths and writes. The main log is
 * capped: once it passes the size limit, its older first half is dropped on the next write.
 * Exceptions are logged by capturing their stack trace as text and sending it through log(String).
 */
package com.bratevik.vialatm_utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LoggerUtil
{
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String MAIN_DIRECTORY = "MY_LOCATION_COMPANION";
	public final static String MAIN_LOG_FILE = "log.txt";
	/**
	 * Size cap in bytes, compared against File.length().
	 */
	private final static int MAX_LOG_SIZE = 256000; 
	private final static SimpleDateFormat s_dformat = new SimpleDateFormat("MM.dd HH:mm:ss", Locale.US);

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void logData(String DATA_FILE, String text) {
		if(FileUtil.isExternalStorageAvailable()){
			try {
				File efile = FileUtil.getExternalFile(MAIN_DIRECTORY, DATA_FILE, true);
				// Data files get no timestamp and no size cap, so they grow with every call.
				FileUtil.writeExternalFile(efile, text+"\n", true);
			} catch (Exception er) {er.printStackTrace();}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void log(String text) {

		if(FileUtil.isExternalStorageAvailable()){

			String logtext = s_dformat.format(new Date()) + " " + text +"\n";
			try {
				File efile = FileUtil.getExternalFile(MAIN_DIRECTORY, MAIN_LOG_FILE, true);
				// Trim example: a 300000-byte ASCII log reads back as about 300000 characters, the
				// first 128000 are deleted, and the file is rewritten as "..." plus the rest plus
				// the new line; the cut can fall mid-line, which the "..." marks.
				if(efile.exists() && efile.length() > MAX_LOG_SIZE) {
					StringBuilder sb = FileUtil.readExternalFile(efile);
					sb.delete(0, MAX_LOG_SIZE/2);
					FileUtil.writeExternalFile(efile, "..."+sb.toString()+logtext, false);
				} else FileUtil.writeExternalFile(efile, logtext, true);
			} catch (Exception er) {er.printStackTrace();}

		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void log(Throwable ex)
	{
		String res = getError(ex);
		if (res != null) log("ERROR " + getError(ex));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final static String getError(Throwable ex)
	{
		String err_st = null;
		String text_ex = ex.getMessage();

		// The stack trace is captured by pointing System.err at a byte buffer for the print; the
		// original stream is restored before anything is closed.
		PrintStream origErrorOutput = System.err;
		ByteArrayOutputStream bufferErrorOutput = new ByteArrayOutputStream();
		PrintStream stderr = new PrintStream(bufferErrorOutput);

		System.setErr(stderr);
		ex.printStackTrace();
		System.setErr(origErrorOutput);

		if (bufferErrorOutput != null) {

			err_st = bufferErrorOutput.toString();
			try {bufferErrorOutput.close();} catch (Exception er) {}
		}

		if(stderr != null) stderr.close();
		return "["+text_ex+"]\n" + err_st;
	}	

}
