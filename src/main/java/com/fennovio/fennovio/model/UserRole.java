/*
 * Three user roles; TeacherLesson stores one as its role.
 */
package com.fennovio.fennovio.model;

public enum UserRole {

    TEACHER,
    SMART_ASSISTANT,
    SELF_SET
}
