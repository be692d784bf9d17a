package com.talvidor.crmv.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.CallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneDevice;

public class CallFragment extends Fragment implements  AdapterView.OnItemClickListener ,View.OnClickListener{
    private GridView mGridView;
    private ImageView mImageView;
    private EditText mTextView;
    private  ImageView mCall;
    private Handler mHand=new Handler();
    private ArrayList<Map<String,Object>> data_list;
    private SimpleAdapter sim_adapter;
    StringBuffer buffer=new StringBuffer();
    int sipState;
    private int[] icon = { R.drawable.centercall_call_dialog_gridviewitem_1, R.drawable.centercall_call_dialog_gridviewitem_2,
            R.drawable.centercall_call_dialog_gridviewitem_3, R.drawable.centercall_call_dialog_gridviewitem_4,
            R.drawable.centercall_call_dialog_gridviewitem_5, R.drawable.centercall_call_dialog_gridviewitem_6,
            R.drawable.centercall_call_dialog_gridviewitem_7, R.drawable.centercall_call_dialog_gridviewitem_8,
            R.drawable.centercall_call_dialog_gridviewitem_9, R.drawable.centercall_call_dialog_gridviewitem_10,
            R.drawable.centercall_call_dialog_gridviewitem, R.drawable.centercall_call_dialog_gridviewitem_12
    };
    public CallFragment(){
        this.sipState= LinphoneDevice.sipState();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView= inflater.inflate(R.layout.activity_centercall_call,null);
        mTextView = (EditText)mView.findViewById(R.id.centercall_call_text);
        //禁止弹出键盘
        mTextView.setFocusableInTouchMode(false);
        mImageView = (ImageView)mView.findViewById(R.id.centercall_call_image);
        mGridView = (GridView)mView.findViewById(R.id.centercall_call_grid);
        mCall = (ImageView)mView.findViewById(R.id.centercall_call_button);
        return mView;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initListener();
    }

    private void initListener() {
        mGridView.setOnItemClickListener(this);
        mImageView.setOnClickListener(this);
        mCall.setOnClickListener(this);
    }

    private void initViews() {
        data_list = new ArrayList<Map<String, Object>>();
        getData();
        String[] from ={"image"};
        int[] to={R.id.centercall_call_dialogimage};
        sim_adapter = new SimpleAdapter(getActivity(), data_list, R.layout.centercall_gridview, from, to);
        mGridView.setAdapter(sim_adapter);
    }

    private List<Map<String, Object>> getData(){
        for(int i=0;i<icon.length;i++){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", icon[i]);
            data_list.add(map);
        }

        return data_list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position<9){
            buffer.append(""+(position+1));
            mTextView.setText(buffer);
        }else if(position==9){
            buffer.append("*");
            mTextView.setText(buffer);
        }else if(position==10){
            buffer.append("0");
            mTextView.setText(buffer);
        }else if(position==11){
            buffer.append("#");
            mTextView.setText(buffer);
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.centercall_call_button:
                final String phoneNumber = mTextView.getText().toString();
                if("".equals(phoneNumber)){
                    String lastcall = Global.getSettingString("wbwy_lastcall");
                    if(!"".equals(lastcall)){
                        mTextView.setText(lastcall);
                        return;
                    }else{
                        Toast.makeText(getActivity(), "号码不能为空",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Intent intent = new Intent(getActivity(),CallActivity.class);
                intent.putExtra("phone",phoneNumber);
                Global.setSettingString("wbwy_lastcall", phoneNumber.toString());
                startActivityForResult(intent,100);
                break;
            case R.id.centercall_call_image:
            if(buffer.length()>0){
                buffer.deleteCharAt(buffer.length()-1);
            }
            mTextView.setText(buffer);
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_CANCELED){
            if( mTextView.getText().toString() != null  ){
                mTextView.setText("");
                buffer.delete(0, buffer.length());
            }
        }
    }
}
