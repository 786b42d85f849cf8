/*
 * The TV-show destination: takes the id that ProviderStrip passes (with the show's poster and
 * banner, which this plain screen does not show), lets the user enter a season and an episode,
 * and opens the player with that Episode.
 */
package com.mellaza.official;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

public final class TvShowFragment extends Fragment {
    public TvShowFragment() {
        super(R.layout.fragment_tv_show);
    }

    /**
     * What the user typed as a number; anything else becomes -1, which the player refuses with
     * its own message.
     */
    private static int number(View view, int id) {
        try {
            return Integer.parseInt(((EditText) view.findViewById(id)).getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        String id = requireArguments().getString("id");
        String show = "TV show " + id;
        ((TextView) view.findViewById(R.id.heading)).setText(show);
        view.findViewById(R.id.play).setOnClickListener(v -> {
            Episode episode = new Episode(new Episode.TvShow(id),
                new Episode.Season(number(view, R.id.season)), number(view, R.id.episode));
            Bundle args = new Bundle();
            args.putString("title", show + " · S" + episode.getSeason().getNumber() + " E" + episode.getNumber());
            args.putSerializable("videoType", episode);
            Navigation.findNavController(v).navigate(R.id.player, args);
        });
    }
}
