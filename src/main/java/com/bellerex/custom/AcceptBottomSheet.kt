/*
 * A scrolling form for accepting a request that lets the user choose a contact route (Facebook,
 * phone, or a place and time), enables the send button once a chosen route is filled in, and emits
 * a Result on each send tap. Construction inflates the layout, onFinishInflate wires the plain
 * listeners, and onAttachedToWindow builds the Rx streams into one CompositeDisposable that detach
 * clears. Picking a time runs in order: showDateTimePicker, then onDateSet creates dateTime and
 * opens the time picker, then onTimeSet completes it and writes the text. supportFragmentManager
 * must be set before any dialog opens.
 */
package com.bellerex.custom

import android.app.Activity
import android.content.Context
import android.os.Build
import android.support.design.widget.TextInputLayout
import android.support.transition.TransitionManager
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import com.bellerex.R
import com.bellerex.dialogs.DatePickerFragment
import com.bellerex.dialogs.RequestPhoneDialogFragment
import com.bellerex.dialogs.TimePickerFragment
import com.bellerex.helpers.DateHelper
import com.bellerex.models.Result

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3

import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the callback target for the phone field's icon and for both picker fragments, so the
 * pickers report back into this view's dateTime state.
 */
class AcceptBottomSheet : NestedScrollView, IconEditText.OnIconClickedListener, DatePickerFragment.OnDateSetListener, TimePickerFragment.OnTimeSetListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Must be assigned by the host before showDateTimePicker or showRequestPhoneDialog runs,
     * otherwise reading this lateinit throws.
     */
    lateinit var supportFragmentManager: FragmentManager

    private val PHONE_DIALOG = "phone_dialog"
    private val DATE_DIALOG = "date_dialog"
    private val TIME_DIALOG = "time_dialog"

    /**
     * Holds every subscription made in onAttachedToWindow, so one clear on detach releases them
     * all.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Null until a date is picked; onDateSet replaces it and onTimeSet fills in the hour and
     * minute. sendButton passes it to createResult whatever state the place/time checkbox is in.
     */
    private var dateTime: DateTime? = null

    /**
     * Fields go straight into Calendar, so month follows Calendar's zero-based numbering, where 0
     * is January.
     */
    class DateTime(private var year: Int, private var month: Int, private var dayOfMonth: Int, private var hourOfDay: Int, private var minute: Int) {

        /**
         * Date-only form used by onDateSet; the time starts at 0:00 until onTimeSet overwrites it.
         */
        constructor(year: Int, month: Int, dayOfMonth: Int) : this(year, month, dayOfMonth, 0, 0)

        fun setHourOfDay(hourOfDay: Int) {
            this.hourOfDay = hourOfDay
        }

        fun setMinute(minute: Int) {
            this.minute = minute
        }

        /**
         * Starts from Calendar.getInstance(), the current moment in the default zone, so seconds
         * and milliseconds come from the time of the call rather than being zeroed.
         */
        fun toCalendar(): Calendar {
            return Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
            }
        }
    }

    init {
        initializeViews(context)
    }

    /**
     * Inflating with this as root adds the layout as the scroll view's content; NestedScrollView
     * accepts a single direct child, so the layout needs one root. Fill viewport stretches short
     * content to the sheet's height.
     */
    private fun initializeViews(context: Context) {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.view_accept_bottom_sheet, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Keeps the soft keyboard from opening when the time field gains focus; the setter exists
        // only from API 21, and the hideKeyboard call in the touch stream covers it as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime).showSoftInputOnFocus = false
        }
        this@AcceptBottomSheet.findViewById<IconEditText>(R.id.etPhone).setOnIconClickedListener(this)
        // Tapping empty space in the container hides the keyboard; returning false leaves the
        // touch unconsumed so children and scrolling still receive it.
        this@AcceptBottomSheet.findViewById<LinearLayout>(R.id.llContainer).setOnTouchListener { _, motionEvent ->

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> hideKeyboard()
            }
            return@setOnTouchListener false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val checkFb = RxCompoundButton.checkedChanges(this@AcceptBottomSheet.findViewById<CheckBox>(R.id.cbSendYourFb))
        // The date and phone checkbox streams are shared because each feeds both a combineLatest
        // and a visibility subscriber, letting them use one underlying checkbox listener.
        val checkDate = RxCompoundButton.checkedChanges(this@AcceptBottomSheet.findViewById<CheckBox>(R.id.cbPlaceTime)).share()
        val checkPhone = RxCompoundButton.checkedChanges(this@AcceptBottomSheet.findViewById<CheckBox>(R.id.cbSendPhone)).share()

        // Each field is reduced to a "has text" flag, so only emptiness matters to the send
        // button, not the content.
        val textPlace = RxTextView.textChanges(this@AcceptBottomSheet.findViewById<EditText>(R.id.etTypePlace)).map { it?.isNotEmpty() == true }
        val textDate = RxTextView.textChanges(this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime)).map { it?.isNotEmpty() == true }
        val textPhone = RxTextView.textChanges(this@AcceptBottomSheet.findViewById<EditText>(R.id.etPhone)).map { it?.isNotEmpty() == true }

        // True only when the phone checkbox is checked and the phone field has text; checked with
        // an empty field gives false.
        val ifPhone = Observable.combineLatest(checkPhone, textPhone, BiFunction<Boolean, Boolean, Boolean> { c, t -> return@BiFunction c && t })
        // All three must hold: place typed, time picked and checkbox checked. A picked time with
        // no place still gives false.
        val ifDate = Observable.combineLatest(textPlace, textDate, checkDate, Function3<Boolean, Boolean, Boolean, Boolean> { place, date, c -> return@Function3 place && date && c })

        // Send is enabled once any contact option is chosen and filled in
        compositeDisposable.add(
                Observable.combineLatest(checkFb, ifDate, ifPhone,
                        Function3 { fb: Boolean, date: Boolean, phone: Boolean -> fb || phone || date })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {

                            // Text color follows the enabled state: enabled gets
                            // send_enabled_text, disabled gets send_disabled_text.
                            if (it) {
                                findViewById<Button>(R.id.bSend).setTextColor(ContextCompat.getColor(context, R.color.send_enabled_text))
                            } else {
                                findViewById<Button>(R.id.bSend).setTextColor(ContextCompat.getColor(context, R.color.send_disabled_text))
                            }

                            findViewById<Button>(R.id.bSend).isEnabled = it
                        }
        )

        compositeDisposable.add(
                checkDate.subscribe {
                    // Animates the visibility changes made right after it, so the place and time
                    // fields slide in or out with the checkbox.
                    TransitionManager.beginDelayedTransition(this@AcceptBottomSheet)
                    if (it) {
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime).visibility = View.VISIBLE
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etTypePlace).visibility = View.VISIBLE

                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilPickTime).visibility = View.VISIBLE
                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilTypePlace).visibility = View.VISIBLE
                    } else {
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime).visibility = View.GONE
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etTypePlace).visibility = View.GONE

                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilPickTime).visibility = View.GONE
                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilTypePlace).visibility = View.GONE
                    }
                }
        )

        compositeDisposable.add(
                checkPhone.subscribe {
                    // Same animated show and hide as above, for the phone field and its layout.
                    TransitionManager.beginDelayedTransition(this@AcceptBottomSheet)
                    if (it) {
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etPhone).visibility = View.VISIBLE
                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilPhone).visibility = View.VISIBLE

                    } else {
                        this@AcceptBottomSheet.findViewById<EditText>(R.id.etPhone).visibility = View.GONE
                        this@AcceptBottomSheet.findViewById<TextInputLayout>(R.id.tilPhone).visibility = View.GONE
                    }
                }
        )

        // With this predicate a touch is consumed and emitted only while the phone field is empty,
        // so tapping an empty field opens the phone dialog instead of editing; once it has text,
        // touches pass through to normal editing.
        val phoneTouches = RxView.touches(this@AcceptBottomSheet.findViewById<EditText>(R.id.etPhone)) { _ -> this@AcceptBottomSheet.findViewById<EditText>(R.id.etPhone).text?.length == 0 }
                .filter { touch -> touch.action == MotionEvent.ACTION_DOWN }
                .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(phoneTouches.subscribe { showRequestPhoneDialog() })

        // With no predicate every touch is consumed, so the field never focuses on its own;
        // doOnNext therefore requests focus and hides the keyboard for every touch event, before
        // the filter keeps only ACTION_DOWN for opening the picker.
        val dateTouches = RxView.touches(this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime))
                .doOnNext {
                    this@AcceptBottomSheet.findViewById<EditText>(R.id.etPickTime).requestFocus()
                    hideKeyboard()
                }
                .filter { touch -> touch.action == MotionEvent.ACTION_DOWN }
                .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(dateTouches.subscribe { showDateTimePicker() })
    }

    /**
     * The first Result value is always true. Where is built only when dateTime is non-null,
     * pairing the ISO string from DateHelper with the place name; otherwise null is passed.
     */
    fun createResult(dateTime: DateTime?, name: String, phone: Boolean, facebook: Boolean): Result {
        return Result(true, phone, facebook, dateTime?.run {
            Result.Where(DateHelper.convertDateToISODateTimeString(toCalendar().time), name)
        })
    }

    /**
     * Each tap reads the current dateTime, place text and checkbox states, so the Result reflects
     * the form at click time. This stream is not added to compositeDisposable; the subscriber owns
     * its disposal.
     */
    fun sendButton(): Observable<Result> {
        return RxView.clicks(findViewById<Button>(R.id.bSend)).observeOn(AndroidSchedulers.mainThread())
                .map { createResult(dateTime, findViewById<EditText>(R.id.etTypePlace).text.toString(), findViewById<CheckBox>(R.id.cbSendPhone).isChecked, findViewById<CheckBox>(R.id.cbSendYourFb).isChecked) }
    }

    override fun onDetachedFromWindow() {
        // Cleared, not disposed, so the next attach can subscribe again.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
        super.onDetachedFromWindow()
    }

    /**
     * The listener is attached right after show is called, before the user can pick anything, so
     * the date result reaches onDateSet.
     */
    fun showDateTimePicker() {
        datePickerDialogFragment.show(supportFragmentManager, DATE_DIALOG)
        datePickerDialogFragment.setOnDateSetListener(this)
    }

    /**
     * A new date always replaces any earlier pick and resets the time to 0:00, then chains
     * straight into the time picker.
     */
    override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        dateTime = DateTime(year, month, dayOfMonth)

        timePickerDialogFragment.show(supportFragmentManager, TIME_DIALOG)
        timePickerDialogFragment.setOnTimeSetListener(this)
    }

    /**
     * If no date exists yet, the time is dropped and the text stays unchanged.
     */
    override fun onTimeSet(hourOfDay: Int, minute: Int) {
        dateTime?.let {
            it.setHourOfDay(hourOfDay)
            it.setMinute(minute)
        }

        dateTime?.toCalendar()?.let { setDateTimeCalendar(it) }
    }

    override fun onIconClicked() {
        showRequestPhoneDialog()
    }

    /**
     * Reuses the single lazily created dialog instance on each call.
     */
    fun showRequestPhoneDialog() {
        requestPhoneDialogFragment.show(supportFragmentManager, PHONE_DIALOG)
    }

    /**
     * The field is filled and then disabled so the number is not edited by hand; clearing focus
     * drops any cursor left there.
     */
    fun setPhoneNumber(phoneNumber: String) {
        findViewById<EditText>(R.id.etPhone).setText(phoneNumber, TextView.BufferType.EDITABLE)
        findViewById<EditText>(R.id.etPhone).isEnabled = false
        findViewById<EditText>(R.id.etPhone).clearFocus()
    }

    private fun hideKeyboard() {
        // Requires the view's context to be an Activity. Returns early when nothing has focus,
        // since there is no window token to hide from.
        val activity = context as Activity
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Formats medium date and time in the default locale; setting the text also feeds the textDate
     * stream, which can enable send.
     */
    fun setDateTimeCalendar(calendar: Calendar) {
        val dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.MEDIUM, Locale.getDefault())
        findViewById<EditText>(R.id.etPickTime).setText(dateFormat.format(calendar.time), TextView.BufferType.EDITABLE)
    }

    /**
     * Lazy delegates create each dialog once, on first use, and reuse it for every later show.
     */
    val datePickerDialogFragment: DatePickerFragment by lazy { DatePickerFragment() }
    val timePickerDialogFragment: TimePickerFragment by lazy { TimePickerFragment() }
    val requestPhoneDialogFragment: RequestPhoneDialogFragment by lazy { RequestPhoneDialogFragment.newInstance("") }

    /**
     * The meet_gamer_name string is formatted with the partner name as its argument, using the
     * default locale.
     */
    fun setPartnerGamerName(name: String) {
        findViewById<TextView>(R.id.tvGameTitle).text = String.format(Locale.getDefault(), context.getString(R.string.meet_gamer_name), name)
    }
}
