/*
 * Base for the screens of a task flow: it holds the quiz being shown and a TaskActions callback
 * into the host, which subclasses set from their factories. The interface covers navigation,
 * answer recording, result dialogs and the running score.
 */
package com.fennovio.fennovio;

import androidx.fragment.app.Fragment;

import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.quiz.QuizBase;

import java.io.Serializable;

public class TaskFragment
    extends Fragment
{
    protected QuizBase task;
    /**
     * Host callbacks; these stay null until a subclass assigns them, since constructing a Fragment
     * does not set them.
     */
    protected TaskActions actions;

    public interface TaskActions
        extends Serializable
    {
        void onCloseClicked();
        void onTakeTest();
        void onRetry();
        void moveToNext();
        void onRefreshTokenExpired();
        void recordAnswer(Lesson lesson, boolean correct);
        void setCurrentAnswerId(int id);
        int getCurrentAnswerId();
        void showInfoDialog(int errorCode);
        void showReviewSubmitted(String wentWell, String wentBadly, String improvement);

        int getCurrentIndex();

        int getCorrectCount();
        int getIncorrectCount();
        int getScorePercentage();

        boolean isLastQuestion();
        boolean isDemo();
        boolean isPaused();
    }
}
