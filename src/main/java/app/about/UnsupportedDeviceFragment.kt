/*
 * Shows the unsupported_device layout with no behaviour of its own.
 */
package app.about

import androidx.fragment.app.Fragment
import com.mellelor.accessapp.R

class UnsupportedDeviceFragment : Fragment(R.layout.unsupported_device)
