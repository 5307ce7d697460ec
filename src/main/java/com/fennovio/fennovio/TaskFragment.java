package com.fennovio.fennovio;

import androidx.fragment.app.Fragment;

import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.quiz.QuizBase;

import java.io.Serializable;

public class TaskFragment
    extends Fragment
{
    protected QuizBase task;
    protected TaskActions actions;

    public interface TaskActions
        extends Serializable
    {
        void onExitTest2();
        void onTakeTest();
        void onRetry();
        void onContinueTest();
        void onLessonChecked(Lesson lesson, boolean checked);
        void onGoToQuestion(int index);
        void onSubmitFeedback(String feedback, String quizResultKey, String subject);

        int getCurrentQuestionIndex();
        void setCurrentQuestionIndex(int position);

        int getTotalQuestions();
        int getAnsweredCount();
        int getSkippedCount();
        int getCorrectCount();

        boolean isFinished();
        boolean isStarted();
        boolean hasNextQuestion();
    }
}
