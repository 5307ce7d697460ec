package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable text holder. QuizBase keeps a list of these as its topics.
 */
public class Note implements Serializable {

    private String text;

    public Note(String text, int id) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
