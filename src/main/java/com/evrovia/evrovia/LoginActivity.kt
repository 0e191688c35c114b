/*
 * Lets a user sign up or log in with email and password through FirebaseAuth. The amember link
 * switches between the two modes. The login button validates the form, then calls createAccount or
 * signIn; each sets working and shows a progress bar before the asynchronous Firebase call. Every
 * completion reaches updateUI, which hands a signed-in user to MUser.setAuthUser and opens
 * HomeActivity when that succeeds. Failed auth calls log an Error event to Flurry with the
 * exception text and show a toast, while the working flag blocks further requests until updateUI
 * clears it.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_login2.*

class LoginActivity : BaseActivity() {
    companion object {
        private const val TAG = "EmailPassword"
    }

    // False means sign-up mode with the name field shown, which is the starting state. The amember
    // link flips it, and validateForm and MUser.setAuthUser both read it.
    var login: Boolean = false
    // True while a Firebase request or the MUser step is pending. updateUI clears it on every
    // outcome, so taps in between are ignored.
    var working: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login2)

        setProgressBar(R.id.progressBar)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // The mode is read at click time, so toggling between taps changes which call runs.
        findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            if (login)
                signIn(email_address.text.toString(), password.text.toString())
            else
                createAccount(email_address.text.toString(), password.text.toString())
        }

        findViewById<TextView>(R.id.amember).setOnClickListener {
            login = !login

            // Login mode hides the name field, which matches validateForm requiring a name only
            // when signing up.
            if (login) {
                name.visibility = View.GONE
                loginBtn.text = "Login"
                amember.text = "Not a member? Sign Up"
            } else {
                name.visibility = View.VISIBLE
                loginBtn.text = "Sign Up"
                amember.text = "Already a member? Login"
            }
        }
    }

    private fun createAccount(email: String, password: String) {
        // working is set only after validation passes, so a rejected form never leaves the flag
        // stuck at true.
        if (!validateForm()) {
            return
        }

        if (working)
            return

        working = true
        showProgressBar()

        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->

                    if (task.isSuccessful) {
                        val user = auth.currentUser

                        // The progress bar is not hidden here; updateUI hides it, then waits on
                        // MUser before clearing working.
                        updateUI(user)

                    } else {
                        hideProgressBar()

                        // Log the create account failed event with requested params
                        val params = HashMap<String, String>()
                        params.put("ErrorType", "AuthRegister")
                        params.put("ErrorMessage", task.exception.toString())
                        FlurryAgent.logEvent("Error", params)

                        Toast.makeText(baseContext, task.exception?.localizedMessage,
                                Toast.LENGTH_SHORT).show()
                        // With null, updateUI only hides the bar again and clears working.
                        updateUI(null)
                    }
                }
    }

    private fun signIn(email: String, password: String) {
        if (!validateForm()) {
            return
        }

        if (working)
            return
        working = true
        showProgressBar()

        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->

                    hideProgressBar()

                    if (task.isSuccessful) {
                        Log.d(TAG, "signInWithEmail:success")
                        val user = auth.currentUser
                        updateUI(user)
                    } else {
                        // Log the login failed event with requested params
                        val params = HashMap<String, String>()
                        params.put("ErrorType", "AuthLogin")
                        params.put("ErrorMessage", task.exception.toString())
                        FlurryAgent.logEvent("Error", params)

                        // Unlike sign-up, a fixed message is shown, and the Firebase error text
                        // goes only to Flurry.
                        Toast.makeText(baseContext, "Login failed.", Toast.LENGTH_SHORT).show()
                        updateUI(null)
                    }
                }
    }

    fun getCurrentUser() {
        val user = FirebaseAuth.getInstance().currentUser
        user?.apply {
            // Name, email address, and profile photo Url
            val name = displayName
            val email = email
            val photoUrl = photoUrl

            // Check if user's email is verified
            val emailVerified = isEmailVerified

            // The user's ID, unique to the Firebase project.
            val uid = uid

        }
    }

    private fun signOut() {
        auth.signOut()
        updateUI(null)
    }

    // Checks every field instead of stopping at the first, so each empty one gets its own toast.
    // Example: sign-up with all three fields blank shows three toasts and returns false.
    private fun validateForm(): Boolean {
        var valid = true

        if (!login) {
            val name = name.text.toString()
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(baseContext, "Name is required.", Toast.LENGTH_SHORT).show()
                valid = false
            }
        }

        val email = email_address.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(baseContext, "Email is required.", Toast.LENGTH_SHORT).show()
            valid = false
        }

        val password = password.text.toString()
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(baseContext, "Password is required.", Toast.LENGTH_SHORT).show()
            valid = false
        }

        return valid
    }

    // The bar is hidden first for every outcome. The name text and login flag go to
    // MUser.setAuthUser, whose callback chooses between opening HomeActivity and a retry toast,
    // clearing working on each branch.
    private fun updateUI(user: FirebaseUser?) {
        hideProgressBar()
        if (user != null) {

            MUser.setAuthUser(user, name.text.toString(), login, false) {success : Boolean ->
                if (success) {

                    // Log the successful login event with the user id
                    val params = HashMap<String, String>()
                    params.put("UserId", MUser.userId)
                    FlurryAgent.logEvent("UserLogin", params)

                    // This activity is not finished, so Back returns to the login screen.
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    this.working = false
                } else {
                    Toast.makeText(baseContext, "Sorry, we were unable to log you in. Try again.", Toast.LENGTH_SHORT).show()
                    this.working = false
                }
            }
        } else {
            this.working = false
        }
    }
}
