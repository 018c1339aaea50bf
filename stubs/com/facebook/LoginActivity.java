// Stand-in for Facebook SDK 3's LoginActivity (the SDK is not served usable here). Session starts
// it for result for a login or a permission request; the local user accepts at once, so it
// answers RESULT_OK and closes.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
