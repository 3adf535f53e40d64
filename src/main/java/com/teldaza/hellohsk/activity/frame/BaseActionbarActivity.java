package com.teldaza.hellohsk.activity.frame;

import android.support.v7.app.AppCompatActivity;

/** The base of the app's screens that show an action bar. */
public class BaseActionbarActivity extends AppCompatActivity {
}
