/*
 * A borderless, titleless dialog with a dimmed background that shows one of two inflated layouts,
 * chosen by the mode passed to the constructor. Because the layout is inflated in the constructor,
 * the setters can fill the title, icon, message, secondary text and button before the dialog is
 * shown, and onCreate then installs that same view. Each setter looks its view up by id and
 * silently skips the widget when the chosen layout lacks it. The button is driven by a touch
 * listener that swaps its pressed background and calls mListener with which = 1 when the finger
 * lifts inside it.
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

public class CustomProgress extends Dialog {

	private Context mContext;
	private View mView;
	/**
	 * Selects the layout: 1 gives custom_progress_1, and any other value gives custom_progress_0.
	 */
	private int mMode;

	private int mIcon;
	private ImageView mIconView;

	private CharSequence mTitle;
	private TextView mTitleView;

	private CharSequence mMessage;
	private TextView mMessageView;

	private CharSequence mSecondary;
	private TextView mSecondaryView;

	/**
	 * Set only by setButton, and only when the layout has a button1 view; the touch listener calls
	 * it on release.
	 */
	public DialogInterface.OnClickListener mListener;
	private CharSequence mButton;
	private TextView mButtonView;

	public CustomProgress(Context context, int mode) {

		super(context, android.R.style.Theme_Panel);

		mContext = context;
		mMode = mode;

		// Inflate the right layout
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated here without a parent, so every setter can find its widgets before onCreate
		// runs.
		mView = factory.inflate(mMode == 1 ? R.layout.custom_progress_1 : R.layout.custom_progress_0, null);

		// Window params
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The 0.5 dim amount only has an effect together with the FLAG_DIM_BEHIND set on the next
		// line.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Reuses the view inflated in the constructor, so values set before show() are kept.
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setTitle(CharSequence title) {

		mTitle = title;

		// The stored value is kept even when this layout has no title view; the widget update is
		// simply skipped.
		mTitleView = (TextView) mView.findViewById(R.id.title);
		if(mTitleView != null)
			mTitleView.setText(mTitle);
	}

	public void setIcon(int resid) {

		mIcon = resid;

		mIconView = (ImageView) mView.findViewById(R.id.icon);
		if(mIconView != null)
			mIconView.setImageResource(mIcon);
	}

	public void setMessage(CharSequence text) {

		mMessage = text;

		mMessageView = (TextView) mView.findViewById(R.id.message);
		if(mMessageView != null)
			mMessageView.setText(mMessage);
	}

	public void setSecondary(CharSequence text) {

		mSecondary = text;

		mSecondaryView = (TextView) mView.findViewById(R.id.secondary);
		if(mSecondaryView != null)
			mSecondaryView.setText(mSecondary);
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {

		mButton = text;

		mButtonView = (TextView) mView.findViewById(R.id.button1);
		if(mButtonView != null) {

			// The listener is stored only when the button view exists; otherwise any earlier
			// listener stays in place.
			mListener = listener;

			mButtonView.setText(mButton);
			// A touch listener rather than a click listener, so it handles both the pressed look
			// and the dispatch.
			mButtonView.setOnTouchListener(touchListener);
		}
	}

	/**
	 * Touch effect for the buttons
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		// Always returns true, so the button consumes every event of the gesture.
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN) 
				v.setBackgroundResource(R.drawable.decor_glass_dialogbottom_press);

			else if(event.getAction() == MotionEvent.ACTION_MOVE) {

				Rect rect = new Rect();
				v.getDrawingRect(rect);

				// getDrawingRect is in view-local coordinates, the same as getX/getY. Sliding
				// outside restores the normal background, and sliding back in does not show it
				// pressed again.
				if(!rect.contains((int) event.getX(), (int) event.getY()))
					v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
			}

			else if(event.getAction() == MotionEvent.ACTION_UP) {

				v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);

				Rect rect = new Rect();
				v.getDrawingRect(rect);

				// Fires only if the finger lifts inside the bounds, for example x = 40 on an
				// 80-pixel-wide button, and passes which = 1.
				if(rect.contains((int) event.getX(), (int) event.getY()))
					mListener.onClick(CustomProgress.this, 1);
			}

			else
				v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);

			return true;
		}
	};
}
