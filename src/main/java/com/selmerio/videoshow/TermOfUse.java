/*
 * Shows the terms-of-use page in a WebView with Agree and Reject buttons. Both buttons close the
 * screen and record the choice on the static SettingAccount.mSettingAccount. The title progress
 * indicator is turned on before loading and whenever a link is followed, and it is turned off when
 * a page finishes. The back key walks the WebView's history before it leaves the screen.
 */
package com.selmerio.videoshow;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.selmerio.videoshow.log.Alog;

/**
 *@Description term of use
 */
public class TermOfUse extends ExtendActivitys.Normal
{

    private final static String TAG = "TermOfUse";
    
    private WebView mWebTermofUse = null;
    
    private static final String TERMS_OF_USE = "https://terms.example/corp/terms_mo.jsp";
    private static final String ENCODE = "UTF-8";
    private static final String EMPTY = "";
    private static final String MIME = "text/html";
    
    /**
     * finish() only schedules the close, so the call after it still runs and records agreement. It
     * dereferences SettingAccount.mSettingAccount, so that static field must be set whenever this
     * screen is open.
     */
    private View.OnClickListener mAgreeListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            TermOfUse.this.finish();           
            SettingAccount.mSettingAccount.setTermChecked(true);
        }
    };
    
    /**
     * Same as Agree, but records that the terms were not accepted.
     */
    private View.OnClickListener mRejectListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            TermOfUse.this.finish();
            SettingAccount.mSettingAccount.setTermChecked(false);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.termofuse);
        
        setTitleProgressVisible(true);

        TextView tvTitle = (TextView)findViewById(R.id.left_text);
        tvTitle.setText(R.string.s_terms_of_use);
        
        Button btnAgree = (Button)findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(mAgreeListener);
        
        Button btnReject = (Button)findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(mRejectListener);
                
        mWebTermofUse = (WebView)findViewById(R.id.webView_TermofUse);

        WebSettings webSettings = mWebTermofUse.getSettings();
		
		webSettings.setJavaScriptEnabled(true);     
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    webSettings.setLoadsImagesAutomatically(true);
	    webSettings.setPluginsEnabled(true);
	    
		mWebTermofUse.setWebViewClient(new WebViewClient() 
		{
			// Loads every clicked link in this WebView and returns true, so navigation stays
			// inside the screen. Progress is shown again and hidden in onPageFinished.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Alog.i(TAG, "url = " + url);
				setTitleProgressVisible(true);
				view.loadUrl(url);
				return true;
			}
			
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				Alog.i(TAG, "errorCode = " + errorCode + " description = "+ description + "failingUrl = " + failingUrl);
				// Only DNS-lookup and connection failures replace the page with the local error
				// string. Any other error leaves the WebView as it is.
				if (WebViewClient.ERROR_HOST_LOOKUP == errorCode || WebViewClient.ERROR_CONNECT == errorCode) {
					view.loadDataWithBaseURL(EMPTY,getString(R.string.s_err_web_load_failed),MIME,ENCODE,EMPTY);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				Alog.i(TAG, "onPageFinished + url = " + url);
				setTitleProgressVisible(false);
			}
		});

		
		mWebTermofUse.loadUrl(TERMS_OF_USE);
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		
		if(keyCode==KeyEvent.KEYCODE_BACK && mWebTermofUse != null) {
			if(mWebTermofUse.canGoBack()){
				mWebTermofUse.goBack();
				bRet = true;
			}else {
				bRet = super.onKeyDown(keyCode, event);
			}
		}else {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
