/*
 * Feeds AtfmLister_ListItem entries to a ListView, inflating a plain row in mode 0 or an extended
 * row with a second text and icon in mode 1. getView reuses convertView when one is given and tags
 * it with the current entry, so click handlers can read the entry back. It then fills the views
 * from the entry and paints alternating row backgrounds chosen by the entry's skin.
 */
package scd.atfm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AtfmLister_ListAdapter extends BaseAdapter{

	private Context context;
    private List<AtfmLister_ListItem> itemsList;
    /**
     * Must be 0 or 1; any other value leaves a new row's convertView null.
     */
    private int mode = 0;

    public AtfmLister_ListAdapter(Context context,
                               List<AtfmLister_ListItem> itemsList){
	    this.context		 = context;
	    this.itemsList		 = itemsList;
    } //- end constructor

	public AtfmLister_ListAdapter(Context context,
	                           List<AtfmLister_ListItem> itemsList, int mode){
	    this.context		 = context;
	    this.itemsList		 = itemsList;
	    this.mode			 = mode;
    } //- end constructor
	
	public int getCount() {
		// Reads the caller's list directly, so entries added later appear on the next redraw.
		return itemsList.size();
	} //- end _getCount

	public Object getItem(int position) {
		return itemsList.get(position);
	} //- end _getItem

	public long getItemId(int position) {
		// The position doubles as the id; there is no separate stable id.
		return position;
	} //- end _getItemId

	public View getView(int position, View convertView, ViewGroup viewGroup) {

		LayoutInflater inflater;
		AtfmLister_ListItem entry = itemsList.get(position);

		// Inicializando...
		if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Choose the list row layout
			if (mode == 0) convertView = inflater.inflate(R.layout.atfmlister_listrow, null);
			if (mode == 1) convertView = inflater.inflate(R.layout.atfmlister_listrowextended, null);
		}

		// The tag is reset on every bind, since a recycled view may have shown a different entry.
		convertView.setTag(entry);

		// Determine colors
		int color, skin = entry.skin;
		// Even positions get the first color and odd positions the second; skin 9 uses its own
		// pair and also grays the text.
		if (skin != 9) color = (position % 2 == 0) ? 0xff282626 : 0xff383636;
		else color = (position % 2 == 0) ? 0xff000000 : 0xff302e2e;

		// --- Text and Icons
		String s = entry.getText();
		// A null text or icon leaves whatever a recycled view last showed in place.
		if (s != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.atfmlistrow_text);
			tv.setText(s);
			if (skin == 9) tv.setTextColor(0xff909090);
		}

		Drawable d = entry.getIcon();
		if (d != null) {
			ImageView iv = (ImageView) convertView.findViewById(R.id.atfmlistrow_icon);
			iv.setImageDrawable(d);
		}

		if (mode == 1) {
			s = entry.getText2();
			if (s != null) {
				TextView tv2 = (TextView) convertView.findViewById(R.id.atfmlistrow_text2);
				tv2.setText(s);
				if (skin == 9) tv2.setTextColor(0xff909090);
			}

			d = entry.getIcon2();
			if (d != null) {
				ImageView iv2 = (ImageView) convertView.findViewById(R.id.atfmlistrow_icon2);
				iv2.setImageDrawable(d);
			}
		}

		convertView.setBackgroundColor(color);
		// Records on the entry the position at which it was last drawn.
		entry.setPosition(position);

		// One ListRow ready...
		return convertView;

	} //- end _getView

} //- end of class
