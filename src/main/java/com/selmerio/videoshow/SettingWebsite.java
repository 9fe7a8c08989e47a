/*
 * Lets the user choose which video sites to use: each key of the configured site map is listed in
 * sorted order, with a checkbox showing whether it is in the saved selection. The selection is a
 * comma-separated string from SettingConfig, parsed into mMySiteList in onCreate, toggled by row
 * clicks and written back sorted in onDestroy. If the saved string differs from the one read at
 * start, OnlineVideoManager.refresh(0) is called.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.log.Alog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SettingWebsite extends ExtendActivitys.List 
 {
	private static final String TAG = Alog.registerMod("SettingWebsite");
	
	EfficientAdapter mWebsiteAdapter = null; 
	/**
	 * The row count is fixed at the site list size when onCreate runs.
	 */
	private int miCount = 0;
	private ArrayList<String> mSiteList = new ArrayList<String>();
	private ArrayList<String> mMySiteList = new ArrayList<String>();
	/**
	 * The stored string as read in onCreate, compared with the new one in onDestroy to decide
	 * whether to refresh.
	 */
	private String	mstrPreSite = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.setting_website);
		TextView	mtvTitle = (TextView)findViewById(R.id.left_text);
		mtvTitle.setText(R.string.setting_website);
	 	if(Inst.Instance().mInstConfig.mhmSite == null){
			Alog.e(TAG,"mhmSite null point");
		} else {
			Iterator<Map.Entry<String, String>> it = 
				Inst.Instance().mInstConfig.mhmSite.entrySet().iterator();  
				
			while(it.hasNext())
			{  
				Map.Entry<String, String> entry = it.next();  
				String str_temp =  entry.getKey();
				mSiteList.add(str_temp);
				Alog.i(TAG, str_temp);
			} 
		}
		
		// Sorted in place; the returned string is not used here.
		sort(mSiteList);
		miCount = mSiteList.size();
		
		String mstrWeb = SettingConfig.Instance().getWebsites();
		mstrPreSite =  mstrWeb;
		if ((mstrWeb != null) && (mstrWeb.length() > 0)){
			Alog.i(TAG,"mstrWeb:"+mstrWeb);
			// Splits from the last comma backwards, so the pieces are added in reverse: "a,b,c"
			// yields c, b, a. A null or empty string leaves the list empty.
			int iLastComma = mstrWeb.lastIndexOf(",");
			while (-1 != iLastComma){
				Alog.i(TAG,"iLastComma ="+iLastComma);
				mMySiteList.add(mstrWeb.substring(iLastComma + 1));
				mstrWeb = mstrWeb.substring(0,iLastComma);
				iLastComma = mstrWeb.lastIndexOf(",");
			}
			mMySiteList.add(mstrWeb);
		}
		
		setListAdapter(mWebsiteAdapter = new EfficientAdapter(this));
		getListView().setOnItemClickListener(mOnItemClickListener);
		
	}
	
	/**
	 * Bubble-sorts the list in place in ascending compareTo order and returns its items as "&k=k"
	 * pairs: [b, a] becomes [a, b] and returns "&a=a&b=b". An empty list returns "" and is not
	 * touched.
	 */
	private String sort(ArrayList<String> al){
		String result = "";
		if(al.size()<=0)
			return  result;
		    for(int i=0;i<al.size();i++){
		    for(int j=0;j<al.size()-i-1;j++){
		    String bnvp1 = al.get(j);
		    String bnvp2 = al.get(j+1);
		    if(bnvp1.compareTo(bnvp2)>0){
			    al.set(j, bnvp2);
		        al.set(j+1,bnvp1);
			      }
		      }
		    }
		    for(int i=0;i<al.size();i++){
			    	String temp = al.get(i);
			    	result += ("&"+temp+ "=" +temp);
		    }
		return result;
	 } 
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Sorted entries are joined with commas and the trailing comma is dropped: "a","c" gives
		// "a,c". No entry gives "".
		String mstrWeb = "";
		int iSize = mMySiteList.size();
		// Sorting before joining makes the saved string independent of click order.
		sort(mMySiteList);
		for (int i = 0; i < iSize; ++i){
			mstrWeb += mMySiteList.get(i)+",";
		}
		if (iSize > 0)
			mstrWeb = mstrWeb.substring(0,mstrWeb.length()-1);
		SettingConfig.Instance().putWebsites(mstrWeb);
		Alog.i(TAG,"mstrWeb:"+mstrWeb);
		// A null stored value never equals the new string, so refresh runs whenever no websites
		// were stored before.
		if (!mstrWeb.equals(mstrPreSite)){
			OnlineVideoManager.Instance().refresh(0);
		}
		mSiteList.clear();
		mSiteList = null;
		mMySiteList.clear();
		mMySiteList = null;
		setListAdapter(null);
		mWebsiteAdapter = null;
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int pos = position;
			// The selection holds site-map keys, compared with equals.
			boolean bcheck = mMySiteList.contains(mSiteList.get(pos));
			if (!bcheck){
				mMySiteList.add(mSiteList.get(pos));
			}else{
				// keep at least one site selected
				if (1 < mMySiteList.size()) {
					mMySiteList.remove(mSiteList.get(pos));
				}
			}
			
			mWebsiteAdapter.notifyDataSetChanged();	

		}
		 
	};
	

	private class EfficientAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
			
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return miCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.list_website_item, null);
				
				holder = new ViewHolder();
				holder.tvWebsite = (TextView) convertView.findViewById(R.id.tv_website);
				holder.cbBox	= (CheckBox) convertView.findViewById(R.id.cb_website);
				holder.cbBox.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// If the site list or the map is null, the row keeps whatever a recycled view last
			// showed.
			if (mSiteList == null || Inst.Instance().mInstConfig.mhmSite == null){
				Alog.e(TAG,"mSiteList null point");
			}else{
				String strDisp = null;

				String strSiteSdi = mSiteList.get(position);
				if(strSiteSdi != null){
					// The map value for the key is matched, ignoring case, against seven site
					// names to choose a localized label; any other value leaves strDisp null, and
					// that null is passed to setText.
					String strSite = Inst.Instance().mInstConfig.mhmSite.get(strSiteSdi);
					if(strSite != null){
						if(strSite.compareToIgnoreCase("youtube") == 0){
						  strDisp = getString(R.string.str_webname_youtube);
						}else if(strSite.compareToIgnoreCase("youku") == 0){
							strDisp = getString(R.string.str_webname_youku);
						}else if(strSite.compareToIgnoreCase("vimeo") == 0){
							strDisp = getString(R.string.str_webname_vimeo);
						}else if(strSite.compareToIgnoreCase("ku6") == 0){
							strDisp = getString(R.string.str_webname_ku6);
						}else if(strSite.compareToIgnoreCase("sohu") == 0){
							strDisp = getString(R.string.str_webname_sohu);
						}else if(strSite.compareToIgnoreCase("sina") == 0){
							strDisp = getString(R.string.str_webname_sina);
						}else if(strSite.compareToIgnoreCase("tudou") == 0){
							strDisp = getString(R.string.str_webname_tudou);
						}
					}
				}
				holder.tvWebsite.setText(strDisp);  
				// The checked state is set on every bind because rows are recycled.
				boolean bcheck = mMySiteList.contains(mSiteList.get(position));
				holder.cbBox.setChecked(bcheck);  		     		
			}		
			
			return convertView;	
		} 
		
		class ViewHolder 
		{
			CheckBox	cbBox;
			TextView	tvWebsite;
		}
	}
}
