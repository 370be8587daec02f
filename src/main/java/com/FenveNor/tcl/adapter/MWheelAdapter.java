/*
 * Supplies a wheel widget with a fixed list of brand labels, one item per entry of str, drawn in
 * the air_item text view of type_layout. The wheel reads its range from getItemsCount and each
 * label from getItemText, so the array order sets each item's position.
 */
package com.FenveNor.tcl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.FenveNor.raircontrol.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class MWheelAdapter extends AbstractWheelTextAdapter {

	public static final int TEXT_COLOR = Color.WHITE;

	public static final String[] str = { "兰谷", "格力", "美的/东芝", "长虹", "志高",
			"松下/乐声", "海尔", "三菱", "格兰仕", "科龙/华宝", "奥克斯", "夏普/声宝", "大金", "海信",
			"富士通", "华凌", "LG", "日立", "TCL", "三洋", "惠而浦", "乐华", "伊莱克斯", "约克", "澳柯玛",
			"春兰", "新科", "三星", "开利", "蓝波", "新飞 ", "麦克维尔", "汇丰", "南风 ", "大宇", "先科",
			"胜风", "扬子", "万宝", "波尔卡", "天元", "东宝", "飞鹿", "小鸭", "双鹿", "凉宇", "小天鹅",
			"索华", "朗歌", "皇冠", "众力", "塔兰迪", "雾峰", "杂牌", "其它品牌" };

	/**
	 * Constructor
	 */
	public MWheelAdapter(Context context) {
		// NO_RESOURCE leaves the text view id unset here; the next line sets it to air_item.
		super(context, R.layout.type_layout, NO_RESOURCE);
		setItemTextResource(R.id.air_item);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		return super.getItem(index, cachedView, parent);
	}

	@Override
	public int getItemsCount() {
		return str.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Index is expected in 0 to str.length - 1, the range getItemsCount gives.
		return str[index];
	}

}
