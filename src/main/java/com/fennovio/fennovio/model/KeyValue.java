package com.fennovio.fennovio.model;

import java.io.Serializable;

/**
 * Serializable string pair. QuizBase keeps a list of these as its study guides.
 */
public class KeyValue implements Serializable {

    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
