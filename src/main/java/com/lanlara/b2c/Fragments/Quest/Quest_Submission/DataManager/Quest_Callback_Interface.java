/*
 * Callbacks that a questionnaire submission delivers: the server's raw reply text, or an error
 * message.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

/** What the questionnaire submission reports. */
public interface Quest_Callback_Interface {

    void serverResponse(String response);

    void error(String errorString);
}
