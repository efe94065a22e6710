/*
 * Runs a filter dialog for gender, age range and, when newInstance was given showRadius, search
 * radius. When the view is created it loads saved values through Filters.filtersFromPrefs into the
 * switches and sliders. After that the slider listeners keep minAge, maxAge and radius in step
 * with the thumbs and redraw the labels. Apply builds a Filters from those fields and the switch
 * states, stores it through SharedPrefManager, hands it once to the callback and closes the
 * dialog. Every view lookup uses view!!, so these methods belong between onViewCreated and the
 * view's teardown.
 */
package com.bellerex.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.bellerex.R
import com.bellerex.managers.SharedPrefManager

import io.apptik.widget.MultiSlider

import java.util.Locale

class FiltersDialogFragment : DialogFragment(), View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MultiSlider.OnThumbValueChangeListener {
    /**
     * minAge and maxAge mirror the age slider's thumbs 0 and 1, and radius holds meters, not a
     * slider index; onClick reads all three.
     */
    private var maxAge: Int = 0
    private var minAge: Int = 0
    private var radius: Int = 100
    // Radius steps in meters, indexed by the radius slider position
    private val availableValues = listOf(100, 500, 1000, 2000, 5000, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 150000, 200000)
    /**
     * Set by setMapFilterCallback and cleared after the first Apply, so one dialog reports at most
     * once.
     */
    private var callback: MapFilterCallbacks? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.filter_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both switches are turned on before the listener is attached, so these writes skip the
        // keep-one-on check.
        view.findViewById<SwitchCompat>(R.id.swFemale).isChecked = true
        view.findViewById<SwitchCompat>(R.id.swMale).isChecked = true
        view.findViewById<SwitchCompat>(R.id.swFemale).setOnCheckedChangeListener(this)
        view.findViewById<SwitchCompat>(R.id.swMale).setOnCheckedChangeListener(this)
        view.findViewById<MultiSlider>(R.id.msSlider).setOnThumbValueChangeListener(this)
        view.findViewById<Button>(R.id.bApply).setOnClickListener(this)

        // Runs after the listeners are attached, so restoring a switch to off can make
        // onCheckedChanged turn it straight back on.
        getFiltersFromPrefs()

        // Index 0 rewrites minAge with its own value, so this just draws the age label from the
        // loaded pair, e.g. "18 - 60+" when nothing was stored.
        setAgeLabelsValue(0, minAge)
        setRadiusLabelValue(radius)

        // The radius controls are made visible and wired only when newInstance got showRadius =
        // true; otherwise radius keeps the stored value.
        if (arguments?.getBoolean(SHOW_RADIUS_KEY) == true) {
            view.findViewById<MultiSlider>(R.id.msRadiusSlider).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.llRadiusContainer).visibility = View.VISIBLE
            view.findViewById<MultiSlider>(R.id.msRadiusSlider).setOnThumbValueChangeListener(this)
        }
    }

    override fun onValueChanged(multiSlider: MultiSlider, thumb: MultiSlider.Thumb, thumbIndex: Int, value: Int) = when (multiSlider.id) {
        R.id.msSlider -> setAgeLabelsValue(thumbIndex, value)
        R.id.msRadiusSlider -> {
            // The slider position is an index into availableValues, so it must stay in 0..16;
            // position 5, for example, gives 10000 m.
            radius = availableValues[value]
            setRadiusLabelValue(radius)
        }
        else -> Unit
    }

    /**
     * Outside the US the label shows meters, or whole km from 1000 m up. For example, 150000 gives
     * "150km". In the US, 100 m gives "328ft", and feet up to a mile; 2000 m is 6561 ft, so it
     * shows "1miles", truncated from the meters.
     */
    private fun setRadiusLabelValue(value: Int) {
        var radiusValue = value
        var units = "m"
        val locale = Locale.getDefault()
        if (locale.country == "US") {
            units = "ft"
            radiusValue = convertToFeet(radiusValue)
            if (radiusValue >= 5280) {
                // Miles come from the original meters, not the feet just computed; both
                // conversions truncate toward zero.
                radiusValue = convertToMiles(value)
                units = "miles"
            }
        } else if (radiusValue >= 1000) {
            radiusValue /= 1000
            units = "km"
        }
        view!!.findViewById<TextView>(R.id.tvRadius).text = radiusValue.toString() + units
    }

    private fun convertToMiles(meters: Int) = (meters * 0.000621371).toInt()

    private fun convertToFeet(meters: Int) = (meters * 3.28084).toInt()

    // Keeps at least one gender switch turned on
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.swFemale ->
                if (!buttonView.isChecked && !view!!.findViewById<SwitchCompat>(R.id.swMale).isChecked)
                    buttonView.isChecked = true
            R.id.swMale ->
                if (!buttonView.isChecked && !view!!.findViewById<SwitchCompat>(R.id.swFemale).isChecked)
                    buttonView.isChecked = true
            else -> Unit
        }
    }

    /**
     * Stores the value for thumb index 0 as minAge and any other index as maxAge, then redraws
     * both; a maxAge above 59 gets a plus, so 60 shows "18 - 60+" and 45 shows "18 - 45".
     */
    private fun setAgeLabelsValue(index: Int, value: Int) {
        if (index == 0)
            minAge = value
        else
            maxAge = value

        if (maxAge > 59)
            view!!.findViewById<TextView>(R.id.tvAge).text = String.format("%d - %d%s", minAge, maxAge, "+")
        else
            view!!.findViewById<TextView>(R.id.tvAge).text = String.format("%d - %d", minAge, maxAge)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bApply -> {
                // copy replaces all five fields positionally in constructor order (showMale,
                // showFemale, minAge, maxAge, radius), so a reordering of Filters must be matched
                // here.
                val filters = Filters
                        .filtersFromPrefs()
                        .copy(view!!.findViewById<SwitchCompat>(R.id.swMale).isChecked,
                                view!!.findViewById<SwitchCompat>(R.id.swFemale).isChecked, minAge, maxAge, radius)
                saveFiltersToPrefs(filters)
                callback?.onApplyButtonClicked(filters)
                callback = null
                dismiss()
            }
            else -> Unit
        }
    }

    private fun saveFiltersToPrefs(filters: Filters) {
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.MALE_GENDER_FILTER, filters.showMale)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.FEMALE_GENDER_FILTER, filters.showFemale)
        SharedPrefManager.setIntSharedPreference(SharedPrefManager.MIN_AGE_FILTER, filters.minAge)
        SharedPrefManager.setIntSharedPreference(SharedPrefManager.MAX_AGE_FILTER, filters.maxAge)
        SharedPrefManager.setIntSharedPreference(SharedPrefManager.RADIUS_FILTER, filters.radius)
    }

    /**
     * Must run after the views exist and before the labels are drawn, since the label setters read
     * the minAge, maxAge and radius set here.
     */
    private fun getFiltersFromPrefs() {
        val filters = Filters.filtersFromPrefs()
        view!!.findViewById<SwitchCompat>(R.id.swMale).isChecked = filters.showMale
        view!!.findViewById<SwitchCompat>(R.id.swFemale).isChecked = filters.showFemale
        minAge = filters.minAge
        maxAge = filters.maxAge

        // A stored 0 counts as unset and becomes the default range 18 to 60.
        minAge = if (minAge == 0) 18 else minAge
        maxAge = if (maxAge == 0) 60 else maxAge

        val minAgeThumb = view!!.findViewById<MultiSlider>(R.id.msSlider).getThumb(0)
        val maxAgeThumb = view!!.findViewById<MultiSlider>(R.id.msSlider).getThumb(1)

        minAgeThumb.value = minAge
        maxAgeThumb.value = maxAge

        radius = filters.radius
        val radiusThumb = view!!.findViewById<MultiSlider>(R.id.msRadiusSlider).getThumb(0)
        // The thumb takes the step's index, so the default 10000 m puts it at position 5.
        radiusThumb.value = availableValues.indexOf(radius)
        // Falls back to both genders when the restored state has neither switch on.
        if (!view!!.findViewById<SwitchCompat>(R.id.swFemale).isChecked && !view!!.findViewById<SwitchCompat>(R.id.swMale).isChecked) {
            view!!.findViewById<SwitchCompat>(R.id.swMale).isChecked = true
            view!!.findViewById<SwitchCompat>(R.id.swFemale).isChecked = true
        }

    }


    /**
     * Snapshot of the chosen filters, both saved to prefs and passed to MapFilterCallbacks; radius
     * is in meters.
     */
    data class Filters(val showMale: Boolean,
                       val showFemale: Boolean,
                       val minAge: Int,
                       val maxAge: Int,
                       val radius: Int) {

        /**
         * Both on gives "both"; otherwise showFemale decides, so any state with showFemale false
         * reads as "male".
         */
        val gender: String get() = if (showMale && showFemale) "both" else if (showFemale) "female" else "male"

        companion object {
            fun filtersFromPrefs(): Filters {
                val showMale = SharedPrefManager.getBoolSharedPreferenceWithDefault(SharedPrefManager.MALE_GENDER_FILTER, true)
                val showFemale = SharedPrefManager.getBoolSharedPreferenceWithDefault(SharedPrefManager.FEMALE_GENDER_FILTER, true)
                val maxAge = SharedPrefManager.getIntSharedPreference(SharedPrefManager.MAX_AGE_FILTER)
                val minAge = SharedPrefManager.getIntSharedPreference(SharedPrefManager.MIN_AGE_FILTER)
                // Genders default to shown and radius to 10000 m; the ages are read without an
                // explicit default and are defaulted in getFiltersFromPrefs.
                val radius = SharedPrefManager.getIntSharedPreferenceWithDefaultValue(SharedPrefManager.RADIUS_FILTER, 10000)
                return Filters(showMale, showFemale, minAge, maxAge, radius)
            }
        }

    }

    interface MapFilterCallbacks {
        fun onApplyButtonClicked(filters: Filters)
    }

    fun setMapFilterCallback(callback: MapFilterCallbacks) {
        this.callback = callback
    }

    companion object {
        private const val SHOW_RADIUS_KEY = "show_radius_key"
        /**
         * The flag goes into the arguments Bundle, which the framework keeps across re-creation,
         * unlike the callback field.
         */
        fun newInstance(showRadius: Boolean = false): FiltersDialogFragment {
            val f = FiltersDialogFragment()
            val args = Bundle()
            args.putBoolean(SHOW_RADIUS_KEY, showRadius)
            f.arguments = args
            return f
        }
    }
}
