package com.jalnevia.strata.ui

/** Shows the given text as an error message. */
class RunMessageLambda(private val model: StrataViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        // The true flag marks every text passed here as an error.
        model.message(text, true)
    }
}
