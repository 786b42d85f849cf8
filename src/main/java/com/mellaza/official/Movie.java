/*
 * A movie as the player takes it under "videoType": the player reads only its id.
 */
package com.mellaza.official;

import java.io.Serializable;

public final class Movie implements Serializable {
    private final String id;

    public Movie(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
