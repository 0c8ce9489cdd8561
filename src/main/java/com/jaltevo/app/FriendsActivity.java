package com.jaltevo.app;

import android.app.Activity;

public class FriendsActivity extends Activity {
}
