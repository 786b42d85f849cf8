/*
 * The movie destination: takes the id that ProviderStrip passes and opens the player with a Movie.
 */
package com.mellaza.official;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

public final class MovieFragment extends Fragment {
    public MovieFragment() {
        super(R.layout.fragment_movie);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        // requireArguments() throws IllegalStateException if this destination was opened with no
        // arguments. A bundle without "id" still passes and leaves id null, so the heading then
        // reads "Movie null" and the player gets a Movie with a null id.
        String id = requireArguments().getString("id");
        String title = "Movie " + id;
        ((TextView) view.findViewById(R.id.heading)).setText(title);
        // The title and id are captured when the view is built, so every tap sends the same pair.
        view.findViewById(R.id.play).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putSerializable("videoType", new Movie(id));
            Navigation.findNavController(v).navigate(R.id.player, args);
        });
    }
}
