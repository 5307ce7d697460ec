package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.UserRole;

import java.util.List;

/**
 * Adds a subtitle and role to the base fields. The int order is boxed on the way in, so getOrder
 * is never null for this type.
 */
public class TeacherLesson extends HomeworkBase {

    private String subtitle;
    private UserRole role;

    public TeacherLesson(int order, String title, String subject, String topic, String description, Integer duration, int comments, List<String> tags, String subtitle, UserRole role, List<Tag> attachments, List<Note> notes) {
        super(order, title, subject, topic, description, duration, comments, tags, attachments, notes);
        this.subtitle = subtitle;
        this.role = role;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public UserRole getRole() {
        return role;
    }
}
