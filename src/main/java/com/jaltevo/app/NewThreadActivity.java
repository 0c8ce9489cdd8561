package com.jaltevo.app;

import android.app.Activity;

public class NewThreadActivity extends Activity {
}
