/*
 * Callbacks that a questionnaire download delivers: an error message, or the stored questionnaire
 * JSON as text.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import org.json.JSONException;

/** What the questionnaire download reports. */
public interface Quest_Callback_Interface {

    void error(String errorString);

    void questionAvailable(String questString) throws JSONException;
}
