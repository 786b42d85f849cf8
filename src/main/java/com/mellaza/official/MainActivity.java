/*
 * The launcher activity: a navigation host (home, movie, TV show and player destinations from
 * res/xml/nav_graph.xml) above the bnv_main bar that the player hides while it plays.
 */
package com.mellaza.official;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public final class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
    }
}
