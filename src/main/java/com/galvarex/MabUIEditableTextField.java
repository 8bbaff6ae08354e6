package com.galvarex;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MabUIEditableTextField implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener
{
	private long thiz = 0;
	private MabEditText text_field;
	private RelativeLayout background;
	private boolean set_text;
	private String before_text;
	private MabActivity activity;

	MabUIEditableTextField(long thiz)
	{
		this.thiz = thiz;
		activity = MabActivity.getInstance();
	}

    void Destroy() {
		thiz = 0;
		if(text_field != null) {
			Remove();
		}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void Create(final String text, final int keyboard, final boolean inPlace, final boolean next, final boolean prev)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MabLog.msg("MabUIEditableTextField - Add to View");

				// make a background view that will be used for capturing touches, will also disable the game ui
				background = new RelativeLayout(activity);

				if (!inPlace)
				{
					background.setBackgroundColor(0xAA000000);
					background.setClickable(true);
				}

				//create a new EditText object and set the parent, the parent is
				//notified when the keyboard is dismissed
				text_field = new MabEditText(activity);
				text_field.SetMabUIParent(MabUIEditableTextField.this);

				text_field.setText(text);
				text_field.setSingleLine();

				int input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

				//input type options
				if (keyboard == 1)
				{
					input = input | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				}

				if (keyboard == 2)
				{
					input = InputType.TYPE_CLASS_PHONE;
				}

				text_field.setInputType(input);

				int options = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

				//user options for the 'next', 'prev' and 'done' key, honeycomb and up only
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					MabLog.msg("MabUIEditableTextField - Running Api 11 Code");
					if (next)
					{
						MabLog.msg("MabUIEditableTextField - Add Next flag");
						options = options | EditorInfo.IME_FLAG_NAVIGATE_NEXT;
					}
					if (prev)
					{
						MabLog.msg("MabUIEditableTextField - Add Prev flag");
						options = options | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS;
					}
				}

				//add all the flags
				text_field.setImeOptions(options);

				// Making the text field invisible when editing in place.
				if (inPlace)
				{
					text_field.setTextColor(Color.TRANSPARENT);
				}
				else
				{
					text_field.setTextColor(Color.WHITE);
				}
				
				// apply the look and feel
				text_field.setCursorVisible(!inPlace);
				text_field.setTextSize(32.0f);
				text_field.setBackgroundDrawable(null);
				text_field.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
				
				text_field.addTextChangedListener(MabUIEditableTextField.this);
				text_field.setOnEditorActionListener(MabUIEditableTextField.this);
				text_field.setOnFocusChangeListener(MabUIEditableTextField.this);
				text_field.setEnabled(true);

				RelativeLayout.LayoutParams lp_background = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				RelativeLayout.LayoutParams lp_text = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp_text.addRule(RelativeLayout.CENTER_IN_PARENT);
				background.addView(text_field, lp_text);
				activity.getContentLayout().addView(background, lp_background);

				text_field.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(text_field != null)
						{
							text_field.requestFocus();

							text_field.dispatchTouchEvent( MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0) );
							text_field.dispatchTouchEvent( MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0) );
							text_field.setSelection(text.length());
						}
					}
				}, 100);
			}
		});
	}
	
	public void Remove()
	{
		if (text_field != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MabLog.msg("MabUIEditableTextField - Remove");
					if (text_field != null)
					{
						// Removing the focused field takes its focus, which must not report done again
						text_field.setOnFocusChangeListener(null);
						activity.getContentLayout().removeView(background);
						text_field.removeTextChangedListener(MabUIEditableTextField.this);
						text_field.setOnEditorActionListener(null);
						text_field = null;

						//need to hide the keyboard
						InputMethodManager input_mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if(input_mgr != null)
						{
							MabLog.msg("MabUIEditableTextField - Remove - Hide keyboard");
							input_mgr.hideSoftInputFromWindow(activity.getContentLayout().getWindowToken(), 0);
						}

						//KITKAT AND UP - reapply immersive mode after keyboard is hidden
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							activity.setFullscreenImmersiveMode(true);
						}

						activity.getContentLayout().requestFocus();
					}
				}
			});
		}
	}

	public void SetText(final String text)
	{
		if (text_field != null)
		{
			if (!text_field.getText().toString().equals(text))
			{
				MabLog.msg("MabUIEditableTextField - Set Text - "+text+" before:"+before_text);
				before_text = text;
				set_text = true;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A Remove that ran first leaves no field to set
						if (text_field != null)
						{
							text_field.setTextKeepState(text);
						}
					}
				});
			}
		}
	}

	public String GetText()
	{
		MabLog.msg("MabUIEditableTextField - Get Text");
		return text_field == null ? "" : text_field.getText().toString();
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		final String after_text = text_field.getText().toString();
		// Read now, as a later edit changes it before the render thread runs
		final String previous_text = before_text;

		// if we set the text, don't trigger this function, just stop it and return
		if (set_text)
		{
			set_text = false;
		}
		else
		{
			MabLog.msg("MabUIEditableTextField - Text Changed before:"+before_text+" current:"+after_text);
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativeTextChanged(thiz, previous_text, after_text);
				}
			});
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		before_text = s.toString();
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;

		MabLog.msg("MabUIEditableTextField - Editor Action");

		// the client has hit return on the keyboard being displayed
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			handled = true;
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativeTextDone(thiz);
				}
			});
		}

		//next
		if (actionId == EditorInfo.IME_ACTION_NEXT)
		{
			handled = true;
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativeTextGotoNext(thiz);
				}
			});
		}

		//previous
		if (actionId == EditorInfo.IME_ACTION_PREVIOUS)
		{
			handled = true;
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativeTextGotoPrevious(thiz);
				}
			});
		}

		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// if the edit text box loses focus call the native method the edit text
		// will be destroyed after this
		if (!hasFocus)
		{
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativeTextDone(thiz);
				}
			});
		}
	}

	private class MabEditText extends EditText
	{
		// the owning text field, notified when the keyboard is dismissed
		private MabUIEditableTextField mabui_parent;

		// call this after creating the EditText
		public void SetMabUIParent(MabUIEditableTextField parent)
		{
			mabui_parent = parent;
		}

		public MabEditText(Context context)
		{
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// simulate a focus loss when the keyboard is dismissed with the back button
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
			{
				mabui_parent.onFocusChange(this, false);
			}
			return super.onKeyPreIme(keyCode, event);
		}
	}

	private native void nativeTextChanged(long thiz, String before, String current);
	private native void nativeTextDone(long thiz);
	private native void nativeTextGotoNext(long thiz);
	private native void nativeTextGotoPrevious(long thiz);
}
