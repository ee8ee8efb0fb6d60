/*
 * Appends a message or a stack trace to log.txt in a BubbleFace folder under external storage,
 * creating the folder first when it is missing. Every call opens the file in append mode, writes
 * and closes it, and any exception is caught and dropped.
 */
package com.lorvorix.BubbleFace;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Log kept on the SD card, in the BubbleFace folder where ImageManager saves pictures. It is
 * called from catch blocks, so it never throws.
 */
public class SDLog {
	private static String logF = "log.txt";

	private static PrintWriter open() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory()+"/BubbleFace");
		if(!dir.exists()) dir.mkdirs();
		return new PrintWriter(new FileWriter(new File(dir, logF), true));
	}

	public static void put(String msg){
		try{
			PrintWriter out = open();
			out.println(msg);
			out.close();
		}catch(Exception e){
		}
	}

	public static void writeError(Throwable t){
		try{
			PrintWriter out = open();
			t.printStackTrace(out);
			out.close();
		}catch(Exception e){
		}
	}
}
