package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable title and URL pair. QuizBase keeps a list of these as its links.
 */
public class Resource implements Serializable {

    private String title;
    private String url;

    public Resource(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
