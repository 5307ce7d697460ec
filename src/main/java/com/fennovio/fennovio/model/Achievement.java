package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable label and level pair. QuizBase keeps a list of these as its sections.
 */
public class Achievement implements Serializable {

    private String label;
    private int level;

    public Achievement(String label, int level) {
        this.label = label;
        this.level = level;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }
}
