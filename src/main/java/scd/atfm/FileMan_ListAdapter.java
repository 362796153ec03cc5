/*
 * Adapter that renders file manager rows in one of two forms. The single-item constructor builds a
 * list holding one placeholder row that uses the listrow_loading layout. The list constructor
 * shows fileman_listrow rows with two text lines, an icon and a checkbox. A skin value of 7 or
 * more switches to the darker palette, and skin 9 also enlarges the first text line. Check state
 * lives on each FileMan_ListItem: the checkbox listener flips it and recolours the row at once,
 * and getView recolours rows from it on every bind.
 */
package scd.atfm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for file manager lists.
 */
public class FileMan_ListAdapter extends BaseAdapter {

	private Context context;
	private List<FileMan_ListItem> itemsList;
	/**
	 * True only after the single-item constructor; it picks the layout for every row.
	 */
	private boolean placeholder;

	public FileMan_ListAdapter(Context context, List<FileMan_ListItem> itemsList) {

		this.context = context;
		// The caller's list is held, not copied, so later changes to it show up on the next
		// getView.
		this.itemsList = itemsList;
	}

	public FileMan_ListAdapter(Context context, FileMan_ListItem ph) {

		this.context = context;
		this.itemsList = new ArrayList<FileMan_ListItem>();

		this.itemsList.add(ph);
		this.placeholder = true;
	}

	@Override
	public int getCount() {

		return itemsList.size();
	}

	@Override
	public Object getItem(int position) {

		return itemsList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is simply the position, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		FileMan_ListItem listItem = itemsList.get(position);
		// Records on the item the position it was last bound at.
		listItem.setPosition(position);

		if(placeholder) {

			// Placeholder row
			if(convertView == null) {

				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.listrow_loading, null);
			}

			int skin = listItem.skin;
			int filetype = listItem.getFiletype();

			// Text
			TextView text = (TextView)convertView.findViewById(R.id.listrow_text);
			text.setText(listItem.getText1());

			// Text colour
			if(skin >= 7)
				text.setTextColor(0xFFB0B0B0);

			// Skin 9
			if(skin == 9) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				text.setTypeface(Typeface.SANS_SERIF);
			}

			// Icon
			if(filetype >= 0) {

				if(filetype == 0)
					text.setGravity(Gravity.RIGHT);

				ImageView icon = (ImageView)convertView.findViewById(filetype == 0 ? R.id.listrow_right : R.id.listrow_left);
				icon.setImageDrawable(listItem.getIcon());
			}
		}

		else {

			// Filemanager list
			if(convertView == null) {

				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.fileman_listrow, null);
			}

			// The row's tag points at its item so code holding the row can reach the bound data.
			convertView.setTag(listItem);

			int skin = listItem.skin;

			// First line of text
			TextView text1 = (TextView)convertView.findViewById(R.id.fileman_text1);
			text1.setText(listItem.getText1());

			// Second line of text
			TextView text2 = (TextView)convertView.findViewById(R.id.fileman_text2);
			text2.setText(listItem.getText2());

			// Text colour
			if(skin >= 7) {
				text1.setTextColor(0xFFB0B0B0);
				text2.setTextColor(0xFF309090);
			}

			// Skin 9
			if(skin == 9) {
				text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				text1.setTypeface(Typeface.SANS_SERIF);
			}

			// Icon
			ImageView icon = (ImageView)convertView.findViewById(R.id.fileman_icon);
			icon.setImageDrawable(listItem.getIcon());

			// Check
			CheckBox check = (CheckBox)convertView.findViewById(R.id.fileman_check);
			check.setChecked(listItem.getCheck());
			// The listener and tag are reset on every bind because a recycled convertView may come
			// from another position.
			check.setOnClickListener(cbClickListener);
			check.setTag(listItem);

			// The colour is set on every bind so a recycled row does not keep an earlier checked
			// colour; 0 is fully transparent.
			int rowcolor = 0;
			if(listItem.getCheck())
				rowcolor = skin >= 7 ? 0x80D04000 : 0x50808060;

			convertView.setBackgroundColor(rowcolor);
		}

		return convertView;
	}

	/**
	 * OnClickListener for the checkbox on the filemanager lists.
	 */
	View.OnClickListener cbClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View cb) {

			FileMan_ListItem li = (FileMan_ListItem)cb.getTag();
			// Flips the item's own flag, so the state survives recycling and the next getView
			// reads it back.
			li.setCheck(!(li.getCheck()));

			int rowcolor = 0;
			if(li.getCheck())
				rowcolor = li.skin >= 7 ? 0x80D04000 : 0x50808060;

			// Colours the checkbox's parent view; any exception, such as a missing parent, is
			// ignored and leaves the colour unchanged.
			try	{
				((View)cb.getParent()).setBackgroundColor(rowcolor);
			} catch(Exception e) {}
		}
	};
}
