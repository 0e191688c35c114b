/*
 * A single test. The list it asserts is built by describe in view-tree order, so any change to the
 * visibility, order, ids or labels of the first screen's text views changes the expected list.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app from its launcher entry, prints what the screen shows, and checks the sign-up form. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensSignUpForm() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is resolved from the manifest's launch intent, so the test follows whatever
        // screen the manifest makes the entry. setup() takes the screen through create, start and
        // resume.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out Activity>, launch).setup().get()
        val shown = ArrayList<String>()
        describe(activity.window.decorView, shown)
        println(shown.joinToString("\n", "${activity.javaClass.simpleName} shows:\n"))
        assertEquals(listOf("EditText name: Name", "EditText email_address: Email", "EditText password: Password",
            "Button loginBtn: Sign Up", "Button amember: Already a member? Login"), shown)
    }

    private fun describe(view: View, out: MutableList<String>) {
        // A view that is not visible is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty edit field is labeled by its hint, any other text view by its text.
            val label = if (view is EditText && view.text.isEmpty()) view.hint else view.text
            // EditText and Button are both TextView subclasses. Any other text view is reported as
            // TextView.
            val kind = when (view) { is EditText -> "EditText"; is Button -> "Button"; else -> "TextView" }
            // Every visible text view needs an id with a resource entry, because
            // getResourceEntryName throws without one.
            out.add("$kind ${view.resources.getResourceEntryName(view.id)}: $label")
        }
        // Depth-first with children in index order, so the lines follow the layout's order.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }
}
