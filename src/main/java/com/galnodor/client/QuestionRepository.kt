package com.galnodor.client

import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A ride-help question; its text is the string resource "ride_help_<key>". */
class Question(val key: String)

/** The ride-help questions stored on the server (PerguntaAjuda rows, in their order). */
class QuestionRepository {
    suspend fun fetchQuestions(): ArrayList<Question> = withContext(Dispatchers.IO) {
        val rows = ParseQuery.getQuery<ParseObject>("PerguntaAjuda").orderByAscending("ordem").find()
        ArrayList(rows.map { Question(it.getString("key") ?: "") })
    }
}
