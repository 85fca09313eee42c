package com.motorola.android.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * Activity with two buttons for manual testing: one deletes the stored SIM hash, the other starts
 * SIM provisioning.
 */
public class Test extends Activity {
    
    Activity me = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        me = this;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        
        // Delete SIM hash
        Button b5 = (Button)findViewById(R.id.test_button_5);
        b5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSIMHash();
            }   // end of onClick
        });   // end of OnClickListener
        
        // Start SIM provisioning
        Button b6 = (Button)findViewById(R.id.test_button_6);
        b6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSimProvisioning();
            }   // end of onClick
        });   // end of OnClickListener
        
    }   // end of onCreate()
    
    /**
     *  Starts provisioning process
     */
    private void startSimProvisioning() {
        // The test intent carries its byte payload under the extra key "data".
        final String intentStr = 
            "com.motorola.android.provisioning.TEST_SIM_PROVISIONING";
        byte[] content = "ABC".getBytes();
        Intent intent = new Intent(intentStr);
        intent.putExtra("data", content);
        
        sendBroadcast(intent);
    }
    
    /**
     * Deletes stored SIM hash.
     */
    private void deleteSIMHash() {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(me);
        SharedPreferences.Editor edit = sh.edit();
        edit.remove("SERNUM");   // remove stored SIM id hash
        // commit writes synchronously and returns a success flag, which is not checked here.
        edit.commit();
    }
    
}   // end of class
