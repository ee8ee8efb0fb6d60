/*
 * Feeds an expandable list of app information, where each group has exactly one child row. The
 * constructor builds the groups: group 0 is a "how to play" entry, and groups 1 to n are picked
 * from resource string arrays by the indexes in Def.listNum and Def.valueNum. It gives each group
 * a type: plain version text, mail link, web link or button. getChildView builds fresh views on
 * every call and attaches a ClickableSpan by type. A tap starts a mail or view intent, or opens
 * the how-to panel through MainActivity's static fields.
 */
package com.lorvorix.BubbleFace;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoList extends BaseExpandableListAdapter{

	// set upper group and below lower group
	private String[] groups = new String[Def.listNum.length+1];
	private String[][] children = new String[Def.listNum.length+1][1];
	
	/**
	 * Both are replaced in the constructor by the resource arrays, which must reach every index in
	 * listNum and valueNum (up to 3).
	 */
	private String[] groupValue = new String[Def.listNum.length+1];
	private String[] childValue = new String[Def.listNum.length+1];
	
	private Context mContext;
	private Resources res;
	/**
	 * The package's versionName, or null if the lookup fails. It is shown as the TEXT child and
	 * added to the mail subject.
	 */
	private String version;
	
	private final int TEXT = 0;
	private final int MAIL = 1;
	private final int URL = 2;
	private final int BUTTON = 3;
	
	/**
	 * The type of each group, indexed like groups, which decides how its child is built and what a
	 * tap does.
	 */
	private int[] mType = new int[Def.listNum.length+1];
	
	public InfoList(Context ctx){
		super();
		mContext = ctx;
		
		version = null;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			version =  packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		res = ctx.getResources();
		groupValue = res.getStringArray(R.array.title);
		childValue = res.getStringArray(R.array.value);
		
		// For example, i=1 reads listNum[0]=1, so the group title is groupValue[1] and the child
		// is childValue[valueNum[0]].
		for(int i = 0; i<Def.listNum.length+1; i++){
			if(i != 0){
				groups[i] = groupValue[Def.listNum[i-1]];					
				children[i][0] = childValue[Def.valueNum[i-1]];
				
				// valueNum 3 shows the version instead of the resource value, 1 makes a mail link
				// and anything else a URL link. With {1,2,3}, groups 1, 2 and 3 become mail, URL
				// and version.
				if(Def.valueNum[i-1] == 3){
					mType[i] = TEXT;
					children[i][0] = version; 
				}else if(Def.valueNum[i-1] == 1){
					mType[i] = MAIL;
				}else{
					mType[i] = URL;
				}				
			}else{
				// Group 0 uses the howToPlay string both as its title and as its tappable child
				// text.
				groups[0] = res.getString(R.string.howToPlay);
				children[0][0] = res.getString(R.string.howToPlay);
				mType[0] = BUTTON;
			}
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		SpannableString ans = null;
		
		if(mType[groupPosition] == TEXT){
			ans = new SpannableString(children[groupPosition][0]);
		}else if(mType[groupPosition] == MAIL){
			ClickableSpan clsp = new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	// The address is the whole text of the tapped view, so the shown text must be
	            	// a bare address.
	            	TextView tv = (TextView) widget;
	            	String mail = tv.getText().toString();
	            	Uri uri = Uri.parse("mailto:" + mail);
	                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
	                i.putExtra(Intent.EXTRA_SUBJECT, "BubbleFace : " + version);
	                // Starting an activity from a Context that is not an Activity needs
	                // FLAG_ACTIVITY_NEW_TASK.
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                MainActivity.onAnother = true;
	    			mContext.startActivity(i);	
	            }
	        };
	        
			SpannableString sps = new SpannableString(children[groupPosition][0]);
	        // The span runs from 0 to the full length, so a tap anywhere on the text fires it.
	        sps.setSpan(clsp,
	        		0, children[groupPosition][0].length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ans = sps;
		}else if(mType[groupPosition] == URL){
			ClickableSpan clsp = new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	TextView tv = (TextView) widget;
	            	String stringUrl = tv.getText().toString();
	            	Uri uri = Uri.parse(stringUrl);
	                Intent i = new Intent(Intent.ACTION_VIEW, uri);
	                MainActivity.onAnother = true;
	    			mContext.startActivity(i);	
	            }
	        };
	        
			SpannableString sps = new SpannableString(children[groupPosition][0]);
	        sps.setSpan(clsp,
	        		0, children[groupPosition][0].length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ans = sps;
		}
		
		return ans;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is ignored, so no row view is
		// recycled.
		TextView textView = getChildView();
		
		// TEXT rows only show their text. Every other type gets focus and a menu-item background
		// so that taps show feedback.
		if(mType[groupPosition] == TEXT){
			textView.setText(children[groupPosition][0]);
		}else{
			textView.setFocusable(true);
			textView.setBackgroundResource(android.R.drawable.menuitem_background);
		}
		
		if(mType[groupPosition] == MAIL){
			ClickableSpan clsp = new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	TextView tv = (TextView) widget;
	            	String mail = tv.getText().toString();
	            	Uri uri = Uri.parse("mailto:" +  mail);
	                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
	                i.putExtra(Intent.EXTRA_SUBJECT, "BubbleFace : " + version);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                MainActivity.onAnother = true;
	    			mContext.startActivity(i);	
	            }
	        };
	        
			SpannableString sps = new SpannableString(children[groupPosition][0]);
	        sps.setSpan(clsp,
	            0, children[groupPosition][0].length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        textView.setText(sps);
	    	
		}else if(mType[groupPosition] == URL){	        
			ClickableSpan clsp = new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	TextView tv = (TextView) widget;
	            	String stringUrl = tv.getText().toString();
	            	Uri uri = Uri.parse(stringUrl);
	                Intent i = new Intent(Intent.ACTION_VIEW, uri);
	                MainActivity.onAnother = true;
	    			mContext.startActivity(i);	
	            }
	        };
	        
			SpannableString sps = new SpannableString(children[groupPosition][0]);
	        sps.setSpan(clsp,
	            0, children[groupPosition][0].length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        textView.setText(sps);
	        
		}else if(mType[groupPosition] == BUTTON){
			// The click acts only while MainActivity.isClickable is true and clears it first.
			// Further taps do nothing until it is set back to true.
			ClickableSpan clsp = new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	if(MainActivity.isClickable){
	                	MainActivity.isClickable = false;
	                	// Resets the how-to gallery to its first item before showing the panel and
	                	// starting its upHowTo animation.
	                	MainActivity.howToGallery.setSelection(0);
	                	MainActivity.howToLayout.setVisibility(MainActivity.visible);
	                	MainActivity.howToLayout.startAnimation(MainActivity.upHowTo);	                	
	            	}	
	            }
	        };
	        
			SpannableString sps = new SpannableString(children[groupPosition][0]);
	        sps.setSpan(clsp,
	            0, children[groupPosition][0].length(),
	            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        textView.setText(sps);
		}
		
			
		// List rows take AbsListView.LayoutParams. The wrapper fills the row width and indents the
		// text by 60 px, matching the group headers.
		LinearLayout childLayout = new LinearLayout(mContext);
		AbsListView.LayoutParams alp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		childLayout.setLayoutParams(alp);
		childLayout.addView(textView);
		childLayout.setPadding(60, 10, 0, 10);
		return childLayout;
	}

    /**
     * Builds a group header: black text at Def.titleSize, vertically centred and indented 60 px.
     */
    public TextView getParentView(){
    	AbsListView.LayoutParams alp = new AbsListView.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT
    	);
    	TextView tv = new TextView(mContext);
    	tv.setTextSize(Def.titleSize);
    	tv.setTextColor(Color.BLACK);
    	tv.setLayoutParams(alp);
    	tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	tv.setPadding(60, 10, 0, 10);
    	return tv;
    }
    
    
    /**
     * LinkMovementMethod is what passes taps on the text to its ClickableSpan; without it the
     * links would not respond.
     */
    public TextView getChildView(){
    	AbsListView.LayoutParams alp = new AbsListView.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT
    	);

    	TextView tv = new TextView(mContext);
    	tv.setMovementMethod(LinkMovementMethod.getInstance());
   		tv.setTextSize(Def.titleSize);
    	tv.setTextColor(Color.BLACK);
    	tv.setLayoutParams(alp);
    	tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	return tv;
    }

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always 1, since every row of children is created with length 1.
		return children[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		// Equal to Def.listNum.length + 1, counting the how-to group.
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView textView = getParentView();
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	/**
	 * True because group and child ids are their positions, which never change for this fixed
	 * list.
	 */
	@Override
	public boolean hasStableIds() {

		
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
