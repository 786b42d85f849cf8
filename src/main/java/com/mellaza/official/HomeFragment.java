/*
 * The home destination: its layout holds the ProviderStrip ("Popular Networks").
 */
package com.mellaza.official;

import androidx.fragment.app.Fragment;

public final class HomeFragment extends Fragment {
    public HomeFragment() {
        super(R.layout.fragment_home);
    }
}
