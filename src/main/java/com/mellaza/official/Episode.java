/*
 * An episode as the player takes it under "videoType": the player reads its show's id, its
 * season's number and its own number.
 */
package com.mellaza.official;

import java.io.Serializable;

public final class Episode implements Serializable {
    private final TvShow tvShow;
    private final Season season;
    private final int number;

    public Episode(TvShow tvShow, Season season, int number) {
        this.tvShow = tvShow;
        this.season = season;
        this.number = number;
    }

    public TvShow getTvShow() {
        return tvShow;
    }

    public Season getSeason() {
        return season;
    }

    public int getNumber() {
        return number;
    }

    public static final class TvShow implements Serializable {
        private final String id;

        public TvShow(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static final class Season implements Serializable {
        private final int number;

        public Season(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }
}
