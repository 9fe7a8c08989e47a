/*
 * Builds the settings menu as a list: the adapter gives 5 rows when Global.INTERNAL_VERSION is set
 * and 4 otherwise, and onListItemClick maps the same positions to actions. Both switches have to
 * stay in step, because the internal build puts a website row at position 2 and moves Help and
 * About down. The website row fills the static SiteList from the configured site map keys and
 * sorts it. It then shows a single-choice dialog with the stored site checked. The dialog listener
 * reads SiteList and iCheck to save a new choice and refresh the online video manager.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.log.Alog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Setting extends ExtendActivitys.List
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The base List activity takes the layout id along with the saved state.
        super.onCreate(savedInstanceState, R.layout.list_item_of_blank);
        
        TextView tvTitle = (TextView)findViewById(R.id.left_text);
        tvTitle.setText(R.string.menu_op_setting);
        
		setListAdapter(new EfficientAdapter(this));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
        // Position mapping depends on the build: internal builds have Account, Friends, Website,
        // Help, About; others have Account, Friends, Help, About.
        if(Global.INTERNAL_VERSION)
		{
	        switch(position)
	    	{
	        case SETTING_ACCOUNT:
	        	{
	        	      Intent intent = new Intent(this, SettingAccount.class);
	        	      // SETTING_ACCOUNT also serves as the request code. No result is read.
	        	      startActivityForResult(intent, SETTING_ACCOUNT);
	        	      break;
	        	}
	        case 1:
	        	{
	            	  Intent intent = new Intent(this, Blackwhitefriend.class);
	            	  startActivity(intent);
	        	      break;
	        	}
	        case 2:
	        	{
					int i = 0;
					// Cleared on each click, so reopening the dialog does not duplicate sites.
					SiteList.clear();
					// When the site map is null, no dialog is shown.
					if(null != Inst.Instance().mInstConfig.mhmSite)
					{
						for(Iterator<Map.Entry<String, String>> it = Inst.Instance().mInstConfig.mhmSite.entrySet().iterator(); it.hasNext();)
						{
							Map.Entry<String, String> entry = it.next();
							String str_temp = entry.getKey();
							SiteList.add(str_temp);
							Alog.i(TAG, str_temp);
						}
						
						// The sorted list replaces the original, and dialog row indices follow
						// this order; the listener relies on that to map a tapped row back to its
						// site key.
						SiteList = AndroidUtil.customSort(SiteList);
						int iLen = SiteList.size();
						CharSequence[] videosite = new CharSequence[iLen];
						// No row is checked when the stored site is not in the list.
						iCheck = -1;
						for(i = 0; i < iLen; ++i)
						{
							String str = SiteList.get(i);
							
							// for initial check position.
							if(SettingConfig.Instance().getWebsites().equalsIgnoreCase(str))
								iCheck = i;
							
							// The dialog shows a display label for each site, while SiteList keeps
							// the raw key that is saved when a row is chosen.
							String strDisp = AndroidUtil.getWebSiteStringBySdi(this, str);
							videosite[i] = strDisp;
						}
						
						new AlertDialog.Builder(Setting.this)
		        		.setIcon(R.drawable.e_icon_info)
		        		.setTitle(R.string.setting_website)
		        		.setSingleChoiceItems(videosite, iCheck, new DialogInterface.OnClickListener() 
		        		{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Tapping the already-checked row only closes the dialog. For
								// example, with iCheck 2, tapping row 2 closes it; tapping row 0
								// saves SiteList[0] and calls refresh.
								if(whichButton != iCheck)
								{
				    			  	String sdi = SiteList.get(whichButton);
				    			  	SettingConfig.Instance().putWebsites(sdi);
				    			  	OnlineVideoManager.Instance().refresh(0);
								}

					    			// The dialog closes after any row is tapped.
					    			dialog.cancel();
							}
		        		})
		        		.setNegativeButton(R.string.alert_dialog_cancel,  new DialogInterface.OnClickListener() 
		        		{
							// The listener is empty; AlertDialog buttons dismiss the dialog on
							// their own.
							@Override
							public void onClick(DialogInterface dialog, int whichButton) 
							{				    			
							}
						})
		        		.create()
		        		.show();
					}
					break;
	        	}
	        case 3:
	     	   {
	     		   Log.i("info", "prepare enter Help");
		           Intent intent=new Intent(this, Help.class);
		   	   	   startActivity(intent);
	        	      break;
	        	}
		     case 4:
		   	   {
		   		   Log.i("info", "prepare enter About");
		           Intent intent=new Intent(this, About.class);
		   	   	   startActivity(intent);
		        	break;
		   	   }
	    	}
		}
		else
		{
	        // Non-internal builds have no website row, so Help and About sit at positions 2 and 3.
	        switch(position)
	    	{
	        case SETTING_ACCOUNT:
	        	{
	        	      Intent intent = new Intent(this, SettingAccount.class);
	        	      startActivityForResult(intent, SETTING_ACCOUNT);
	        	      break;
	        	}
	        case 1:
	        	{
	            	  Intent intent = new Intent(this, Blackwhitefriend.class);
	            	  startActivity(intent);
	        	      break;
	        	}
	        case 2:
	     	   {
	     		   Log.i("info", "prepare enter Help");
		           Intent intent=new Intent(this, Help.class);
		   	   	   startActivity(intent);
	        	      break;
	        	}
		     case 3:
		   	   {
		   		   Log.i("info", "prepare enter About");
		           Intent intent=new Intent(this, About.class);
		   	   	   startActivity(intent);
		        	break;
		   	   }
	    	}
		}
	}
	
    /**
     * Supplies one label row per setting; each item and its id are simply its position.
     */
    private static final class EfficientAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
 
        public EfficientAdapter(Context context) 
        {
            mInflater = LayoutInflater.from(context);
        }
 
        @Override
		public int getCount()
		{
        	// The count has to match the cases in getView and onListItemClick: 5 rows with the
        	// website entry, 4 without.
        	return (Global.INTERNAL_VERSION) ? 5 : 4;
		}
 
        @Override
		public Object getItem(int position)
		{
			return position;
		}
 
        @Override
		public long getItemId(int position)
		{
			return position;
		}
 
        @Override
		public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            // Rows are inflated once, and the ViewHolder kept in the tag skips repeated
            // findViewById calls when a row is reused.
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.setting_list_item, null);
 
                holder = new ViewHolder();
                holder.tvSettingDesc = (TextView) convertView.findViewById(R.id.setting_desc);
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
	        // The labels here must follow the same position order as onListItemClick for each
	        // build type.
	        if(Global.INTERNAL_VERSION)
			{
		        switch(position)
		    	{
		        case SETTING_ACCOUNT:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_account);
	        			break;
	        		}
	        	case 1:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_friends);
	        			break;
	        		}
	        	case 2:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_website);
	        			break;
	        		}
	        	case 3:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_help);
		            	break;
	        		}
	        	case 4:
				    {
	        			holder.tvSettingDesc.setText(R.string.s_about);
				    	break;
				    }
		    	}
			}
	        else
	        {
		        switch(position)
		    	{
		        case SETTING_ACCOUNT:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_account);
	        			break;
	        		}
	        	case 1:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_friends);
	        			break;
	        		}
	        	case 2:
	        		{
	        			holder.tvSettingDesc.setText(R.string.setting_option_help);
		            	break;
	        		}
	        	case 3:
				    {
	        			holder.tvSettingDesc.setText(R.string.s_about);
				    	break;
				    }
		    	}
	        }
 
            return convertView;
        }
 
        static class ViewHolder 
        {
        	TextView tvSettingDesc;
        }
    }
    
    /**
     * Serves both as the Account row's position and as its request code.
     */
    private final static int SETTING_ACCOUNT     	      = 0;
    /**
     * Static; holds the stored site's index in the sorted SiteList, or -1 if absent. The dialog
     * listener compares the tapped row with it.
     */
    private static int iCheck = 0;
    /**
     * Static list shared by the click handler and the dialog listener; it is rebuilt on each
     * website-row click.
     */
    private static ArrayList<String> SiteList = new ArrayList<String>();
}
