/*
 * Android 12+ step that requests scan and connect permission together in one prompt. A full grant
 * asks the parent to re-evaluate which step is needed. Any other answer re-attaches the button
 * listener, which is removed on each click so a second prompt cannot start while one is open.
 */
package onboarding.bluetooth

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import com.mellelor.accessapp.ble.R

class BluetoothPermissionFragment: BluetoothOnboardingFragment.BaseOnboardingFragment(R.layout.bluetooth_permissions_request)
{
    private val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                onPermissionsResult(it)
            }

    private fun onPermissionsResult(permissions: Map<String, Boolean>)
    {
        // Both permissions must be granted; if either is denied, or the request was cancelled with
        // no answer, the step stays and the button is re-armed.
        val granted = permissions.isNotEmpty() && permissions.values.all { it }

        if(granted)
        {
            refreshStep()
        }
        else
        {
            // Safe-call because the view, and with it the button, may have been destroyed before
            // the result arrives.
            permissionButton?.setOnClickListener(requestClickListener)
        }
    }

    private var permissionButton : Button? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        permissionButton = view.findViewById<Button?>(R.id.request_location_permission_button)!!.apply {
            setOnClickListener(requestClickListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()


        // The !! relies on onViewCreated having set the button for this view.
        permissionButton!!.setOnClickListener(null)
        permissionButton = null
    }

    private val requestClickListener= View.OnClickListener {
        onRequestClick(it)
    }

    private fun onRequestClick(view: View) {
        // Detaching first blocks duplicate launches until onPermissionsResult re-arms the button.
        view.setOnClickListener(null)
        permissionLauncher.launch(
                arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT)
        )
    }
}
