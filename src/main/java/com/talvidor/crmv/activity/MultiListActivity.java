/*
 * Lets the user check several options passed in by the caller, and returns the chosen values.
 * getData turns the "list" extra into a label list, mlistdata, and matches the comma-separated
 * "data" labels to their positions in isSelected. onCreate checks those positions. okClick maps
 * the checked positions back to labels and then to input values, and returns them comma-joined
 * under "data" with RESULT_OK.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.MultipleLvAdapter;
import com.talvidor.crmv.model.MultiSelectionModel;

import java.util.ArrayList;
import java.util.List;

public class MultiListActivity extends BaseActivity implements View.OnClickListener {
	private ListView mlistview;
	private MultipleLvAdapter madapter;
	private List<String> mlistdata = new ArrayList<>();
	private List<Integer> isSelected = new ArrayList<>();
	private List<MultiSelectionModel> list = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiactivity);
		// The title is set only when an action bar exists and the "name" extra is present.
		if(getActionBar()!=null)
		if(getIntent().getStringExtra("name")!=null)
		getActionBar().setTitle(getIntent().getStringExtra("name"));
		mlistview = (ListView) findViewById(R.id.multiplelv);
		getData();
		madapter = new MultipleLvAdapter(mlistdata, isSelected, this);
		mlistview.setAdapter(madapter);
		for (int i = 0; i < isSelected.size(); i++) {
			Integer integer = isSelected.get(i);
			mlistview.setItemChecked(integer, true);
		}
		findViewById(R.id.multiplebt).setOnClickListener(this);
		findViewById(R.id.backbtn).setOnClickListener(this);
	}

	/**
	 * 接收数据
	 */
	private void getData() {
		list = (List<MultiSelectionModel>) getIntent().getExtras().get("list");
		String data = getIntent().getStringExtra("data");
		int i;
		for (i = 0; i < list.size(); i++) {
			MultiSelectionModel multiSelectionModel = list.get(i);
			String boxLabel = multiSelectionModel.getBoxLabel();
			mlistdata.add(boxLabel);
		}
		// Preselection matches by label text, so a label that occurs twice in the list gets both
		// positions checked.
		String[] split = data.split(",");
		for (i = 0; i < split.length; i++) {
			String selectedLabel = split[i];
			for (int j = 0; j < mlistdata.size(); j++) {
				String label = mlistdata.get(j);
				if (selectedLabel.equals(label)) {
					isSelected.add(j);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.multiplebt:
			okClick();
			break;
		default:
			break;
		}
	}

	private void okClick() {
		// Checked ids are used as positions into mlistdata.
		long[] selected = mlistview.getCheckedItemIds();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < selected.length; i++) {
			for (int j = 0; j < list.size(); j++) {
				MultiSelectionModel multiSelectionModel = list.get(j);
				String boxLabel = multiSelectionModel.getBoxLabel();
				String inputValue = multiSelectionModel.getInputValue();
				if (mlistdata.get((int) selected[i]).equals(boxLabel)) {
					// Values are joined with commas and no trailing comma. For example, checked
					// labels A and C with values 1 and 3 give "1,3".
					if (i == selected.length - 1) {
						buffer.append(inputValue);
					} else {
						buffer.append(inputValue);
						buffer.append(",");
					}
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("data", buffer.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
