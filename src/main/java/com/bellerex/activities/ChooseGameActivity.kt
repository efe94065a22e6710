/*
 * Shows a dialog-style screen that, on Lollipop and later, morphs in from a floating action button
 * and morphs back into it on exit. onCreate sets the layout and installs the enter and return
 * transitions on the window when the platform supports them. It then makes the outer container
 * close the screen when tapped. Back and that tap both go through dismiss, which returns a
 * cancelled result.
 */
package com.bellerex.activities

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.transition.ArcMotion
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.bellerex.R
import com.bellerex.animation.MorphDialogToFab
import com.bellerex.animation.MorphFabToDialog
import com.bellerex.data.DataManager

import io.reactivex.disposables.CompositeDisposable

class ChooseGameActivity : AppCompatActivity() {

    private val dataManager: DataManager
    private val compositeDisposable: CompositeDisposable

    private var isDismissing: Boolean = false

    init {
        dataManager = DataManager()
        compositeDisposable = CompositeDisposable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_game)

        // ArcMotion and window shared-element transitions need Lollipop, so older versions just
        // show the dialog without a morph.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupSharedElementTransitionsFab(
                    this, findViewById<View>(R.id.container) as LinearLayout, resources.getDimensionPixelOffset(R.dimen.dialog_corner_radius))
        }
        setupUi()
    }

    fun setupUi() {
        val flContainer = findViewById<View>(R.id.flContainer) as FrameLayout
        flContainer.setOnClickListener { dismiss() }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setupSharedElementTransitionsFab(activity: Activity,
                                         target: View?, dialogCornerRadius: Int) {
        val arcMotion = ArcMotion()
        // Minimum angles of 50 degrees make the element travel along a visible curve rather than a
        // near-straight line.
        arcMotion.minimumHorizontalAngle = 50f
        arcMotion.minimumVerticalAngle = 50f
        val color = ContextCompat.getColor(activity, R.color.colorAccent)
        val interpolator = AnimationUtils.loadInterpolator(activity,
                android.R.interpolator.fast_out_slow_in)
        // Enter and return share one arc and one interpolator, so the morph out retraces the morph
        // in; only the enter morph takes the corner radius.
        val sharedEnter = MorphFabToDialog(color, dialogCornerRadius)
        sharedEnter.pathMotion = arcMotion
        sharedEnter.interpolator = interpolator
        val sharedReturn = MorphDialogToFab(color)
        sharedReturn.pathMotion = arcMotion
        sharedReturn.interpolator = interpolator
        // With no target added, the transitions apply to every shared element of the window.
        if (target != null) {
            sharedEnter.addTarget(target)
            sharedReturn.addTarget(target)
        }
        activity.window.sharedElementEnterTransition = sharedEnter
        activity.window.sharedElementReturnTransition = sharedReturn
    }

    override fun onBackPressed() {
        dismiss()
    }

    fun dismiss() {
        isDismissing = true
        setResult(Activity.RESULT_CANCELED)
        // On Lollipop and later this plays the return morph before finishing; earlier versions
        // finish at once.
        ActivityCompat.finishAfterTransition(this)
    }

    override fun onDestroy() {
        // The check avoids disposing the container a second time.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }
}
