/*
 * Signs the user in to the configured server, either with username, password and an optional MFA
 * or backup code, or through the Rune ID browser flow. All views are bound once in onViewCreated
 * before any listener is attached, and user actions then go to the activity-scoped
 * StrataViewModel. Its auth LiveData drives render, which only changes visibility, text and
 * enabled state. The server address is read from viewModel.settings each time it is shown, so it
 * stays current after the settings dialog closes and on every SignedOut state.
 */
package com.jalnevia.strata.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.ui.AuthState
import com.jalnevia.strata.ui.StrataViewModel

class SignInFragment : Fragment() {

    /**
     * Scoped to the hosting activity, so the auth state and settings outlive this fragment's view.
     */
    private val viewModel: StrataViewModel by activityViewModels()

    /**
     * Every lateinit view below is assigned in onViewCreated; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var serverText: TextView
    private lateinit var notice: TextView
    private lateinit var nativeForm: View
    private lateinit var runeForm: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var mfaToggle: MaterialCheckBox
    private lateinit var mfaRow: View
    private lateinit var mfaInput: TextInputEditText
    private lateinit var backupInput: TextInputEditText
    private lateinit var signInButton: MaterialButton
    private lateinit var runeButton: MaterialButton
    private lateinit var busy: View
    private lateinit var busyText: TextView
    private lateinit var providerToggle: MaterialButtonToggleGroup

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_sign_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        serverText = view.findViewById(R.id.serverText)
        notice = view.findViewById(R.id.noticeText)
        nativeForm = view.findViewById(R.id.nativeForm)
        runeForm = view.findViewById(R.id.runeForm)
        usernameInput = view.findViewById(R.id.usernameInput)
        passwordInput = view.findViewById(R.id.passwordInput)
        mfaToggle = view.findViewById(R.id.mfaToggle)
        mfaRow = view.findViewById(R.id.mfaRow)
        mfaInput = view.findViewById(R.id.mfaInput)
        backupInput = view.findViewById(R.id.backupInput)
        signInButton = view.findViewById(R.id.signInButton)
        runeButton = view.findViewById(R.id.runeButton)
        busy = view.findViewById(R.id.busy)
        busyText = view.findViewById(R.id.busyText)
        providerToggle = view.findViewById(R.id.providerToggle)

        // Shown once now, then again through the callback after the server settings dialog closes,
        // because that dialog may change serverUrl.
        renderServer()
        view.findViewById<View>(R.id.serverRow).setOnClickListener {
            (activity as? StrataActivity)?.showServerSettings { renderServer() }
        }

        // Switch between the native form and the Rune ID form.
        providerToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Unchecked events were already skipped, so only the newly checked button decides
            // here; any id other than providerRune shows the native form.
            val rune = checkedId == R.id.providerRune
            nativeForm.visibility = if (rune) View.GONE else View.VISIBLE
            runeForm.visibility = if (rune) View.VISIBLE else View.GONE
        }

        mfaToggle.setOnCheckedChangeListener { _, checked ->
            mfaRow.visibility = if (checked) View.VISIBLE else View.GONE
        }

        // Only the Done action submits and returns true to consume it; other actions return false
        // and keep their default behaviour.
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else false
        }
        signInButton.setOnClickListener { submit() }
        runeButton.setOnClickListener { startRuneId() }

        // Bound to viewLifecycleOwner so updates stop when the view is destroyed, and the current
        // state is delivered again when a new view observes.
        viewModel.auth.observe(viewLifecycleOwner) { render(it) }
    }

    private fun renderServer() {
        val url = viewModel.settings.serverUrl
        serverText.text = url.removePrefix("https://").removePrefix("http://")
    }

    private fun render(state: AuthState) {
        when (state) {
            is AuthState.SignedOut -> {
                setBusy(null)
                renderServer()
                // The username is prefilled only into an empty field, so repeated SignedOut states
                // never overwrite what the user typed.
                if (usernameInput.text.isNullOrBlank() && state.prefillUsername.isNotBlank()) {
                    usernameInput.setText(state.prefillUsername)
                }
                notice.visibility =
                    if (state.notice.isNullOrBlank()) View.GONE else View.VISIBLE
                notice.text = state.notice ?: ""

                // This only ever switches MFA on; a later state without mfaRequired leaves the
                // toggle as the user set it.
                if (state.mfaRequired) {
                    mfaToggle.isChecked = true
                    mfaRow.visibility = View.VISIBLE
                    mfaInput.requestFocus()
                }
            }
            is AuthState.Busy -> setBusy(state.message)
            is AuthState.SignedIn -> setBusy(null)
        }
    }

    /**
     * A null message means idle; any non-null message, even an empty one, counts as busy.
     */
    private fun setBusy(message: String?) {
        val isBusy = message != null
        busy.visibility = if (isBusy) View.VISIBLE else View.GONE
        busyText.visibility = if (isBusy) View.VISIBLE else View.GONE
        busyText.text = message ?: ""
        // The action buttons and provider toggle are disabled while busy so a second request
        // cannot start, though the text fields stay editable.
        signInButton.isEnabled = !isBusy
        runeButton.isEnabled = !isBusy
        providerToggle.isEnabled = !isBusy
    }

    private fun submit() {
        notice.visibility = View.GONE
        // The MFA and backup codes are sent only while the toggle is checked, otherwise null even
        // if typed; a null username or password becomes an empty string.
        viewModel.signIn(
            viewModel.settings.serverUrl,
            usernameInput.text?.toString().orEmpty(),
            passwordInput.text?.toString().orEmpty(),
            if (mfaToggle.isChecked) mfaInput.text?.toString() else null,
            if (mfaToggle.isChecked) backupInput.text?.toString() else null,
        )
    }

    private fun startRuneId() {
        notice.visibility = View.GONE
        // The outer runCatching turns a failure from startRuneId into a notice, using the error
        // message or a fallback string; the inner one handles startActivity failing, for example
        // when no app can open the returned uri.
        runCatching { viewModel.startRuneId(viewModel.settings.serverUrl) }
            .onSuccess { uri ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    .onFailure {
                        notice.text = "Rune ID sign-in needs a browser on this device."
                        notice.visibility = View.VISIBLE
                    }
            }
            .onFailure { error ->
                notice.text = error.message ?: getString(R.string.settings_invalid_url)
                notice.visibility = View.VISIBLE
            }
    }
}
