/*
 * A spinner that offers the picture sizes from the size array resource and remembers the choice in
 * a private app file. The constructor reads the stored text, maps it to an entry position and
 * selects that entry. It then installs a listener that rewrites the file with the chosen item's
 * text on each selection, so the next construction restores it. A missing or unknown stored value
 * falls back to the VGA entry.
 */
package com.lorvorix.BubbleFace;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class SizeSpinner extends Spinner{
	
	// context used for reading and writing the size file
	private Context appContext;
	private Spinner tmpSpinner;
	
	// positions of the size entries in the spinner
	private final int QQVGA = 0;
	private final int QVGA = 1;
	private final int VGA = 2;
	private final int SVGA = 3;
	private final int XGA = 4;
	
	public int size;
	public int defaultId;
	private byte[] buffer = new byte[Def.maxByteSize];
	private InputStream input = null;
	private ByteArrayOutputStream output = null;

	private String strId;
	private String selected;
	private FileOutputStream fileOut;
	private BufferedWriter bwout;
	
	private ArrayAdapter<CharSequence> adapter;
	private OnItemSelectedListener listener;

	public SizeSpinner(Context context)
	{
		super(context);	
		appContext = context;
		try {
			input = appContext.openFileInput(Def.sizeF);
			output = new ByteArrayOutputStream();
			// Copies the file in chunks until read stops returning a positive count, so after the
			// loop size holds only the last read result, not a size entry.
			while ((size = input.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}
			output.close();
			input.close();
			strId = output.toString();
		} catch (Exception e) {
			// Any failure, including a file that does not exist yet on first run, selects the VGA
			// text.
			strId = "VGA(640x480)";
		}
		
		this.setPromptId(R.string.sizeprompt);
		adapter = ArrayAdapter.createFromResource(
				context, R.array.size, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (strId.equals("QQVGA(160x120)")) {
			defaultId = QQVGA;
		} else if (strId.equals("QVGA(320x240)")) {
			defaultId = QVGA;
		} else if (strId.equals("VGA(640x480)")) {
			defaultId = VGA;
		} else if (strId.equals("SVGA(800x600)")) {
			defaultId = SVGA;
		} else if (strId.equals("XGA(1024x768)")) {
			defaultId = XGA;
		} else {
			// Stored text that matches no known entry falls back to VGA, the same as a missing
			// file.
			defaultId = VGA;
		}
		this.setAdapter(adapter);
		this.setSelection(defaultId);
		listener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				tmpSpinner = (Spinner) parent;
				selected = tmpSpinner.getSelectedItem().toString();
				// Keeps defaultId equal to the current position, so code reading it sees the
				// latest choice.
				defaultId = position;
				// Write errors are swallowed by the empty catch, so the on-screen choice changes
				// even if it was not saved.
				try {
					// Private mode replaces the file; it stores the item text that the
					// constructor later matches.
					fileOut = appContext.openFileOutput(Def.sizeF, Context.MODE_PRIVATE);
					bwout = new BufferedWriter(new OutputStreamWriter(fileOut));
					try {
						bwout.write(selected);
						bwout.flush();
					} finally {
						bwout.close();
					}
					tmpSpinner = null;
					bwout = null;
				} catch (Exception e) {

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		};
		this.setOnItemSelectedListener(listener);
	}

}
