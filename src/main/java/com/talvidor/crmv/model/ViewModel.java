/*
 * Configuration for one list or form view: its field set, the fields used for title, image, name,
 * address and date, tab items, buttons, sort field and UI hooks. Those hooks are the list-item
 * binder, item click handler and form SubmitListener. setViewId stores the id in lower case and
 * also sets hasSearchBar from the id's suffix. A later setHasSearchBar call can override that.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.widget.BaseField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ViewModel extends JsonModel {
	//表单提交的校验与提交后的回调
	public interface SubmitListener{
		/**
		 * Receives the form's fields keyed by String; the boolean is the check result.
		 */
		boolean validate(Map<String, BaseField> fields);
		void afterSubmit(FormActivity activity);
	}
	private JSONArray fieldset;
	private String title;
	private String titleField;//标题显示字段
	private String imageField;//列表显示图片字段
	private String imageArrayField;	//多图字段列表
	private String typeField;	//类型字段
	private String nameField;//显示字段
	private String addressField; //地址字段
	private String dateField;//日期显示字段
	/**
	 * viewId and module start as empty strings rather than null.
	 */
	private String viewId = "";
	private String module = "";
	private String submitUrl;
	private String defSortField;
	private JSONArray tabItems;  //选项卡内容

    public String getDefSortField() {
		return defSortField;
	}
	public void setDefSortField(String defSortField) {
		this.defSortField = defSortField;
	}
	public String getNameField() {
		return nameField;
	}
	public void setNameField(String nameField) {
		this.nameField = nameField;
	}
	/**刷新view视图*/
	private boolean isRefresh = true;
	/**
	 * -1 until setListItemRes is called.
	 */
	private int listItemRes = -1;
	/**
	 * Public HashMap of buttons with no iteration order; callers may edit it directly.
	 */
	public Map<String, ActionBarBtnModel> buttons = new HashMap<String, ActionBarBtnModel>();
    private String viewStyle;//视图样式
    private SubmitListener submitListener;//表单提交的校验与回调
	/**
	 * The initial true holds only until setViewId runs, which always reassigns it.
	 */
	private boolean hasSearchBar = true;	//列表界面是否含有搜索框，false不含有
	private boolean hiddenBtn = false;//操作按钮的显示
	/**
	 * Starts at DEFAULT_DIVIDERHEIGHT, which is -1.
	 */
	private int dividerHeight = DEFAULT_DIVIDERHEIGHT;//列表item之间的间隔
    /** 详情界面对应的跳转viewId */
    private String detailView;//跳转的viewId
    /** 字段转换类型 */
    private JSONArray calculateOperations;

    public String getViewId() {
		return viewId;
	}
	public void setViewId(String viewId) {
		// Throws NullPointerException for a null id, because toLowerCase is called on it.
		this.viewId = viewId.toLowerCase();
		// Only an id ending in "mlist" (any case) turns the search bar on. Example:
		// "customerMList" is stored as "customermlist" with hasSearchBar true, while
		// "customerPhotoList" and any other suffix give false. Call setHasSearchBar after this to
		// override the result.
		if(viewId.toLowerCase().endsWith("PhotoList".toLowerCase()) ||
				viewId.toLowerCase().endsWith("SelectList".toLowerCase())){
			hasSearchBar = false;
		}else if(viewId.toLowerCase().endsWith("MList".toLowerCase())){
            hasSearchBar = true;
        }else{
            hasSearchBar = false;
        }
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public JSONArray getFieldset() {
		return fieldset;
	}
	public void setFieldset(JSONArray fieldset) {
		this.fieldset = fieldset;
	}
	public String getTitleField() {
		return titleField;
	}
	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}
	public String getImageField() {
		return imageField;
	}
	public void setImageField(String imageField) {
		this.imageField = imageField;
	}
	public String getImageArrayField() {
		return imageArrayField;
	}
	public void setImageArrayField(String imageArrayField) {
		this.imageArrayField = imageArrayField;
	}
	public String getTypeField() {
		return typeField;
	}
	public void setTypeField(String typeField) {
		this.typeField = typeField;
	}
	public String getDateField() {
		return dateField;
	}
	public void setDateField(String dateField) {
		this.dateField = dateField;
	}
	public String getSubmitUrl() {
		return submitUrl;
	}
	public void setSubmitUrl(String submitUrl) {
		this.submitUrl = submitUrl;
	}
	public int getListItemRes() {
		return listItemRes;
	}
	public void setListItemRes(int listItemRes) {
		this.listItemRes = listItemRes;
	}

	private ListAdapter.SetListItem setListItem;
	/**
	 * A compile-time constant, so using it in the dividerHeight initializer above is valid.
	 */
	public static final int DEFAULT_DIVIDERHEIGHT = -1;
	public ListAdapter.SetListItem getSetListItem() {
		return setListItem;
	}
	public void setSetListItem(ListAdapter.SetListItem setListItem) {
		this.setListItem = setListItem;
	}
	public ListActivity.OnListItemClick getOnListItemClick() {
		return onListItemClick;
	}
	public void setOnListItemClick(ListActivity.OnListItemClick onListItemClick) {
		this.onListItemClick = onListItemClick;
	}
	private ListActivity.OnListItemClick onListItemClick;
	public boolean isRefresh() {
		return isRefresh;
	}
	public void setIsRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
	public boolean isHasSearchBar() {
		return hasSearchBar;
	}
	/**
	 * Overwritten by the next setViewId call.
	 */
	public void setHasSearchBar(boolean hasSearchBar) {
		this.hasSearchBar = hasSearchBar;
	}
	public JSONArray getTabItems() {
		return tabItems;
	}
	public void setTabItems(JSONArray tabItems) {
		this.tabItems = tabItems;
	}
	public String getAddressField() {
		return addressField;
	}
	public void setAddressField(String addressField) {
		this.addressField = addressField;
	}

    public JSONArray getCalculateOperations() {
        return calculateOperations;
    }

    public void setCalculateOperations(JSONArray calculateOperations) {
        this.calculateOperations = calculateOperations;
    }

    public boolean isHiddenBtn() {
		return hiddenBtn;
	}
	public void setHiddenBtn(boolean hiddenBtn) {
		this.hiddenBtn = hiddenBtn;
	}
	public SubmitListener getSubmitListener() {
		return submitListener;
	}
	public void setSubmitListener(SubmitListener submitListener) {
		this.submitListener = submitListener;
	}
	public int getDividerHeight() {
		return dividerHeight;
	}
	public void setDividerHeight(int dividerHeight) {
		this.dividerHeight = dividerHeight;
	}

    public String getDetailView() {
        return detailView;
    }

    public void setDetailView(String detailView) {
        this.detailView = detailView;
    }

    public String getViewStyle() {
        return viewStyle;
    }

    public void setViewStyle(String viewStyle) {
        this.viewStyle = viewStyle;
    }
}
