/*
 * Dimmed panel dialog that offers up to nine image-and-text slots, using a layout of three, six or
 * nine slots picked from the requested size. setSlots must run before the menu is used. It fills
 * the first size slots, attaches the touch listener and records each slot view in the shared slots
 * array. The touch listener later scans that array to turn the touched view into the index passed
 * to mListener.
 */
package scd.atfm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Custom slot menu
 * up to 3 slots: custom_menu_0.xml
 * up to 6 slots: custom_menu_1.xml
 * up to 9 slots: custom_menu_2.xml
 */



public class CustomMenu extends Dialog {

    private Context mContext;
    private View mView;
    /**
     * Number of live slots; it also selects the layout.
     */
    private int  mSize;
    public DialogInterface.OnClickListener mListener = null;
    
    /**
     * Filled by setSlots up to the layout's capacity; entries past that stay null.
     */
    private View[] slots = new View[9];

    
    public CustomMenu(Context context, int size) {
        // Create custom Dialog
        super(context, android.R.style.Theme_Panel);
        mContext = context;
        mSize = size;
        
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Sizes up to 3 use custom_menu_0, 4–6 use custom_menu_1, and 7 and above use
    	// custom_menu_2.
    	mView = inflater.inflate((mSize < 4 ? R.layout.custom_menu_0 : (mSize < 7 ? R.layout.custom_menu_1 : R.layout.custom_menu_2)), null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(mView);
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * imageIds and entries need at least size elements, capped at nine, since slot i reads index i
     * of each.
     */
    public void setSlots(int[] imageIds, String[] entries, DialogInterface.OnClickListener listener) {
    
    	mListener = listener;
    	
    	ImageView[] picts = new ImageView[9];
    	TextView[] texts = new TextView[9];
    	
    	int lSize;
    	int[] ivIds = {R.id.slot0_image, R.id.slot1_image, R.id.slot2_image, R.id.slot3_image, R.id.slot4_image, R.id.slot5_image, R.id.slot6_image, R.id.slot7_image, R.id.slot8_image};
    	int[] tvIds = {R.id.slot0_text, R.id.slot1_text, R.id.slot2_text, R.id.slot3_text, R.id.slot4_text, R.id.slot5_text, R.id.slot6_text, R.id.slot7_text, R.id.slot8_text};
    	int[] slIds = {R.id.slot0, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5, R.id.slot6, R.id.slot7, R.id.slot8};

		// Capacity of the chosen layout: a size of 5 gives 6, so slots 0–4 are filled and slot 5
		// is hidden.
		lSize = (mSize < 4) ? 3 : (mSize < 7) ? 6 : 9;
    	for (int i = 0; i < lSize; i++) {
    		slots[i] = mView.findViewById(slIds[i]);
    		if (i < mSize) {
	    		slots[i].setOnTouchListener(touchListener);
	    		picts[i] = (ImageView)mView.findViewById(ivIds[i]);
	    		picts[i].setImageResource(imageIds[i]);
	    		texts[i] = (TextView)mView.findViewById(tvIds[i]);
	    		texts[i].setText(entries[i]);
    		} else {
    			// INVISIBLE keeps the empty slot's space, so the grid keeps its shape.
    			slots[i].setVisibility(View.INVISIBLE);
    		}
    	}
    }
    
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.decor_glass_panel_press);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect rcRect = new Rect();
				v.getDrawingRect(rcRect);
				if (!rcRect.contains((int)event.getX(), (int)event.getY())) {
					v.setBackgroundResource(R.drawable.decor_glass_panel);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.decor_glass_panel);
				Rect rcRect = new Rect();
				v.getDrawingRect(rcRect);
				if (rcRect.contains((int)event.getX(), (int)event.getY())) {
					int i = 0;
			    	// Only slots below mSize carry this listener, so the scan always finds v
			    	// within the filled range.
			    	while (slots[i] != v) {
			    		i++;
			    	}
					// The slot index is passed as which, and the menu then closes.
					mListener.onClick(CustomMenu.this, i);
					dismiss();
				}
			} else {
				v.setBackgroundResource(R.drawable.decor_glass_panel);
			}
			return true;
		}
    };
}
