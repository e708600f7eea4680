/*
 * Stand-in for the CWAC ColorMixer library's ColorPreference, which no package registry serves.
 * A dialog preference whose dialog takes a colour as #RRGGBB or #AARRGGBB text.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class ColorPreference extends DialogPreference {

	/**
	 * Stays white until set: this stub never reads the persisted colour back, unlike the
	 * library's, which restores it at start.
	 */
	private int color = Color.WHITE;
	private EditText editor;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		persistInt(color);
		notifyChanged();
	}

	@Override
	protected View onCreateDialogView() {
		editor = new EditText(getContext());
		editor.setText(String.format("#%08X", color));
		return editor;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			try {
				int newColor = Color.parseColor(editor.getText().toString().trim());
				if (callChangeListener(newColor)) {
					setColor(newColor);
				}
			} catch (IllegalArgumentException e) {
				// not a colour: the old one stays
			}
		}
	}
}
