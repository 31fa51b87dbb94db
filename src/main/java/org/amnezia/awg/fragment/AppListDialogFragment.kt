/*
 * Shows a dialog listing the launchable apps other than this one, with a checkbox per package and
 * a radio pair that picks include or exclude. newInstance's arguments give the first selection and
 * mode. Checkbox toggles change one mutable set in place, and OK sends that set and the chosen
 * mode to the parent fragment manager under the key request_selection. Cancel sends nothing.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.amnezia.awg.R

/** Picks the launchable applications that the tunnels include or exclude. */
class AppListDialogFragment : DialogFragment() {
    /**
     * Only picks the title. It is not kept in the arguments, so a dialog the system recreates
     * starts with false unless the setter is called again.
     */
    private var globalEditMode = false

    fun setGlobalEditMode(globalEditMode: Boolean) {
        this.globalEditMode = globalEditMode
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // A missing list gives an empty set. The checkbox listener later changes this same set and
        // OK sends it, so selected packages that are no longer installed stay in the result.
        val selected = requireArguments().getStringArrayList(KEY_SELECTED_APPS).orEmpty().toMutableSet()
        val pm = context.packageManager
        // One row per package. A package with two launcher activities appears once after
        // distinctBy, and rows are sorted by label ignoring case.
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { it.packageName to it.loadLabel(pm).toString() }
            .sortedBy { it.second.lowercase() }
        val choice = RadioGroup(context).apply {
            setPadding(48, 16, 48, 0)
            addView(RadioButton(context).apply { id = R.id.app_list_include; setText(R.string.app_list_include) })
            addView(RadioButton(context).apply { id = R.id.app_list_exclude; setText(R.string.app_list_exclude) })
            // Restores the saved mode; a missing flag reads as false, which selects include.
            check(if (requireArguments().getBoolean(KEY_IS_EXCLUDED)) R.id.app_list_exclude else R.id.app_list_include)
        }
        return MaterialAlertDialogBuilder(context)
            .setTitle(if (globalEditMode) R.string.app_list_title_global else R.string.select_apps)
            .setView(choice)
            .setMultiChoiceItems(
                apps.map { "${it.second}\n${it.first}" }.toTypedArray(),
                apps.map { it.first in selected }.toBooleanArray(),
            ) { _, which, checked -> if (checked) selected.add(apps[which].first) else selected.remove(apps[which].first) }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragmentManager.setFragmentResult(
                    "request_selection",
                    bundleOf(
                        "selected_apps" to selected.toTypedArray(),
                        "is_excluded" to (choice.checkedRadioButtonId == R.id.app_list_exclude),
                    ),
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val KEY_SELECTED_APPS = "selected_apps"
        private const val KEY_IS_EXCLUDED = "is_excluded"

        /**
         * An ArrayList is needed so that bundleOf stores a string array list, which
         * getStringArrayList then reads back.
         */
        fun newInstance(selectedApps: ArrayList<String>, isExcluded: Boolean) = AppListDialogFragment().apply {
            arguments = bundleOf(KEY_SELECTED_APPS to selectedApps, KEY_IS_EXCLUDED to isExcluded)
        }
    }
}
