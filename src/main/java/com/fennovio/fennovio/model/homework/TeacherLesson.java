package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.UserRole;

import java.util.List;

/**
 * Adds a createdDate and role to the base fields. The int id is boxed on the way in, so getId
 * is never null for this type.
 */
public class TeacherLesson extends HomeworkBase {

    private String createdDate;
    private UserRole role;

    public TeacherLesson(int id, String title, String description, String course, String setter, Integer dueDays, int questionCount, List<String> features, String createdDate, UserRole role, List<Tag> modules, List<Note> topics) {
        super(id, title, description, course, setter, dueDays, questionCount, features, modules, topics);
        this.createdDate = createdDate;
        this.role = role;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public UserRole getRole() {
        return role;
    }
}
