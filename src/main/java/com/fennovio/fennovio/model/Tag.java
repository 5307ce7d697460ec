package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable named tag. HomeworkBase keeps a list of these as modules.
 */
public class Tag implements Serializable {

    private String name;

    public Tag(String name, int id) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
