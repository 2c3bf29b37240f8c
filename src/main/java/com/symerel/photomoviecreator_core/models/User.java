/*
 * Adds a name to the Content fields. PiCsService writes that name as a movie's user_id and as its
 * timeline owner.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * The owner of a movie.
 */
public class User extends Content {
    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
