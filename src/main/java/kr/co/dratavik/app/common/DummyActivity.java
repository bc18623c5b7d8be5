/*
 * Finishes as soon as it is created, so launching it shows no screen and control goes straight
 * back to whatever started it.
 */
package kr.co.dratavik.app.common;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
    
}
