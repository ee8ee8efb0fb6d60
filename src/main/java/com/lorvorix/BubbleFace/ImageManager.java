/*
 * Saves a bitmap as a JPEG named after the current time and registers it in the MediaStore,
 * returning the row's content Uri. addImageAsCamera lets MediaStore.insertImage store the bitmap,
 * queries the new row for its file path and display name, renames that file to the time-based name
 * in the same folder, then updates the row's metadata to match. addImage instead writes the JPEG
 * itself into a BubbleFace folder on external storage and inserts a fresh row pointing at it. Both
 * share createName for the file name.
 */
package com.lorvorix.BubbleFace;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageManager {

	// Add a image by my Camera
	public final Uri addImageAsCamera(ContentResolver c, Bitmap bmp)
            throws Exception {
        long dateTaken = System.currentTimeMillis();
        String name = createName(dateTaken) + ".jpg";
        Cursor cursor = null;

        // insertImage stores the bitmap and returns the new row's content URL as a string, which
        // is reused below for the query, the update and the return value.
        String url = MediaStore.Images.Media.insertImage(c, bmp, name, null);
        String[] projection = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.SIZE
        };
        // Column 0 (DATA) is the stored file path and column 1 is the display name; the other
        // projected columns are not read.
        cursor = MediaStore.Images.Media.query(c, Uri.parse(url), projection);

        File file = null;
        File newFile = null;
        // If the query yields no row, this default name becomes the update's selection argument.
        String displayName = Def.imageF;

        if(cursor.moveToFirst()){
        	String oldName;
        	// Walks every row and keeps the last; for a single-image Uri that is the only row.
        	do{
        		file = new File(cursor.getString(0));
        		oldName = cursor.getString(0);
        		displayName = cursor.getString(1);
        	}while(cursor.moveToNext());

			// rename the stored file to the date based name, keeping its directory
			String fileName = "";
			// Rebuilds the folder by joining every path segment except the last with "/". For
			// example, "/a/b/x.jpg" gives "/a/b/", and then the date-based name is appended.
			for(int i=0; i<oldName.split("/").length - 1; i++){
				fileName = fileName + oldName.split("/")[i] + "/";
			}
			
			fileName = fileName + name;
			
			newFile = new File(fileName);
    		
    		// If the rename fails, file still points at the original path, so DATA and SIZE
    		// describe that file.
    		if(file.renameTo(newFile)){
    			file = newFile;
    		}
        }
        cursor.close();

        String title = name;
        String mime_type = "image/jpeg"; 
        
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime_type);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // Reads the length after any rename, so it is the size of the file at the recorded path.
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

        // The update is limited to this image's Uri and further matched by the display name read
        // from the cursor.
        c.update(Uri.parse(url), values ,MediaStore.Images.ImageColumns.DISPLAY_NAME+" = ?",new String[]{displayName});
        
        return Uri.parse(url);
    }
    
	// Add a image
    public Uri addImage(ContentResolver c, Bitmap bmp)
            throws Exception {
        // The target folder is "BubbleFace" directly under the external storage root.
        File externalFilesDirectory = new File(Environment.getExternalStorageDirectory()+"/BubbleFace");
        long dateTaken = System.currentTimeMillis();
        String name = createName(dateTaken) + ".jpg";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the whole JPEG into memory at quality 80 before any file is opened.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        
        // The result of mkdirs is not checked; if the folder still doesn't exist, opening the
        // stream throws and the exception leaves the method.
        if(!externalFilesDirectory.exists()){
        	externalFilesDirectory.mkdirs();
        }
        
        FileOutputStream fileOutPutStream = new FileOutputStream(externalFilesDirectory + "/" + name);
        // finally closes the stream even when the write throws.
        try {
        	fileOutPutStream.write(out.toByteArray());
        } finally {
        	fileOutPutStream.close();
        }
        
        File file = new File(externalFilesDirectory + "/" + name);

        String title = name;
        String mime_type = "image/jpeg"; 
        
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime_type);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

        // Inserts a new row for the written file and returns its Uri.
        return c.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                        );
    }

    /**
     * Builds the base file name from the time as date_hour.minute.second; two calls within the
     * same second give the same name.
     */
    private CharSequence createName(long dateTaken) {
        return DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken);
    }	
}
