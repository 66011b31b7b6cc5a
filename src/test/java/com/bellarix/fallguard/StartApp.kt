/*
 * Finds the Compose view of a freshly resumed MainActivity by a breadth-first walk of the view
 * tree. It then prints the texts of the unmerged semantics tree depth first and draws the decor
 * view into a PNG.
 */
package com.bellarix.fallguard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric as Android starts a launcher activity, prints the texts of its
 * first screen and writes a screenshot to target/start-screen.png. Not part of the plain test run:
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        // Runs main-looper tasks due within 500 ms before the view tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val root = activity.window.decorView
        // Each step maps one level of views to all their children; an empty level ends the
        // sequence, and flatten yields views level by level.
        val compose = generateSequence(listOf<View>(root)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<ViewRootForTest>().first()
        texts(compose.semanticsOwner.unmergedRootSemanticsNode).forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }

    /**
     * Pre-order: a node's own texts come before those of its children, so output follows the tree
     * from the top down.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
