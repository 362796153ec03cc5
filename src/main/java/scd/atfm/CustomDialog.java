/*
 * Dialog that shows a dimmed, title-less panel whose content comes from one of four layouts chosen
 * by mode, or from a view the caller supplies. Each setter stores its value and looks up the
 * matching child of mView by id, writing to it only if the layout has that child. As a result,
 * setters work before show(), and they do nothing visible on layouts that lack the field. Buttons
 * respond through one shared touch listener that swaps pressed and normal backgrounds, calls the
 * stored listener when a touch ends inside the button, and then dismisses the dialog.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    private Context mContext;
    /**
     * Chooses the layout in the first constructor and the button background style: modes 0 and 2
     * use a bottom-bar drawable, other values use per-button drawables.
     */
    private int mMode;
    private View mView;
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private CharSequence mTextbox;
    private CharSequence mMessage;
    private CharSequence mButton1;
    private CharSequence mButton2;
    private int          mIcon;
    private TextView     mTitleView;
    private TextView     mSubtitleView;
    private EditText     mTextboxView;
    private TextView     mMessageView;
    private TextView     mButton1View;
    private TextView     mButton2View;
    private ImageView    mIconView;
    /**
     * Called with which set to 1 or 2 on a release inside the button; it stays null unless the
     * matching setButton call found its view. A null listener only dismisses.
     */
    public DialogInterface.OnClickListener mListener1 = null;
    public DialogInterface.OnClickListener mListener2 = null;

    public CustomDialog(Context context, int type) {
        // Create custom Dialog
        super(context, android.R.style.Theme_Panel);
        mContext = context;
        mMode = type;
        
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	// Modes 3, 2 and 1 choose their own layout; any other value, including negatives, falls
    	// back to custom_dialog_0.
    	mView = inflater.inflate((mMode == 3 ? R.layout.custom_dialog_3 : (mMode == 2 ? R.layout.custom_dialog_2 : (mMode == 1 ? R.layout.custom_dialog_1 : R.layout.custom_dialog_0))), null);
        // Requested in the constructor, before onCreate sets any content, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Half-strength dim behind the dialog; the soft keyboard stays hidden on open even when a
        // text box is present.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
    }

    /**
     * Takes a view built by the caller; type then only affects the button backgrounds.
     */
    public CustomDialog(Context context, int type, View v) {
        // Create custom Dialog
        super(context, android.R.style.Theme_Panel);
        mContext = context;
        mMode = type;
        mView = v;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is set before super.onCreate, using the view inflated or supplied in the
        // constructor.
        setContentView(mView);
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	mTitle = title;
    	mTitleView = (TextView)mView.findViewById(R.id.title);
    	if (mTitleView != null) {
        	mTitleView.setText(mTitle);
    	}
    }
    
    public void setIcon(int iconId) {
    	mIcon = iconId;
    	mIconView = (ImageView)mView.findViewById(R.id.icon);
    	if (mIconView != null) {
    		mIconView.setImageResource(mIcon);
    	}
    }

    public void setSubtitle(CharSequence subtitle) {
    	mSubtitle = subtitle;
    	mSubtitleView = (TextView)mView.findViewById(R.id.subtitle);
    	if (mSubtitleView != null) {
    		mSubtitleView.setText(mSubtitle);
    	}
    }

    public void setMessage(CharSequence message) {
    	mMessage = message;
    	mMessageView = (TextView)mView.findViewById(R.id.message);
    	if (mMessageView != null) {
    		mMessageView.setText(mMessage);
    	}
    }

    public String getTextbox() {
    	mTextboxView = (EditText)mView.findViewById(R.id.textbox);
    	// Returns an empty string when the layout has no text box.
    	return (mTextboxView == null ? "" : mTextboxView.getText().toString());
    }
    
    public void setTextbox(CharSequence textbox) {
    	mTextbox = textbox;
    	mTextboxView = (EditText)mView.findViewById(R.id.textbox);
    	if (mTextboxView != null) {
    		mTextboxView.setText(mTextbox);
    	}
    }
    
    public void setButton1(CharSequence text, DialogInterface.OnClickListener listener) {
    	mButton1 = text;
    	mButton1View = (TextView)mView.findViewById(R.id.button1);
    	if (mButton1View != null) {    	
	    	// The listener is stored only when the button exists, so a layout without it keeps
	    	// mListener1 null.
	    	mListener1 = listener;
	    	mButton1View.setText(mButton1);
	    	mButton1View.setOnTouchListener(touchListener);
    	}
    }

    public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
    	mButton2 = text;
    	mButton2View = (TextView)mView.findViewById(R.id.button2);
    	if (mButton2View != null) {
	    	mListener2 = listener;
	    	mButton2View.setText(mButton2);
	    	mButton2View.setOnTouchListener(touchListener);
    	}
    }

    // Modes 0 and 2 use a single bottom button, the others two separate buttons
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// On press, modes 0 and 2 show the pressed bottom bar on whichever view was
				// touched; other modes pick the pressed drawable for that button.
				if ((mMode == 0) || (mMode == 2)) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom_press);				
				else if (v == mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1_press);
				else if (v == mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2_press);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Rect rcRect = new Rect();
				v.getDrawingRect(rcRect);
				// Dragging outside the view's own bounds drops the pressed look, and moving back
				// in does not restore it.
				if (!rcRect.contains((int)event.getX(), (int)event.getY())) {
					if ((mMode == 0) || (mMode == 2)) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);				
					else if (v == mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
					else if (v == mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if ((mMode == 0) || (mMode == 2)) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);				
				else if (v == mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
				else if (v == mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);

				Rect rcRect = new Rect();
				v.getDrawingRect(rcRect);
				// Event coordinates are relative to the view, as is its drawing rect, so this
				// tests whether the finger lifted over the button.
				if (rcRect.contains((int)event.getX(), (int)event.getY())) {
					if (v == mButton1View && mListener1 != null)
						mListener1.onClick(CustomDialog.this, 1);
					else if (v == mButton2View && mListener2 != null)
						mListener2.onClick(CustomDialog.this, 2);
					// Dismissed after the callback, so the listener runs while the dialog is still
					// showing.
					dismiss();
				}
			} else {
				// Cancel and any other action restore the normal background without a callback.
				if ((mMode == 0) || (mMode == 2)) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);				
				else if (v == mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
				else if (v == mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);
			}
			// Consumes every event, so the view's own click handling never runs.
			return true;
		}
    };
}
