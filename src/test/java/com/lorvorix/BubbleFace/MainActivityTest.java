/*
 * Tests the main screen through Robolectric as a user meets it. The steps cover launch through
 * CheckOs, a stored file that is no picture, the how-to panel and the info list, and the size
 * setting and gallery picks. They go on to reopening into the editor, touch editing of the lens
 * and bubbles, the process-then-export flow, delete, and the back key. setUp calls
 * App.fresh(true), so the how-to panel stays hidden unless a test asks for it. Most tests store a
 * picture with App.stored before building MainActivity. Bar buttons and menu items are reached by
 * index, so reordering either changes what these tests press.
 */
package com.lorvorix.BubbleFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvorix.BubbleFace.Error.ImageErrorDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		App.fresh(true);
	}

	private static int drawableOf(ImageView view) {
		// getCreatedFromResId gives the resource an ImageView's drawable was loaded from, so views
		// are compared by resource id rather than by pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void cameraMenu(int item) {
		// Opens the camera button's list and picks an item: 0 camera, 1 gallery, 2 size setting,
		// as the tests below use them.
		App.bar(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static edit2 editor(Activity main) {
		return App.find(main, edit2.class);
	}

	/**
	 * The four controls that are on only while a picture is being edited: delete, action, rate bar
	 * and add. removeBtn also depends on how many bubbles exist, so it is checked on its own.
	 */
	private static void assertEditing(boolean editing) {
		assertEquals(editing, App.bar(2).isEnabled());
		assertEquals(editing, App.bar(3).isEnabled());
		assertEquals(editing, MainActivity.rateBar.isEnabled());
		assertEquals(editing, MainActivity.addBtn.isEnabled());
	}

	@Test
	public void launchOpensTheMainScreenWithNoImage() {
		// CheckOs starts MainActivity and finishes itself, as asserted below.
		Activity checkOs = Robolectric.buildActivity(CheckOs.class).setup().get();
		Intent next = shadowOf(checkOs).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(checkOs.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// With no picture stored, MainActivity starts no error screen and stays open.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		assertEditing(false);
		assertFalse(MainActivity.removeBtn.isEnabled());
		assertEquals(View.GONE, editor(main).getVisibility());
		// The string is compared as English text, so this test reads the default resources.
		assertEquals("Take a photo", main.getString(R.string.topcambtn));
	}

	@Test
	public void storedFileThatIsNoPictureShowsTheImageErrorScreen() throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file with these bytes.
		App.context().openFileOutput(Def.imageF, 0).write("not a picture".getBytes());
		MainActivity main = App.main();
		// A stored file that does not decode makes MainActivity start ImageErrorDialog, finish
		// itself and delete the file.
		Intent error = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageErrorDialog.class.getName(), error.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(App.context().getFileStreamPath(Def.imageF).exists());

		Activity dialog = Robolectric.buildActivity(ImageErrorDialog.class, error).setup().get();
		// The dialog builds its views in code with no ids, so they are found by type under the
		// content view.
		View content = dialog.findViewById(android.R.id.content);
		assertEquals(main.getString(R.string.picture_error), App.find(content, TextView.class).getText().toString());
		Button toTitle = App.find(content, Button.class);
		assertEquals(main.getString(R.string.to_title), toTitle.getText().toString());
		toTitle.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void howToPanelShowsAtFirstStartUntilTheBoxIsTicked() throws Exception {
		// false replaces setUp's value, so the how-to panel shows at this start.
		App.fresh(false);
		MainActivity main = App.main();
		// 300 ms lets the thread that posts the panel run and lets its slide-in finish.
		App.settle(300);
		assertEquals(View.VISIBLE, MainActivity.howToLayout.getVisibility());
		// the how-to gallery holds the six pictures in order
		int[] howTo = {R.drawable.howto_1, R.drawable.howto_2, R.drawable.howto_3,
				R.drawable.howto_4, R.drawable.howto_5, R.drawable.howto_6};
		assertEquals(6, MainActivity.howToGallery.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			// A null convertView makes the adapter build each view fresh; each is checked by the
			// resource behind its drawable.
			assertEquals(howTo[i], drawableOf((ImageView) MainActivity.howToGallery.getAdapter().getView(i, null, MainActivity.howToGallery)));
		}

		// Ticking the box stores the choice at once, and Def.isShowHelp reads it back as true; the
		// panel's close control is then pressed.
		App.find(MainActivity.howToLayout, CheckBox.class).performClick();
		assertTrue(Def.isShowHelp(main));
		((ViewGroup) MainActivity.howToLayout.getChildAt(0)).getChildAt(3).performClick();
		App.settle(300);
		assertEquals(View.GONE, MainActivity.howToLayout.getVisibility());

		// A second MainActivity reads the stored choice, so the panel stays hidden this time.
		main = App.main();
		App.settle(300);
		assertEquals(View.GONE, MainActivity.howToLayout.getVisibility());

		// the info list's how-to entry opens it again
		App.bar(1).performClick();
		App.settle(300);
		// Bar index 1 opened the info list; the first child of its group 0 holds the how-to link.
		View entry = infoChild(main, 0);
		clickSpan(entry);
		App.settle(300);
		assertEquals(View.VISIBLE, MainActivity.howToLayout.getVisibility());
	}

	private static View infoChild(Activity main, int group) {
		ExpandableListView list = App.find(main, ExpandableListView.class);
		// Builds child 0 of a group straight from the adapter, marked as last child, without
		// expanding the group in the list.
		return list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
	}

	private static TextView clickSpan(View child) {
		TextView text = App.find(child, TextView.class);
		Spanned spanned = (Spanned) text.getText();
		// Calls the first ClickableSpan directly, as a tap on linked text would; the text must be
		// Spanned or the cast fails.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		return text;
	}

	@Test
	public void infoPanelListsMailWebAndVersion() throws Exception {
		MainActivity main = App.main();
		App.bar(1).performClick();
		App.settle(300);
		ExpandableListView list = App.find(main, ExpandableListView.class);
		// Four groups in the order infoChild uses them: how-to, mail, web and version.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Version", list.getExpandableListAdapter().getGroup(3));

		// The mail link's text is the address itself, so the started intent's data is mailto:
		// followed by that text.
		String mail = clickSpan(infoChild(main, 1)).getText().toString();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(Uri.parse("mailto:" + mail), sent.getData());

		String web = clickSpan(infoChild(main, 2)).getText().toString();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(web), view.getData());

		// The version shown must be the package's versionName.
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals(version, App.find(infoChild(main, 3), TextView.class).getText().toString());
	}

	@Test
	public void chosenSizeIsStoredAndComesBackAtTheNextStart() throws Exception {
		MainActivity main = App.main();
		// Item 2 of the camera menu shows the size spinner.
		cameraMenu(2);
		App.settle(300);
		SizeSpinner spinner = App.find(main, SizeSpinner.class);
		assertTrue(spinner.isShown());
		// Position 4 is the last label, XGA.
		spinner.setSelection(4);
		// settle(0) skips the sleeps and only runs the main looper, where the selection callback
		// that stores the label is delivered.
		App.settle(0);
		assertEquals("XGA(1024x768)", main.getSettingSize());

		// A new MainActivity reads the stored label back and selects position 4 again.
		MainActivity next = App.main();
		assertEquals(4, App.find(next, SizeSpinner.class).getSelectedItemPosition());
	}

	@Test
	public void sizeRulesFallBackToVga() throws Exception {
		MainActivity main = App.main();
		assertEquals("VGA(640x480)", main.getSettingSize());
		// An unknown label in the size file: the spinner falls back to position 2, VGA, and P_SIZE
		// to 480 on the short side.
		App.context().openFileOutput(Def.sizeF, 0).write("HD".getBytes());
		assertEquals(2, new SizeSpinner(main).getSelectedItemPosition());
		assertEquals(480, Def.P_SIZE("HD")[0]);
	}

	@Test
	public void galleryPickIsStoredAtTheChosenSizeAndEdited() throws Exception {
		MainActivity main = App.main();
		cameraMenu(1);
		// Item 1 asks for any image with ACTION_GET_CONTENT for a result; the same request then
		// receives three answers.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri notPicture = Uri.parse("content://media/external/file/1");
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(notPicture,
				() -> new ByteArrayInputStream("text".getBytes()));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notPicture));
		// Bytes that do not decode give a toast and store nothing, so editing stays off.
		assertEquals(main.getString(R.string.not_image_error), ShadowToast.getTextOfLatestToast());
		assertFalse(main.getFileStreamPath(Def.imageF).exists());
		assertEditing(false);

		// a picture the provider refuses is logged on the SD card
		Uri refused = Uri.parse("content://media/external/images/media/3");
		// The supplier throws when MainActivity opens the stream; MainActivity shows the gallery
		// error toast and writes the trace through SDLog.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(refused, () -> {
			throw new SecurityException("permission revoked");
		});
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(refused));
		assertEquals(main.getString(R.string.gallery_error), ShadowToast.getTextOfLatestToast());
		File log = new File(Environment.getExternalStorageDirectory(), "BubbleFace/log.txt");
		// SDLog appends to BubbleFace/log.txt under external storage, so the exception's message
		// appears in the file.
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("permission revoked"));

		// A 960 x 1280 pick is scaled to the VGA working size, 480 x 640, half on each side.
		byte[] photo = App.jpeg(960, 1280);
		Uri picked = Uri.parse("content://media/external/images/media/2");
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(photo));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Bitmap stored = App.decode(main.getFileStreamPath(Def.imageF));
		assertEquals(480, stored.getWidth());
		assertEquals(640, stored.getHeight());
		assertEquals(View.VISIBLE, editor(main).getVisibility());
		assertEditing(true);
	}

	@Test
	public void reopenGoesStraightIntoTheEditor() throws Exception {
		// A picture already in the private file makes start open the editor at once, with no
		// picker and no error screen.
		App.stored(240, 320);
		MainActivity main = App.main();
		assertEquals(View.VISIBLE, editor(main).getVisibility());
		assertEditing(true);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static MotionEvent touch(int action, float... xy) {
		// One pointer per x,y pair, with ids 0, 1 and so on in order: four values give two
		// pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Meta and button state 0, x and y precision 1, then device, edge flags, source and flags
		// all 0.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void drag(edit2 view, int fromX, int fromY, int toX, int toY) {
		// Down, a move to the midpoint, a move to the end and up, so the view sees two moves; the
		// midpoint is integer, e.g. 100 to 140 passes 120.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
	}

	private static int[] pixels(Bitmap bmp) {
		int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
		// The stride equals the width, so pixels come row by row with no gaps.
		bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return pix;
	}

	@Test
	public void editorMovesSizesAndStacksBubbles() throws Exception {
		App.stored(240, 320);
		MainActivity main = App.main();
		edit2 view = editor(main);
		Bitmap screen = App.surface(view).shown();
		// The first entry of pointXY is where the lens sits in view coordinates; the drags below
		// start there.
		int cx = view.pointXY[0][0], cy = view.pointXY[0][1];
		// A pixel just inside the picture's top-left corner, at the view's startX and startY, is
		// no longer black once the picture is drawn.
		assertNotEquals(Color.BLACK, screen.getPixel(view.startX + 2, view.startY + 2));
		int[] original = pixels(view.image[0]);
		// image[0] is the base picture and image[1] the lensed one; with the lens in place they
		// differ.
		assertFalse(java.util.Arrays.equals(original, pixels(view.image[1])));

		// Dragging the lens 40 right and 30 up moves its x by 40. cxcy[1] is the vertical offset
		// with y counted upward, so it turns positive here and negative after the drag down.
		drag(view, cx, cy, cx + 40, cy - 30);
		assertEquals(cx + 40, view.pointXY[0][0]);
		assertTrue(view.cxcy[1] > 0);
		drag(view, cx + 40, cy - 30, cx, cy + 30);
		assertEquals(cy + 30, view.pointXY[0][1]);
		assertTrue(view.cxcy[1] < 0);

		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 50, cy));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, cx - 50, cy, cx + 50, cy));
		// Two fingers 100 screen pixels apart set the radius to half that distance divided by
		// eRate: with an eRate of 1 that is 50.
		assertEquals((int) (100 / (2 * view.eRate)), view.radius);
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, cx - 50, cy, cx + 50, cy));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, cx - 50, cy));

		// Moving the rate bar copies its progress into view.rate.
		MainActivity.rateBar.setProgress(40);
		assertEquals(40, view.rate);

		// Adding a bubble makes the current lensed picture the new base, and count goes from 0 to
		// 1.
		int[] lensed = pixels(view.image[1]);
		MainActivity.addBtn.performClick();
		assertEquals(1, view.count);
		assertTrue(java.util.Arrays.equals(lensed, pixels(view.image[0])));
		// Each bubble lights one indicator: slot 1 turns green after the first add, slot 4 blue
		// after the fourth.
		assertEquals(R.drawable.bubble_green, drawableOf(MainActivity.bubbleImages[1]));
		assertTrue(MainActivity.removeBtn.isEnabled());
		for (int i = 0; i < 3; i++) MainActivity.addBtn.performClick();
		assertEquals(4, view.count);
		assertEquals(R.drawable.bubble_blue, drawableOf(MainActivity.bubbleImages[4]));
		// At four bubbles add is disabled.
		assertFalse(MainActivity.addBtn.isEnabled());

		// Remove undoes one bubble: slot 4 goes back to bubble_no and add is enabled again.
		MainActivity.removeBtn.performClick();
		assertEquals(3, view.count);
		assertEquals(R.drawable.bubble_no, drawableOf(MainActivity.bubbleImages[4]));
		assertTrue(MainActivity.addBtn.isEnabled());
		for (int i = 0; i < 3; i++) MainActivity.removeBtn.performClick();
		assertFalse(MainActivity.removeBtn.isEnabled());
		// After all four removes the base is the original picture again, and the rate set earlier
		// is kept.
		assertTrue(java.util.Arrays.equals(original, pixels(view.image[0])));
		assertEquals(40, view.rate);
	}

	/** Presses the action button while editing and waits for the save thread. */
	private static edit2 process(MainActivity main) throws Exception {
		edit2 view = editor(main);
		// While editing, bar index 3 shows a ProgressDialog and saves on a thread.
		App.bar(3).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Polls until saveBmp is set and its width differs from view.w. Each settle(50) sleeps
		// twice 50 ms, so 100 rounds cap the wait near 10 seconds.
		for (int i = 0; i < 100 && (view.saveBmp == null || view.saveBmp.getWidth() == view.w); i++) App.settle(50);
		// One more settle lets the thread's last post dismiss the dialog, which is checked next.
		App.settle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return view;
	}

	private static void exportMenu(int item) {
		// After processing, the same action button opens the export list: 0 save, 1 mail, 2
		// cancel.
		App.bar(3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void processThenSaveMailAndCancel() throws Exception {
		App.stored(240, 320);
		MainActivity main = App.main();
		Bitmap screen = App.surface(editor(main)).shown();
		// The surface is blacked out so that the pixel check below proves the processed picture
		// was drawn again.
		screen.eraseColor(Color.BLACK);
		Drawable process = App.bar(3).getBackground();
		edit2 view = process(main);
		// Processing swaps the action button's background.
		assertNotSame(process, App.bar(3).getBackground());
		assertFalse(view.isEditable);
		// saveBmp is at the 480 x 640 working size, although the stored picture is 240 x 320.
		assertEquals(480, view.saveBmp.getWidth());
		assertEquals(640, view.saveBmp.getHeight());
		assertFalse(MainActivity.rateBar.isEnabled());
		assertFalse(MainActivity.addBtn.isEnabled());
		assertNotEquals(Color.BLACK, screen.getPixel(view.startX + 2, view.startY + 2));

		exportMenu(0);
		assertEquals(main.getString(R.string.save_bitmap), ShadowToast.getTextOfLatestToast());
		// saveUri is static, which is why App.fresh clears it.
		Uri saved = MainActivity.saveUri;
		assertNotNull(saved);
		// Saving writes one JPEG into the BubbleFace folder and inserts one media row.
		File[] files = new File(Environment.getExternalStorageDirectory(), "BubbleFace").listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, files.length);
		assertEquals(480, App.decode(files[0]).getWidth());
		assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());

		exportMenu(1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		// Mail sends the saved uri as EXTRA_STREAM with type image/jpeg and reuses saveUri, so the
		// insert count stays at 1.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		assertEquals(saved, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());

		// Cancel returns to editing and clears saveUri.
		exportMenu(2);
		assertTrue(view.isEditable);
		assertNull(MainActivity.saveUri);
		assertEditing(true);
	}

	@Test
	public void deleteConfirmedReturnsToNoImage() throws Exception {
		App.stored(240, 320);
		MainActivity main = App.main();
		// Bar index 2 is delete; it asks first, and the positive button removes the file.
		App.bar(2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle(300);
		assertFalse(main.getFileStreamPath(Def.imageF).exists());
		assertEditing(false);
		assertEquals(View.GONE, editor(main).getVisibility());
	}

	@Test
	public void backClosesThePanelThenLeavesExportMode() throws Exception {
		App.stored(240, 320);
		MainActivity main = App.main();
		App.surface(editor(main));
		App.bar(1).performClick();
		App.settle(300);
		// The info panel is the parent of the ExpandableListView.
		View info = (View) App.find(main, ExpandableListView.class).getParent();
		assertEquals(View.VISIBLE, info.getVisibility());
		// onKeyDown is called directly; the first back closes the open info panel.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.settle(300);
		assertEquals(View.GONE, info.getVisibility());

		edit2 view = process(main);
		// In export mode back returns to editing, as cancel does.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.isEditable);
		assertEditing(true);
	}
}
