/*
 * Welcome screen with three buttons. Skip only closes the screen. Sign-in and sign-up both open
 * SettingAccount and then close this screen; they differ only in the extra they put in the intent,
 * "welcome_signin" with value 1 or "welcome_signup" with value 2. The listeners are attached to
 * their buttons in onCreate.
 */
package com.selmerio.videoshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selmerio.videoshow.log.Alog;

public class Welcome extends ExtendActivitys.Normal
{
    private final static String TAG = "Welcome";

    private Button mbtnSkip = null;
    private Button mbtnGotoReg = null;
    private Button mbtnGotoSignin = null;
    
    private View.OnClickListener mGotoSigninListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(Welcome.this, SettingAccount.class);
            
            Bundle bundle = new Bundle();
            bundle.putInt("welcome_signin", 1);
            intent.putExtras(bundle);
            
            Welcome.this.startActivity(intent);
            // Finishing after starting SettingAccount removes Welcome from the back stack.
            Welcome.this.finish();
        }
    };
    

    private View.OnClickListener mSkipListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Welcome.this.finish();
        }
    };
    

    private View.OnClickListener mGotoSignupListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(Welcome.this, SettingAccount.class);
            
            Bundle bundle = new Bundle();
            // Uses a different key from sign-in, so the receiving screen can tell the two entries
            // apart by which key is present.
            bundle.putInt("welcome_signup", 2);
            intent.putExtras(bundle);
            
            Welcome.this.startActivity(intent);
            Welcome.this.finish();
        }
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.welcome);
        
        mbtnSkip = (Button)findViewById(R.id.btn_skip);
        mbtnGotoReg = (Button)findViewById(R.id.btn_goto_reg);
        mbtnGotoSignin = (Button)findViewById(R.id.btn_goto_signin);
        mbtnSkip.setOnClickListener(mSkipListener);
        mbtnGotoReg.setOnClickListener(mGotoSignupListener);
        mbtnGotoSignin.setOnClickListener(mGotoSigninListener);
        
        
        Alog.i(TAG, "onCreate");
    }
}
