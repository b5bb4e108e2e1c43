package com.elvador.befaring

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Startkommandoen (README): starter stand-in-backenden og appen slik Android gjør det, med
 * oppstartsintensjonen fra manifestet, skriver ut tekstene på skjermen og lagrer et bilde av den i
 * target/start.png. Ikke en test; surefire kjører den bare med -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * An empty compose rule is used because ActivityScenario launches the activity itself, not the
     * rule.
     */
    private val skjerm = createEmptyComposeRule()
    /**
     * Tjener is the outer rule, so the backend is running before the compose rule starts and is
     * stopped only after it ends.
     */
    @get:Rule val regler: RuleChain = RuleChain.outerRule(Tjener()).around(skjerm)

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<BefaringApp>()
        // The `!!` throws if the package declares no launchable activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(intent).use {
            skjerm.waitForIdle()
            val tekster = ArrayList<String>()
            fun samle(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { tekster.add(it.text) }
                // Empty editable fields are skipped, so blank inputs add no empty lines to the
                // printout.
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) tekster.add(it.text) }
                n.children.forEach(::samle)
            }
            // The walk uses the unmerged tree so that texts merged into a parent are still visited
            // one node at a time, depth-first, with parents before their children.
            samle(skjerm.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== Skjermen viser ==\n" + tekster.joinToString("\n"))
            val fil = File("target/start.png")
            // PNG is lossless, so the quality value 100 has no effect. The target directory must
            // already exist for the stream to open.
            fil.outputStream().use { skjerm.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Bilde: ${fil.absolutePath}")
        }
    }
}
