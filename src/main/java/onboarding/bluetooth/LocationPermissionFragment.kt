/*
 * Pre-Android 12 step that requests the single location permission. A grant asks the parent to
 * re-evaluate which step is needed. A denial or dismissal gives false and re-arms the button,
 * whose listener is removed on each click so a second prompt cannot start while one is open.
 */
package onboarding.bluetooth

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import com.mellelor.accessapp.ble.R

class LocationPermissionFragment: BluetoothOnboardingFragment.BaseOnboardingFragment(R.layout.location_permission_request)
{
    private val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                onPermissionResult(it)
            }

    companion object
    {
        // Uses the same API-level split as locationPermission in BluetoothOnboardingFragment, so a
        // grant here satisfies its check.
        private val LOCATION_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
    }

    private fun onPermissionResult(result: Boolean) {
        if(result)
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
        // Detaching first blocks duplicate launches until onPermissionResult re-arms the button.
        view.setOnClickListener(null)
        permissionLauncher.launch(LOCATION_PERMISSION)
    }
}
