/*
 * Gives each Cat in the list one Button labelled with its name, and records which one the user
 * tapped. getView builds a new button or reuses a recycled one, adds it to btns and attaches a
 * click handler. The handler saves the tapped position for get_selected_position, then turns off
 * selection and sets the plain text colour on every button in btns before marking the tapped one.
 */
package spm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import clear.my.doubts.R;

import java.util.ArrayList;

import spm.models.Cat;

public class ButtonAdapter extends BaseAdapter {
	ArrayList<Cat> top_cats;
	ArrayList<Button> btns;

	private Context mContext;
	/**
	 * Stays -1 until some button is tapped.
	 */
	int selected_position = -1;

	public ButtonAdapter(Context c, ArrayList<Cat> top_cats) {
		mContext = c;
		this.top_cats = top_cats;
		btns = new ArrayList<Button>();
	}

	public int get_selected_position() {
		return selected_position;
	}

	public int getCount() {
		return top_cats.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	// create a new Button for each item referenced by the Adapter
	public View getView(final int position, View convertView, ViewGroup parent) {
		Button btn;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			btn = new Button(mContext);
			btn.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 150));
			btn.setPadding(8, 8, 8, 8);
		} else {
			btn = (Button) convertView;
		}

		btn.setBackgroundResource(R.drawable.rbtn_selector);
		btns.add(btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected_position = position;
				// Every button in btns is cleared first, so the tapped one ends up as the only
				// selected button.
				for (int i = 0; i < btns.size(); i++) {
					btns.get(i).setSelected(false);
					btns.get(i).setTextColor(Color.parseColor("#1c5fab"));
				}
				btn.setSelected(true);
				btn.setTextColor(Color.parseColor("#FFFFFF"));
			}
		});
		Cat top_cat = top_cats.get(position);
		btn.setText(top_cat.getName());
		btn.setTextColor(mContext.getResources().getColorStateList(R.drawable.rbtn_text_selector));
		// The view id equals the row index, so the third cat's button gets id 2.
		btn.setId(position);
		return btn;
	}

}
