package com.calnobex.socialmedia.io.socialservices.qna;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.SynchronizationApi;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface QnaApi extends SynchronizationApi {
    /**
     * Send an answer for the question post
     *
     * @param iAccount Account
     * @param text Text of the answer
     * @return MessageResult of the posted answer
     */
    MessageResult sendAnswer(IAccount iAccount, String textId, String text, String authorName, Date messageDate) throws IOException, InterruptedException;

    /**
     * Read all answers for the questionId after the given date
     *
     * @param questionId Id of the question post
     * @param after Answers must be after this date
     */
    List<MessageResult> readNewAnswers(String questionId, Date after) throws IOException, InterruptedException;
}
