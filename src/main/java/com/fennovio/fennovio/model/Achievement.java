package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable content and id pair. QuizBase keeps a list of these as its excerpts.
 */
public class Achievement implements Serializable {

    private String content;
    private int id;

    public Achievement(String content, int id) {
        this.content = content;
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }
}
