/*
 * Handles sign-in with a user name and password. A launcher start is sent straight to
 * HomeActivity, and a stored session skips the form unless the reauth extra is set. Otherwise the
 * button and the keyboard both submit through submitFrom, which hides the keyboard and calls
 * attemptLogin. attemptLogin keeps one coroutine in loginJob, asks ServerConfig for a server, and
 * either shows a failure message or saves the Session and opens HomeActivity. onStop cancels any
 * pending job.
 */
package com.brabevex.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import com.brabevex.player.databinding.ActivityLoginBinding
import com.brabevex.player.ui.FocusEffects
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Login con USUARIO + PASSWORD; el servidor y el tipo de servicio se resuelven
 * mediante [ServerConfig].
 */
class LoginActivity : LocalizedActivity() {

    companion object {
        /**
         * Boolean extra; when true, a saved session is not restored and the saved user name
         * prefills the form.
         */
        const val EXTRA_REAUTH = "reauth"
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * Running login coroutine; attemptLogin ignores submissions while it is active, and onStop
     * cancels and clears it.
     */
    private var loginJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before binding is assigned, so nothing below runs for a launcher intent.
        if (intent?.action == Intent.ACTION_MAIN) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FocusEffects.applySubtle(binding.btnEnter)

        val reauth = intent.getBooleanExtra(EXTRA_REAUTH, false)
        // Short-circuiting means Session.restore is called only when reauth is false.
        if (!reauth && Session.restore(this)) {
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return
        }
        if (reauth && Session.user.isNotBlank()) {
            binding.inputUser.setText(Session.user)
        }
        binding.serviceLabel.visibility = View.GONE
        binding.serviceSelector.visibility = View.GONE
        // Dentro del formulario no se mueve el foco hacia arriba desde el
        // campo de usuario.
        binding.inputUser.nextFocusUpId = binding.inputUser.id
        // With a prefilled user name, focus starts on the password field.
        val focusTarget = if (reauth && Session.user.isNotBlank()) binding.inputPass else binding.inputUser
        focusTarget.requestFocus()

        binding.btnEnter.setOnClickListener { submitFrom(it) }
        binding.inputUser.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || isEnter(event)) {
                binding.inputPass.requestFocus()
                true
            } else false
        }
        // Submits for GO, DONE, SEND or unspecified IME actions, or a hardware Enter key-down.
        binding.inputPass.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                isEnter(event)
            ) {
                submitFrom(v)
                true
            } else false
        }
    }

    /**
     * Only ACTION_DOWN counts, so the key-up of the same Enter press returns false.
     */
    private fun isEnter(event: KeyEvent?): Boolean =
        event != null &&
            event.keyCode == KeyEvent.KEYCODE_ENTER &&
            event.action == KeyEvent.ACTION_DOWN

    private fun submitFrom(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        // Moves focus off the text field once the keyboard is hidden.
        binding.btnEnter.requestFocus()
        attemptLogin()
    }

    private fun attemptLogin() {
        // Blocks duplicate submissions while a login is in flight.
        if (loginJob?.isActive == true) return

        val user = binding.inputUser.text.toString().trim()
        // Both values are trimmed, so surrounding spaces in the password are dropped before
        // sending.
        val pass = binding.inputPass.text.toString().trim()
        if (user.isEmpty() || pass.isEmpty()) {
            binding.status.text = getString(R.string.login_missing)
            return
        }
        binding.status.text = getString(R.string.login_connecting)
        loginJob = lifecycleScope.launch {
            val (resolution, serviceType) = try {
                ServerConfig.resolveLoginAnyService(this@LoginActivity, user, pass)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other exception falls back to a default LoginResolution paired with
                // "xtream", which then goes through the same server check below.
                LoginResolution() to "xtream"
            }
            val server = resolution.server
            if (server == null) {
                // REJECTED shows the credentials message, BLOCKED uses the string id from
                // BlockedNotice.message, and any other failure shows the network message.
                binding.status.text = getString(when (resolution.failure) {
                    LoginProbe.REJECTED -> R.string.login_credentials_rejected
                    LoginProbe.BLOCKED -> BlockedNotice.message(this@LoginActivity)
                    else -> R.string.login_network_failed
                })
                Diag.event("login_result", "result=${resolution.failure.name.lowercase()}")
                binding.btnEnter.requestFocus()
                return@launch
            }

            Diag.event("login_service", "type=$serviceType")
            // If saving fails, the user stays on the form with a generic failure message.
            if (!Session.save(this@LoginActivity, user, pass, server, serviceType)) {
                binding.status.text = getString(R.string.login_failed)
                binding.btnEnter.requestFocus()
                return@launch
            }

            // Runs only after a successful save.
            BlockedNotice.clear(this@LoginActivity)
            ProfilePickerActivity.accountChanged()
            startActivity(
                Intent(this@LoginActivity, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
            finish()
        }
    }

    override fun onStop() {
        if (loginJob?.isActive == true) {
            // Clears the connecting message only when a job is about to be cancelled.
            binding.status.text = ""
        }
        loginJob?.cancel()
        loginJob = null
        super.onStop()
    }
}
