/*
 * Change-password screen with three tagged text fields, current, new and confirm, each paired with
 * a clear button carrying the matching tag index. Text and focus listeners keep a field's clear
 * button visible only while that field has focus and holds text. Save checks the fields locally,
 * then sends the change to the web service on a background thread. Afterwards it either closes the
 * screen or shows the service's error in the alert view.
 */
package com.jalnevik.walbum.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.model.DataKeeper;
import com.jalnevik.walbum.model.WebserviceAPIsManager;
import com.jalnevik.walbum.utils.MacrosManager;

public class ChangePasswordActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener  {
	/**
	 * Field i is found by this prefix plus i, and its clear button by BUTTON_TAG_PREFIX plus i,
	 * for i from 1 to 3.
	 */
	private final String TEXT_TAG_PREFIX = "sw-sh-sl-st-sfont-";
	private final String BUTTON_TAG_PREFIX = "sw-sh-sl-st-";
	private FrameLayout mainLayout = null;
	private TextView alertView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		mainLayout = (FrameLayout)findViewById(R.id.framelayout_activity_container);
		alertView = (TextView)findViewById(R.id.tvAlert);
		
		setOnButtonClickListener();
		
		
		// Both this loop and setOnButtonClickListener look up the same three tags, so the layout
		// must contain all six tagged views.
		for (int i = 1; i < 4; i ++) {
			final EditText editText = (EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + i);
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// The index is read back from the field's tag to pick the matching button; a
					// value of zero or less is ignored.
					int tagIndex = DataKeeper.keeper().getIndexFromString(editText.getTag().toString());
					if(tagIndex > 0)
					{
						if(s.length() > 0)
						{
							// Text set while the field lacks focus does not reveal the button, but
							// emptying the field always hides it.
							if(editText.hasFocus())
							{
								Button btn = (Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + tagIndex);
								btn.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							Button btn = (Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + tagIndex);
							btn.setVisibility(View.INVISIBLE);
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
	}
	
	private void setOnButtonClickListener()
	{
		((Button)findViewById(R.id.btn_back)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_save)).setOnClickListener(this);
		
		for (int i = 1; i < 4; i ++) {
			((Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + i)).setOnClickListener(this);
			((EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + i)).setOnFocusChangeListener(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Applied after super.onBackPressed so the slide animation replaces the default transition
		// of the closing activity; the back button and a successful save both go through here.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void changePasswordWithNewPassword(final String currentPassword, final String newPassword)
	{
		MacrosManager.manager().showSpinner(this);
		
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Blocking web call, kept off the main thread; its boolean and, on failure, the
				// manager's shared errorString are read back on the main thread.
				final boolean success = WebserviceAPIsManager.manager().changePassword(currentPassword, newPassword);
				
				MacrosManager.manager().performOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						MacrosManager.manager().closeSpinner();
						if(success)
						{
							onBackPressed();
						}
						else
						{
							DataKeeper.keeper().showAnimationAlertView(alertView, WebserviceAPIsManager.manager().errorString);
						}
					}
				});
			}
		})).start();
	}
	
	private void changePassword()
	{
		EditText oldPasswordText =  (EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + 1);
		EditText newPasswordText =  (EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + 2);
		EditText confirmPasswordText =  (EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + 3);
		// Checks run in the order current, new, confirm, match, and only the first failure is
		// shown; for example, empty new and confirm fields report the new password.
		if(oldPasswordText.length() > 0)
		{
			if(newPasswordText.length() > 0)
			{
				if(confirmPasswordText.length() > 0)
				{
					// The comparison is exact and case-sensitive; no length or strength rule is
					// applied before the request.
					if(newPasswordText.getText().toString().contentEquals(confirmPasswordText.getText().toString()))
					{

						changePasswordWithNewPassword(oldPasswordText.getText().toString(), newPasswordText.getText().toString());
					}
					else
					{
						DataKeeper.keeper().showAnimationAlertView(alertView, "Passwords do not match.");
					}
				}
				else
				{
					DataKeeper.keeper().showAnimationAlertView(alertView, "Please choose the confirm Password.");
				}
			}
			else
			{
				DataKeeper.keeper().showAnimationAlertView(alertView, "Please choose the new Password.");
			}
		}
		else
		{
			DataKeeper.keeper().showAnimationAlertView(alertView, "Please choose an old Password.");
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			// All three clear buttons share this id and are told apart by their tag index;
			// emptying the field triggers onTextChanged, which hides that field's button.
			case R.id.btn_clearText:
			{
				int tagIndex = DataKeeper.keeper().getIndexFromString(v.getTag().toString());
				if(tagIndex > 0)
				{
					((EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + tagIndex)).setText("");
					((EditText)mainLayout.findViewWithTag(TEXT_TAG_PREFIX + tagIndex)).requestFocus();
				}
			}
			break;
			
			case R.id.btn_back:
			{
				onBackPressed();
			}
			break;
			
			case R.id.btn_save:
			{
				changePassword();
			}
			break;
			
			default:
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The exact class is compared, so only views whose runtime class is EditText itself are
		// handled.
		if(v.getClass() == EditText.class)
		{
			int tagIndex = DataKeeper.keeper().getIndexFromString(v.getTag().toString());
			if(tagIndex > 0)
			{
				if(hasFocus)
				{
					if(((EditText)v).length() > 0)
					{
						Button btn = (Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + tagIndex);
						btn.setVisibility(View.VISIBLE);
					}
					else
					{
						Button btn = (Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + tagIndex);
						btn.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					// Losing focus hides the button whatever the field holds.
					Button btn = (Button)mainLayout.findViewWithTag(BUTTON_TAG_PREFIX + tagIndex);
					btn.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
