/*
 * Shows the NFC enable step and wires its one button to open the system NFC settings screen; the
 * button reference lives only between onViewCreated and onDestroyView.
 */
package onboarding.nfc

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import app.about.OnboardingContainerFragment
import com.mellelor.accessapp.R

/**
 * The NFC flow: asks to switch NFC on in the system settings. Never advances the flow itself; the
 * container's receiver reacts to the NFC adapter's state change and swaps this step out.
 */
class NfcOnboardingFragment : OnboardingContainerFragment.FlowFragment(R.layout.nfc_enable_request) {

    private var settingsButton: Button? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout must contain this button; a missing id fails here.
        settingsButton = view.findViewById<Button?>(R.id.open_nfc_settings_button)!!.apply {
            setOnClickListener { startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping the listener and the reference lets the destroyed view, and the lambda that
        // captures this fragment, be collected while the fragment itself lives on.
        settingsButton!!.setOnClickListener(null)
        settingsButton = null
    }
}
