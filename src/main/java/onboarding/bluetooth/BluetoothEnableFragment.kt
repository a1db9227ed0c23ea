/*
 * Shows one button that asks the system to turn Bluetooth on through the enable-request intent.
 * The click listener detaches itself before launching, so repeated taps cannot stack requests. The
 * result callback re-attaches it whatever the answer. Leaving this step is handled by the hosting
 * onboarding fragment's state broadcast and resume check, not by this result.
 */
package onboarding.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.mellelor.accessapp.ble.R

class BluetoothEnableFragment: Fragment(R.layout.bluetooth_enable_request) {

    private var enableButton : Button? = null

    private val enableLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    {
        onEnableResult(it)
    }

    private fun onEnableResult(result: ActivityResult)
    {
        // Re-arms the button after the system dialog closes, whether the user allowed or refused,
        // so refusing leaves the step usable.
        enableButton?.setOnClickListener(clickListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        enableButton = view.findViewById<Button?>(R.id.enable_bluetooth_button)!!.apply {
            setOnClickListener(clickListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The !! relies on onViewCreated having set the button for this view.
        enableButton!!.setOnClickListener(null)
        enableButton = null
    }

    private val clickListener = View.OnClickListener {

        requestBluetoothEnable(it)
    }

    private fun requestBluetoothEnable(view: View)
    {
        view.setOnClickListener(null)
        enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
}
