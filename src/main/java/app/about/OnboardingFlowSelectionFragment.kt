/*
 * Offers NFC and Bluetooth buttons that hand the chosen method, and the tapped button as the
 * shared element, to the container through onFlowSelected. Listeners are attached in onViewCreated
 * and dropped in onDestroyView, so returning from a flow rebuilds the view and re-arms both
 * buttons.
 */
package app.about

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.mellelor.accessapp.R

internal class OnboardingFlowSelectionFragment :
    OnboardingContainerFragment.FlowBaseFragment(R.layout.onboarding_flow_selection) {

    private var nfcButton: Button? = null
    private var bluetoothButton: Button? = null

    private fun onNfcClicked(view: View?) {
        // Clearing both listeners first stops a second tap from pushing another flow before the
        // transaction runs.
        clearButtonListeners()
        onFlowSelected(view!!, OnboardingContainerFragment.AccessMethod.NFC)
    }

    private fun onBluetoothClicked(view: View?) {
        clearButtonListeners()
        onFlowSelected(view!!, OnboardingContainerFragment.AccessMethod.BLUETOOTH)
    }

    private fun clearButtonListeners() {
        bluetoothButton!!.setOnClickListener(null)
        nfcButton!!.setOnClickListener(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nfcButton = view.findViewById(R.id.button_use_nfc)
        bluetoothButton = view.findViewById(R.id.button_use_bluetooth)
        nfcButton!!.setOnClickListener { view: View? -> onNfcClicked(view) }
        bluetoothButton!!.setOnClickListener { view: View? -> onBluetoothClicked(view) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearButtonListeners()
        bluetoothButton = null
        nfcButton = null
    }
}
