package com.elvador.befaring

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OppstartTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val regler: RuleChain = RuleChain.outerRule(Tjener()).around(app)

    @Test
    fun apnerPaaInnlogging() {
        app.onNodeWithText("Befaring").assertExists()
        app.onNodeWithText("Logg inn").assertIsNotEnabled()
    }
}
