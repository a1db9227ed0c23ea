/*
 * Builds an about dialog whose message holds fixed version values, the device identifier in
 * upper-case hex, the installed module names and a year. The identifier text inside that message
 * is a clickable span that opens a share chooser. onResume attaches LinkMovementMethod to the
 * message view so taps reach the span. The hex identifier is computed once and cached, so the
 * message text, the span bounds and the shared text all use the same string.
 */
package app.about;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellelor.accessapp.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class AboutDialogFragment extends DialogFragment {
    /**
     * Tapping the linked identifier opens a share chooser that carries it as plain text.
     */
    private final ClickableSpan linkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getIdentifierHexUpper());
            Intent chooser = Intent.createChooser(intent, null);
            startActivity(chooser);
        }
    };

    private String identifierHexUpper = null;

    private String getIdentifierHexUpper() {
        if (identifierHexUpper == null) {
            // toHex gives lower-case pairs, so bytes {0x0A, 0xFF} become "0aff". The next line
            // turns that into "0AFF" with Locale.ROOT, which keeps the result independent of the
            // device locale.
            String identifierHex = AndroidIdUtils.toHex(ControllerAccess.getIdentifierProvider(requireContext()).getIdentifier());
            identifierHexUpper = identifierHex.toUpperCase(Locale.ROOT);
        }

        return identifierHexUpper;
    }

    private String getModuleName(String module) {
        int resId;
        if ("ble".equals(module)) {
            resId = R.string.module_name_ble;
        } else if ("hce".equals(module)) {
            resId = R.string.module_name_hce;
        } else {
            // Any module key other than these two aborts dialog creation, because onCreateDialog
            // calls this for every installed module.
            throw new IllegalStateException("Unknown module name: " + module);
        }
        return getString(resId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The message view is wired only while the dialog is showing and the view is found;
        // otherwise the span gets no taps.
        if (!requireDialog().isShowing()) {
            return;
        }

        TextView messageView = requireDialog().findViewById(android.R.id.message);
        if (messageView == null) {
            return;
        }

        // Makes the clickable span in the message react to taps
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(BuildInfo.BUILD_DATE);
        int buildYear = cal.get(Calendar.YEAR);
        cal.setTime(new Date());
        int currentYear = cal.get(Calendar.YEAR);

        // Taking the later of the two years means the shown year never drops below the build year,
        // even when the device clock is set early.
        int latestYear = Math.max(buildYear, currentYear);
        
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_Sigur_Dialog_Alert);
        
        StringBuilder modulesBuilder = new StringBuilder();
        Set<String> installedModules = StoreAccess.getModuleRegistry(requireContext()).getInstalledModules();
        // The emptiness check is needed because the loop calls next() before hasNext(). For
        // modules {ble, hce} it joins their display names with ", " in the set's iteration order.
        if (!installedModules.isEmpty()) {
            Iterator<String> iter = installedModules.iterator();
            while (true) {
                String module = iter.next();
                modulesBuilder.append(getModuleName(module));
                if (iter.hasNext()) {
                    modulesBuilder.append(", ");
                } else {
                    break;
                }
            }
        } else {
            modulesBuilder.append(getString(R.string.no_installed_modules));
        }

        String about = getString(R.string.about_info, "1.2.1",
                24, getIdentifierHexUpper(), modulesBuilder.toString(), latestYear);

        SpannableString spannableAbout = new SpannableString(about);

        // The span covers the first occurrence of the identifier; for example, "0AFF" found at
        // index 30 gives a span from 30 to 34.
        int linkStart = about.indexOf(getIdentifierHexUpper());
        int linkEnd = linkStart + getIdentifierHexUpper().length();
        spannableAbout.setSpan(linkSpan, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        dialogBuilder.setTitle(R.string.about_title);
        dialogBuilder.setMessage(spannableAbout);
        dialogBuilder.setPositiveButton(R.string.button_ok, null);
        return dialogBuilder.create();
    }
}
