/*
 * Builds one row per RollCallBean. Each row shows the bean's label, two column captions taken from
 * the ViewModel fieldset, a state chosen from a drop-down of option strings, and a free-text
 * comment. User choices are not written back to the beans: they go into Global.ROLLCALL_STATE and
 * Global.ROLLCALL_COMMENT, keyed by row position, and those entries override the bean values every
 * time a row is drawn. Each getView call inflates a fresh row, so which panels are open does not
 * survive scrolling; only the Global entries persist.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.RollCallBean;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ListViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RollCallAdapter extends BaseAdapter {

	/**
	 * Held by reference, so after a refresh the rows follow changes the caller makes to its list.
	 */
	private List<RollCallBean> list = new ArrayList<RollCallBean>();

	/**
	 * The strings listed in every row's state drop-down; the chosen string itself is what gets
	 * stored.
	 */
	private List<String> optionsData = new ArrayList<String>();

	private Context context;

	private final LayoutInflater inflater;

	private final ViewModel viewSet;

	public RollCallAdapter(Context context, List<RollCallBean> list, ViewModel set, List<String> optionsData) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.viewSet = set;
		this.optionsData = optionsData;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		// Always null, so callers must read beans from their own list rather than through the
		// adapter.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated every time, so each bind rebuilds the
		// views and listeners.
		convertView = inflater.inflate(R.layout.rollcall_item, null);
		final RollCallBean rollCallBean = list.get(position);

		// 设置name
		TextView nameTextView = (TextView) convertView.findViewById(R.id.rollcall_name);
		TextView lableNameTextView = (TextView) convertView.findViewById(R.id.rollcall_lablename);
		TextView lableTextView = (TextView) convertView.findViewById(R.id.rollcall_lable);

		nameTextView.setText(rollCallBean.getLabel());
		try {
			// Captions come from fieldset entries 1 and 2. A fieldset with fewer entries throws,
			// which is logged and leaves the remaining caption unset.
			lableNameTextView.setText(viewSet.getFieldset().getJSONObject(1).getString("label"));
			lableTextView.setText(viewSet.getFieldset().getJSONObject(2).getString("label"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 设置下拉监听
		final ImageView state = (ImageView) convertView.findViewById(R.id.rollcall_down);
		final ImageView stateUp = (ImageView) convertView.findViewById(R.id.rollcall_up);

		final TextView stateName = (TextView) convertView.findViewById(R.id.rollcall_state);
		stateName.setText(rollCallBean.getLableStateName());

		// A state picked earlier for this position replaces the bean's own state name.
		if (Global.ROLLCALL_STATE.get(position) != null) {
			stateName.setText(Global.ROLLCALL_STATE.get(position));
		}

		final LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.rollcall_down_linear);

		// 设置editext监听
		final ImageView comment = (ImageView) convertView.findViewById(R.id.rollcall_downarrow);
		final ImageView commentUp = (ImageView) convertView.findViewById(R.id.rollcall_uparrow);

		final TextView commentName = (TextView) convertView.findViewById(R.id.rollcall_comment);

		// The bean's comment is shown only when it is non-empty, and a saved comment for this
		// position then replaces it.
		if (rollCallBean.getCommentName() != null && !rollCallBean.getCommentName().isEmpty()) {
			commentName.setText(rollCallBean.getCommentName());
		}

		if (Global.ROLLCALL_COMMENT.get(position) != null) {
			commentName.setText(Global.ROLLCALL_COMMENT.get(position));
		}

		final LinearLayout linearLayoutArrow = (LinearLayout) convertView.findViewById(R.id.rollcall_downarrow_linear);

		// Each opening builds a new option adapter and swaps the down arrow for the up arrow. The
		// inner list is then stretched to its full height so it can be shown inside this row.
		state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				linearLayout.setVisibility(View.VISIBLE);
				state.setVisibility(View.GONE);
				stateUp.setVisibility(View.VISIBLE);

				ListView listview = (ListView) linearLayout.findViewById(R.id.rollcall_listview);

				RollCallListAdapter adapter = new RollCallListAdapter(context, optionsData);
				listview.setAdapter(adapter);
				// 此处展开listview 等于完全展开listview
				ListViewUtils.setListViewHeightBasedOnChildren(listview);

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int optionPosition, long id) {

						// optionPosition indexes optionsData, while the captured position is the
						// row index used as the map key.
						String str = optionsData.get(optionPosition);

						Global.ROLLCALL_STATE.put(position, str);
						stateName.setText(str);

						linearLayout.setVisibility(View.GONE);
						state.setVisibility(View.VISIBLE);
						stateUp.setVisibility(View.GONE);
					}
				});
			}

		});

		stateUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Opens the comment editor prefilled with the saved or bean comment, and from then on
		// copies every edit into ROLLCALL_COMMENT.
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearLayoutArrow.setVisibility(View.VISIBLE);
				EditText editText = (EditText) linearLayoutArrow.findViewById(R.id.rollcall_downarrow_linear_edit);
				// The watcher from the previous opening is stored in the tag and removed first.
				// Otherwise watchers would stack, and the prefill setText calls would write back
				// into the map through an old watcher.
				if (editText.getTag() instanceof TextWatcher) {
					editText.removeTextChangedListener((TextWatcher) editText.getTag());
				}
				editText.setText(rollCallBean.getCommentName());
				if (Global.ROLLCALL_COMMENT.get(position) != null) {
					editText.setText(Global.ROLLCALL_COMMENT.get(position));
				}
				// Attached only after the prefill, so loading existing text is not recorded as an
				// edit.
				TextWatcher commentWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Every change is saved for this row, including clearing the field.
						Global.ROLLCALL_COMMENT.put(position, s.toString());
						commentName.setText(s.toString());
					}
				};
				editText.addTextChangedListener(commentWatcher);
				editText.setTag(commentWatcher);
				comment.setVisibility(View.GONE);
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Shows the keyboard if it is hidden; HIDE_NOT_ALWAYS is the hide flag used when
				// the call toggles it off.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				commentUp.setVisibility(View.VISIBLE);
			}
		});

		commentUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearLayoutArrow.setVisibility(View.GONE);
				EditText editText = (EditText) linearLayoutArrow.findViewById(R.id.rollcall_downarrow_linear_edit);
				// Only non-empty text is saved here. An emptied field was already stored as empty
				// by the watcher while typing.
				if (editText.getText().toString() != null && !editText.getText().toString().isEmpty()) {
					Global.ROLLCALL_COMMENT.put(position, editText.getText().toString());
					commentName.setText(editText.getText().toString());
				}
				comment.setVisibility(View.VISIBLE);
				commentUp.setVisibility(View.GONE);

			}
		});

		return convertView;
	}
}
