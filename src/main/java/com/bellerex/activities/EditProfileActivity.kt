/*
 * Screen where the logged-in user edits four profile picture slots and four text fields, and sends
 * the changes through DataManager. Each picture view keeps its ProfilePicture in its tag, and
 * those tags are the working state that drag swaps, deletes and the pictures JSON all read. A new
 * picture goes from a gallery pick (request 1) into fileTemp, then to the crop activity (request
 * 2), then is compressed and uploaded into the slot saved in clickedIndex. Server replies that
 * return a user redraw the slots through setProfilePicturesToViews. All Rx subscriptions are
 * collected in compositeDisposable and disposed in onDestroy.
 */
package com.bellerex.activities

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.DisplayMetrics
import android.util.Log
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.bellerex.R
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.dialogs.PermissionDialogFragment
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.models.ProfilePicture
import com.bellerex.models.User
import com.bellerex.utilities.SubscriptionsUtils

import eu.janmuller.android.simplecropimage.CropImage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_edit_profile.*

/**
 * Allows user to edit profile information and photos.
 */
class EditProfileActivity : ToolbarActivityBase(),DialogInterface.OnClickListener,View.OnClickListener,
        View.OnDragListener,View.OnFocusChangeListener,View.OnLongClickListener,Callback,PermissionDialogFragment.RequestPermissionCallback {

    // Set by a successful drag swap in onDrag and cleared by fillWithImageData, so the pictures
    // array goes into a request only after a swap.
    private var imageSwapHappened: Boolean = false
    // Holds every Rx subscription made here so onDestroy can dispose them and no result callback
    // touches views after the activity is destroyed.
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    // One builder reused for each delete confirmation. It is created in onCreate, and the safe
    // calls in showDeleteConfirmDialog do nothing while it is null.
    private var dialogBuilder: AlertDialog.Builder? = null
    // Screen size in pixels from getScreenDimensions. Both values stay 0 until then, and
    // showUpdatingOverlay does nothing while windowWidth is 0.
    private var windowHeight: Int = 0
    private var windowWidth: Int = 0
    // Slot 0–3 of the picture view last clicked. It lasts through the gallery and crop activities
    // and chooses the upload slot when the crop result arrives.
    private var clickedIndex: Int = 0
    // Slot of the view dropped on the delete bucket, read when the user answers the confirm
    // dialog.
    private var deleteIndex: Int = 0
    // File shared by the gallery copy, the crop activity (through its path) and the upload.
    // getGalleryFilePath sets it lazily.
    private var fileTemp: File? = null
    // Kept so onPause can dismiss the rationale dialog if it is showing.
    private var storagePermDialogFrag: PermissionDialogFragment? = null
    val dataManager = DataManager()

    override fun getResourceLayout() = R.layout.activity_edit_profile

    // Order matters: getScreenDimensions has to run before setImagesSize, which reads windowWidth
    // and windowHeight, and listeners are attached before any user data arrives.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogBuilder = AlertDialog.Builder(this)
        customizeToolbar()
        initializeUI()
        getScreenDimensions()
        setImagesSize()

        // The user is loaded on the io scheduler and handled on the main thread because the
        // success block writes to views. Errors are only logged, so the fields keep their hints.
        val subscription = dataManager.getLoggedUser(true, false).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ loggedUser ->
            setProfilePicturesToViews(loggedUser.profilePictures)
            checkUserInformation(loggedUser)
        },{ error -> Log.e(Config.LOG_TAG,error.toString())})
        compositeDisposable.add(subscription)
    }

    /** Shows the pictures sorted by ordering and puts the add photo icon on the next free image view */
    fun setProfilePicturesToViews(profilePictures: List<ProfilePicture>) {
        // After the loop this holds the list size, which is the first slot past the pictures. It
        // stays -1 for an empty list, so no add icon is placed then.
        var lastRealIndex = -1
        // Slots past the list are emptied, so a deleted picture leaves neither its image nor its tag.
        (profilePictures.size..3).map { getImageViewFromIndex(it) }.forEach { it.tag = null; it.setImageDrawable(null) }

        // sorted() uses ProfilePicture's natural order. A picture is drawn into view i only when
        // its ordering equals its sorted position i. Example: orderings 0 and 1 fill slots 0 and
        // 1, but orderings 0 and 2 leave the second picture undrawn.
        profilePictures.sorted().forEachIndexed { i, it ->
            if(it.ordering == i) {
                val imageview = getImageViewFromIndex(i)
                imageview.tag = it
                loadImageFromUrl(it.imageUrl, imageview)
            }
            lastRealIndex = i + 1
        }

        // With 2 pictures lastRealIndex is 2 and the add icon goes on ivAccountPictureSecond. With
        // 4 it is 4 and no add icon is set, because there are only slots 0–3.
        if(lastRealIndex > -1 && lastRealIndex < 4) {
            setAddPhotoIconToImageView(getImageViewFromIndex(lastRealIndex))
        }
    }

    // The main picture is a square 66% of the screen width, and the small column is 22% wide and
    // as tall as the main picture. Integer division truncates: at 1080 px wide the main side is
    // 712 and the column is 237 wide.
    fun setImagesSize(){
        val mainWidth = windowWidth * 66 / 100
        val otherImagesWidth = windowWidth * 22 / 100

        val mainImageParams = RelativeLayout.LayoutParams(mainWidth,mainWidth)
        // The right margin is 2.5% of the screen height, for example 48 px at 1920 px tall.
        mainImageParams.setMargins(0, 0,windowHeight * 25/1000,0)
        ivAccountPictureChosen.layoutParams = mainImageParams

        val otherImagesParams = RelativeLayout.LayoutParams(otherImagesWidth,windowWidth * 66/100)
        // Places the column of small pictures to the right of the main one.
        otherImagesParams.addRule(RelativeLayout.RIGHT_OF, ivAccountPictureChosen.id)
        llSmallImagesContainer.layoutParams = otherImagesParams
    }

    fun initializeUI() {
        initializeUserImages()
        initializeEditFields()
    }

    fun initializeEditFields() {
        btEditProfileChooseSeries.setOnClickListener(this)
        btEditProfileChooseSeries.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tv_series,
                0, 0, 0)
        // compoundDrawablePadding is in pixels, so the gap is 24 px on every screen density.
        btEditProfileChooseSeries.compoundDrawablePadding = 24

        btEditProfileSynchronizeAge.setOnClickListener(this)
        btEditProfileSynchronizeAge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sync_age, 0, 0, 0)
        btEditProfileSynchronizeAge.compoundDrawablePadding = 24

        // Each field gets the activity as focus listener, so onFocusChange can toggle its counter
        // and place the cursor.
        setupEditText(editTextAboutYou)
        setupEditText(editTextWork)
        setupEditText(editTextEducation)
        setupEditText(editTextLocation)
    }

    fun checkUserInformation(loggedUser: User) {
        checkAboutMe(loggedUser)
        checkWork(loggedUser)
        checkLivesIn(loggedUser)
        checkEducation(loggedUser)
    }

    /** Method to check if edited text is present for about me.
     * If it has it we set it on the view, else we show the default hint.
     */
    fun checkAboutMe(loggedUser: User) {
        // A null aboutMe counts as length 0. Unlike the other checks, the text color is set only
        // when there is text.
        if(loggedUser.aboutMe?.length ?: 0 > 0) {
            editTextAboutYou.setText(loggedUser.aboutMe)
            editTextAboutYou.setTextColor(ContextCompat.getColor(this,R.color.edit_text_color))
            editTextAboutYou.hint = ""
        }
    }

    /** Method to check if edited text is present for lives in.
     * If it has it we set it on the view, else we show the default hint.
     */
    fun checkLivesIn(loggedUser: User) {
        // The edited location wins over locationFromFb. The color is set whichever branch runs,
        // and with no value the field keeps its hint.
        if (loggedUser.editedLocation?.length ?: 0 > 0) {
            editTextLocation.setText(loggedUser.editedLocation)
            editTextLocation.hint = ""
        } else if (loggedUser.locationFromFb?.isNotEmpty() ?: false) {
            editTextLocation.setText(loggedUser.locationFromFb)
            editTextLocation.hint = ""
        }

        editTextLocation.setTextColor(ContextCompat.getColor(this, R.color.edit_text_color))
    }

    /** Method to check if edited text is present for work.
     * If it has it we set it on the view, else we show the default hint.
     * We also check if we have fb information for this and put that as well.
     */
    fun checkWork(loggedUser: User) {
        // An edited value wins over the FB fields. When either FB field is non-null, the hint is
        // cleared, but text is set only if worksAtEmployer is non-empty. Example: "Designer" and
        // "Studio" give "Designer at Studio".
        if(loggedUser.editedWork?.length ?: 0 > 0) {
            editTextWork.setText(loggedUser.editedWork)
            editTextWork.hint = ""
        } else if(loggedUser.worksAtPosition != null || loggedUser.worksAtEmployer != null){
            editTextWork.hint = ""

            if(loggedUser.worksAtEmployer?.isNotEmpty() ?: false){
                if(loggedUser.worksAtPosition?.isNotEmpty() ?: false){
                    val text = loggedUser.worksAtPosition + " at " + loggedUser.worksAtEmployer
                    editTextWork.setText(text)
                } else { // User has only employer info from FB
                    editTextWork.setText(loggedUser.worksAtEmployer)
                }
            }
        }

        editTextWork.setTextColor(ContextCompat.getColor(this, R.color.edit_text_color))
    }

    /** Method to check if edited text is present for education.
     * If it has it we set it on the view, else we show the default hint.
     * We also check if we have fb information for this and put that as well.
     */
    fun checkEducation(loggedUser: User) {
        // The edited education wins over the education value. With neither, the field keeps its
        // hint.
        if (loggedUser.editedEducation?.length ?: 0 > 0) {
            editTextEducation.setText(loggedUser.editedEducation)
            editTextEducation.hint = ""
        } else if (loggedUser.education?.length ?: 0 > 0) {
            editTextEducation.setText(loggedUser.education)
            editTextEducation.hint = ""
        }

        editTextEducation.setTextColor(ContextCompat.getColor(this, R.color.edit_text_color))
    }

    /** Initializes all images */
    fun initializeUserImages() {
        setupImageListeners(ivAccountPictureChosen)
        setupImageListeners(ivAccountPictureFirst)
        setupImageListeners(ivAccountPictureSecond)
        setupImageListeners(ivAccountPictureThird)
        // The bucket gets the same listeners so it can act as a drop target. onClick has no branch
        // for its id, so a click on it does nothing.
        setupImageListeners(ivDeleteBucket)

        //disabling swipe refresh layout
        srlProfileContainer.setEnabled(false)
        // Pulling is disabled, but the colors still apply when showUpdatingOverlay sets
        // isRefreshing to show the spinner.
        srlProfileContainer.setColorSchemeResources(R.color.refresh_progress, R.color.colorAccent)
    }

    /** Initializes a listener group for a ImageView like:
     *  onClick , onLongClick and onDragDrop.
     */
    fun setupImageListeners(imageView: ImageView) {
        imageView.setOnClickListener(this)
        imageView.setOnLongClickListener(this)
        imageView.setOnDragListener(this)
    }

    /** Dismisses the storage permission dialog if it is shown */
    override fun onPause() {
        super.onPause()
        // dismissDialogFragment only dismisses a fragment that is added, so a null or never-shown
        // dialog is fine here.
        dismissDialogFragment(storagePermDialogFrag)
    }

    /** Cancels any pending image transformations and flushes mixpanel */
    override fun onStop() {
        // Cancels the Picasso loads tagged with this activity in loadImageFromUrl and
        // setAddPhotoIconToImageView, so no load finishes into views of a stopped screen.
        Picasso.with(this).cancelTag(this)
        MixPanelTrackingHelper.flushTracker(this)
        super.onStop()
    }

    /** Disposes any active subscriptions */
    override fun onDestroy() {
        SubscriptionsUtils.dispose(compositeDisposable)
        super.onDestroy()
    }

    /** Initiates toolbar, with back arrow and title */
    fun customizeToolbar() {
        val actionBar = supportActionBar

        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
            it.title = resources.getString(R.string.title_edit_profile)

            // The navigation listener is set only when an action bar exists.
            toolbar?.setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    /** Inflates toolbar menu */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_profile, menu)
        return true
    }

    /** If toolbar item is clicked we go to method onDoneClicked. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // Returning true marks the done item as handled, so the base class doesn't see it.
            R.id.action_account_update_done -> { onDoneClicked() ; true }
            else -> { super.onOptionsItemSelected(item) }
        }
    }

    fun openChooseSeriesActivity() {
        val intent = Intent(this, SeriesActivity::class.java)
        startActivity(intent)
    }

    /** On done clicked, we perform user update to server.
     *  If success, we show snackbar.
     */
    fun onDoneClicked() {
        sendUpdatedUserToServer()
    }

    // Builds a partial update: pictures only after a swap, and text fields only when non-empty. On
    // success it shows a snackbar and hides the keyboard but does not redraw the views.
    fun sendUpdatedUserToServer() {
        val userObject = JsonObject()
        fillWithImageData(userObject)
        fillWithAccountInformation(userObject)

        val subscription = dataManager.updateUser(userObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loggedUser ->
                    SnackbarHelper.showSuccessfulWinkSnackbar(rlContainer, getString(R.string.profile_updated)).show()
                    val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Uses the window token of rlContainer, which is in the same window as
                    // whichever field has focus.
                    inputManager.hideSoftInputFromWindow(rlContainer.windowToken, 0)
                }, {error -> Log.e(Config.LOG_TAG,error.toString())})

        compositeDisposable.add(subscription)
    }

    // Runs right after a swap. imageSwapHappened is true then, so fillWithImageData adds the
    // pictures array and clears the flag. The views are redrawn from the returned user, so they
    // show the order the server stored.
    fun sendUpdatedImageOrderingToServer() {
        val userObject = JsonObject()
        fillWithImageData(userObject)

        val subscription = dataManager.updateUser(userObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loggedUser ->
                    SnackbarHelper.showSuccessfulWinkSnackbar(rlContainer, getString(R.string.profile_updated)).show()
                    setProfilePicturesToViews(loggedUser.profilePictures)
                }, {error -> Log.e(Config.LOG_TAG,error.toString(), error)})

        compositeDisposable.add(subscription)
    }

    fun fillWithAccountInformation(userObject: JsonObject) {
        // An empty field adds no key, so the request carries no value for it. Keys used: aboutMe,
        // location, work, education.
        val aboutYouValue = editTextAboutYou.text
        if(aboutYouValue != null && aboutYouValue.length > 0) {
            userObject.addProperty("aboutMe",editTextAboutYou.text.toString())
        }

        val locationValue = editTextLocation.text
        if(locationValue != null && locationValue.length > 0) {
            userObject.addProperty("location",editTextLocation.text.toString())
        }

        val workValue = editTextWork.text
        if(workValue != null && workValue.length > 0) {
            userObject.addProperty("work",editTextWork.text.toString())
        }

        val educationValue = editTextEducation.text
        if(educationValue != null && educationValue.length > 0) {
            userObject.addProperty("education",editTextEducation.text.toString())
        }
    }

    fun fillWithImageData(userObject: JsonObject) {
        // The flag is cleared only when an array is actually sent. With no tagged pictures it
        // stays set for the next request.
        if(imageSwapHappened && getProfilePicturesFromTags().isNotEmpty()) {
            val pictures = getProfilePicturesFromTags()
            val jsonArray = JsonArray()
            pictures.forEach {
                val pictureObject = JsonObject()
                pictureObject.addProperty("imageUrl", it.imageUrl)
                pictureObject.addProperty("type", it.type)
                pictureObject.addProperty("ordering", it.ordering)
                // imageFileName is added only when the picture has a filename, so the key is
                // missing rather than null.
                if(it.filename != null) { pictureObject.addProperty("imageFileName", it.filename) }
                jsonArray.add(pictureObject)
            }

            userObject.add("pictures", jsonArray)
            imageSwapHappened = false
        }
    }

    // Each tag's ordering is overwritten with its slot index, so after a swap the sent order
    // matches what is on screen. Example: after swapping slots 1 and 2, the picture that had
    // ordering 2 now sits in ivAccountPictureFirst and gets ordering 1. Empty slots are skipped.
    fun getProfilePicturesFromTags(): List<ProfilePicture> {
        val list = ArrayList<ProfilePicture>()

        val accountImageTag = ivAccountPictureChosen.tag
        if(accountImageTag is ProfilePicture){
            accountImageTag.ordering = 0
            list.add(accountImageTag)
        }

        val firstImageTag = ivAccountPictureFirst.tag
        if(firstImageTag is ProfilePicture){
            firstImageTag.ordering = 1
            list.add(firstImageTag)
        }

        val secondImageTag = ivAccountPictureSecond.tag
        if(secondImageTag is ProfilePicture){
            secondImageTag.ordering = 2
            list.add(secondImageTag)
        }

        val thirdImageTag = ivAccountPictureThird.tag
        if(thirdImageTag is ProfilePicture){
            thirdImageTag.ordering = 3
            list.add(thirdImageTag)
        }

        return list
    }

    fun showDeleteConfirmDialog() {
        dialogBuilder?.setTitle(R.string.delete_photo_title)
        dialogBuilder?.setMessage(R.string.delete_photo_message)
        dialogBuilder?.setIcon(R.drawable.ic_warning_dialog)
        // The activity is the button listener, so the answer lands in onClick(DialogInterface,
        // Int), which reads deleteIndex.
        dialogBuilder?.setPositiveButton(R.string.action_yes,this)
        dialogBuilder?.setNegativeButton(R.string.action_no,this)
        val alertDialog = dialogBuilder?.create()
        alertDialog?.show()
    }

    fun deletePictureFromServer(profilePicture: ProfilePicture?){
        // A null picture, as from an empty slot, sends nothing. A missing or empty filename is
        // sent as an empty string.
        profilePicture?.let { picture ->
            var filename = ""
            picture.filename?.let {
                if(it.length > 0) { filename = it }
            }

            val subscription = dataManager.deletePictureFromServerRequest(picture, filename)
            compositeDisposable.add(subscription)
        }
    }

    // Extension on DataManager, so rlContainer, getString and setProfilePicturesToViews resolve to
    // this activity. The server is told the picture's current ordering, and the returned user
    // redraws the slots.
    private fun DataManager.deletePictureFromServerRequest(picture: ProfilePicture, filename: String) =
            deleteProfilePicture(picture.ordering, filename).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ loggedUser ->
                        Snackbar.make(rlContainer, getString(R.string.profile_updated), Snackbar.LENGTH_LONG).show()
                        setProfilePicturesToViews(loggedUser.profilePictures)
                    }, {error -> Log.e(Config.LOG_TAG,error.toString())})

    fun dismissDialogFragment(dialogFrag: DialogFragment?) {
        if(dialogFrag != null && dialogFrag.isAdded) { dialogFrag.dismiss() }
    }
    /**
     * Save the height and the width of the screen in pixels
     */
    fun getScreenDimensions() {
        // Pixel size of the default display, saved for layout and overlay math.
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        windowHeight = displaymetrics.heightPixels
        windowWidth = displaymetrics.widthPixels
    }

    /** Reveals the delete bucket */
    fun showBucket() : AnimatorSet {
        // The bucket is made visible before it animates, and this visibility is the check
        // onSuccess uses to avoid replaying the animation.
        ivDeleteBucket.visibility = View.VISIBLE

        val fabAnimationX = ObjectAnimator.ofFloat(ivDeleteBucket, "scaleX", 0f, 1f).setDuration(350)
        fabAnimationX.interpolator = AccelerateDecelerateInterpolator()

        val fabAnimationY = ObjectAnimator.ofFloat(ivDeleteBucket, "scaleY", 0f, 1f).setDuration(350)
        fabAnimationY.interpolator = AccelerateDecelerateInterpolator()

        val fabAnimationAlpha = ObjectAnimator.ofFloat(ivDeleteBucket, "alpha", 0f, 1f).setDuration(50)
        fabAnimationY.interpolator = AccelerateDecelerateInterpolator()

        val fabSet = AnimatorSet()
        fabSet.playTogether(fabAnimationAlpha,fabAnimationX,fabAnimationY)

        return fabSet
    }

    /** loads an imageview with picasso */
    fun loadImageFromUrl(imageUrl: String, imageview: ImageView) {
        // The memory policies neither read from nor write to Picasso's memory cache, so each call
        // loads the URL again. fit() waits for the view's size. The activity is the callback, so a
        // successful load reaches onSuccess.
        Picasso.with(this).load(imageUrl).placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).fit().tag(this)
                .centerCrop().into(imageview, this)
    }

    /** Loads an imageview with the add photo drawable */
    fun setAddPhotoIconToImageView(imageview: ImageView) {
        // No callback is passed, so loading the add icon does not reveal the bucket or the drag
        // hint.
        Picasso.with(this).load(R.drawable.ic_add_photo).placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder).memoryPolicy(MemoryPolicy.NO_STORE,
                        MemoryPolicy.NO_CACHE).fit().tag(this).centerCrop().into(imageview)
    }

    /** Picasso callback, if success shows the delete bucket */
    override fun onSuccess() {
        // The first successful picture load shows the drag hint and the bucket. Later loads find
        // the bucket visible and skip the animation.
        tvDragDropHint.visibility = View.VISIBLE

        if(ivDeleteBucket.visibility != View.VISIBLE) {
            showBucket().start()
        }
    }

    /** Picasso callback, if error just returns */
    override fun onError() { }

    // Only ACTION_DROP does anything. Every other action returns true, which keeps the view
    // receiving the rest of the drag's events. localState is the view that onLongClick passed to
    // startDrag.
    override fun onDrag(v: View, event: DragEvent) : Boolean {
        when(event.action){
            DragEvent.ACTION_DROP -> {
                val drop = (v as ImageView)
                val dragged = event.localState as ImageView;
                var dropDrawable: Drawable? = null
                var draggedDrawable: Drawable? = null

                // A drop on the bucket only records the slot and asks for confirmation. The delete
                // happens in the dialog's onClick.
                if(drop.id == ivDeleteBucket.id && dragged.id != ivAccountPictureChosen.id) {
                    deleteIndex = getImageViewIndex(dragged)
                    showDeleteConfirmDialog()
                    return true
                } else if (drop.id == dragged.id || drop.tag !is ProfilePicture) {
                    return false
                } else {
                    // The drawables and the tags are swapped together, so each view's image stays
                    // paired with the tag that getProfilePicturesFromTags reads.
                    dropDrawable = (drop).drawable
                    draggedDrawable = (dragged).drawable
                    (dragged).setImageDrawable(dropDrawable)

                    (drop).setImageDrawable(draggedDrawable)
                    val draggedTag = dragged.tag
                    val dropTag = drop.tag
                    dragged.tag = dropTag
                    drop.tag = draggedTag

                    imageSwapHappened = true
                    // The new order is sent at once. The views are then redrawn from the server's
                    // reply.
                    sendUpdatedImageOrderingToServer()
                    return true
                }
            }
        }
        return true
    }

    override fun onClick(v: View) {
        when(v.id){
            // clickedIndex is set before the permission check, so it is in place when the crop
            // result comes back, even after a permission prompt.
            R.id.ivAccountPictureChosen -> { clickedIndex = 0;checkPermissionsForStorageToOpenGallery() }
            R.id.ivAccountPictureFirst -> { clickedIndex = 1;checkPermissionsForStorageToOpenGallery() }
            R.id.ivAccountPictureSecond -> { clickedIndex = 2;checkPermissionsForStorageToOpenGallery() }
            R.id.ivAccountPictureThird -> { clickedIndex = 3;checkPermissionsForStorageToOpenGallery() }
            R.id.btEditProfileChooseSeries -> {
                openChooseSeriesActivity()
                MixPanelTrackingHelper.track(this, "Visited TV series from edit account")
                GATrackingHelper.sendEvent(this, "Edit profile actions", "Visited TV series from edit account", "")
            }
            R.id.btEditProfileSynchronizeAge -> synchronizeAge()
        }
    }

    // A view other than the four picture views maps to 0.
    fun getImageViewIndex(imageView: ImageView): Int {
        when (imageView.id) {
            ivAccountPictureChosen.id -> return 0
            ivAccountPictureFirst.id -> return 1
            ivAccountPictureSecond.id -> return 2
            ivAccountPictureThird.id -> return 3
        }

        return 0
    }

    // An index outside 0–3 falls back to the main picture view.
    fun getImageViewFromIndex(index: Int): ImageView {
        return when (index) {
            0 -> ivAccountPictureChosen
            1 -> ivAccountPictureFirst
            2 -> ivAccountPictureSecond
            3 -> ivAccountPictureThird
            else -> ivAccountPictureChosen
        }
    }

    fun getProfilePictureFromImageView(imageView: ImageView): ProfilePicture?{
        val tag = imageView.tag
        if(tag is ProfilePicture) {
            return tag
        } else { return null }
    }

    fun synchronizeAge() {
        // The success snackbar shows on rlParentContainer. Errors are only logged.
        val subscription = dataManager.synchronizeAge().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        { SnackbarHelper.showSuccessfulWinkSnackbar(rlParentContainer,
                                resources.getString(R.string.age_synchronized)).show() },
                        { error -> Log.e(Config.LOG_TAG, error.toString()) })

        compositeDisposable.add(subscription)
    }

    override fun onLongClick(view: View): Boolean {
        // Long clicks on the main picture return false and start no drag, so it can't be dragged
        // to the bucket or swapped by a drag that starts on it. Other pictures can still be
        // dropped on it.
        if(view.id != ivAccountPictureChosen.id) {
            val data = ClipData.newPlainText("", "")
            val shadowBuilder = View.DragShadowBuilder(view)
            // The dragged view itself is the local state that onDrag reads. The ClipData is empty.
            view.startDrag(data, shadowBuilder, view, 0)
            return true
        } else {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs before the result check so fileTemp is set for both branches. Request 1 (gallery)
        // leads to the crop, and request 2 (crop) leads to the upload.
        getGalleryFilePath()
        // A cancelled pick or crop leaves nothing to crop or upload.
        if (resultCode != RESULT_OK) return

        when(requestCode) {
            //CROP_IMAGE
            2 -> { uploadNewProfilePicture(clickedIndex) }
            //GALLERY
            1 -> { startCropImageFromIntent(data) }
        }
    }

    // Does nothing when fileTemp is null. The overlay shows when the chain is subscribed and hides
    // when it ends in success or error, and dispatchTouchEvent blocks taps in between.
    fun uploadNewProfilePicture(slotIndex: Int) {
        fileTemp?.let {
            // The picture is compressed first and then uploaded into slotIndex. It is taken from
            // clickedIndex, which onClick set before the gallery opened.
            val subscription = dataManager.compressBitmap(this, Uri.fromFile(File(it.path))).flatMap { file ->
                dataManager.addProfilePicture(file, slotIndex, "new-picture-from-gallery")
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showUpdatingOverlay() }
                    .doOnTerminate { hideUpdatingOverlay() }
                    .subscribe({ loggedUser ->
                Snackbar.make(rlContainer, getString(R.string.profile_updated), Snackbar.LENGTH_LONG).show()
                // The slots are redrawn from the returned user, which also moves the add icon to
                // the next free slot.
                setProfilePicturesToViews(loggedUser.profilePictures)
            }, { error -> Log.e(Config.LOG_TAG,error.toString()) })

            compositeDisposable.add(subscription)
        }
    }

    /** Sets the temporary file where we save the image */
    fun getGalleryFilePath() {
        // The file is chosen once and then reused. External storage is used when it is mounted,
        // and the app's files directory otherwise. Each pick overwrites the same file name.
        if(fileTemp == null) {
            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED == state) {
                fileTemp = File(Environment.getExternalStorageDirectory(), "temp_photo_1988.jpg")
            } else {
                fileTemp = File(applicationContext.filesDir, "temp_photo_1988.jpg")
            }
        }
    }

    /** When we pick picture from gallery we send it to crop image activity */
    fun startCropImageFromIntent(data: Intent?) {
        // A missing fileTemp, intent or content Uri skips the crop without any message.
        fileTemp?.let{ tempFile ->
            if(data != null && contentResolver != null && data.data != null) {
                try {
                    // The picked content is copied into fileTemp so the crop activity can work
                    // from a plain file path. If the copy throws, no crop is opened.
                    FileOutputStream(tempFile).use { out ->
                        contentResolver.openInputStream(data.data)!!.use { imageToCrop -> copyStream(imageToCrop, out) }
                    }

                } catch (e: IOException) {
                    // On a failed copy the stack trace is printed and the method returns before
                    // the crop activity starts.
                    e.printStackTrace()
                    return
                }

                // The crop activity reads the file at image-path. Equal aspectX and aspectY values
                // ask for a square crop, and request code 2 sends the result to the upload branch.
                val intent = Intent(this, CropImage::class.java)
                intent.putExtra("image-path", tempFile.path)
                intent.putExtra("aspectX", 2)
                intent.putExtra("aspectY", 2)
                startActivityForResult(intent, 2)
            }
        }
    }

    /** Checks if we have permissions to open gallery and read and write on the file system */
    fun checkPermissionsForStorageToOpenGallery() {
        // Without the permission, the rationale dialog shows when the system says one should be
        // shown. Otherwise the permission is requested directly. When it is already granted the
        // gallery opens at once.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) { showStoragePermissionDialog() }
            else { requestRuntimePermission(2) }
        } else { openGallery() }
    }

    /** Opens gallery activity with intent */
    fun openGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        // Request code 1 routes the picked image to startCropImageFromIntent.
        startActivityForResult(photoPickerIntent, 1)
    }

    /** Gets the results for a requested permission */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 112 is the code used in requestRuntimePermission. A grant opens the gallery, and
        // anything else, including an empty result, shows the denied snackbar.
        if(requestCode == 112) {
            if(grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { openGallery() }
            else { Snackbar.make(rlParentContainer,R.string.storage_permission_denied,Snackbar.LENGTH_SHORT).show() }
        }
    }

    /** Shows a dialog explaining to the user why we need storage permissions */
    fun showStoragePermissionDialog() {
        // The fragment is kept in storagePermDialogFrag so onPause can dismiss it.
        storagePermDialogFrag = PermissionDialogFragment.newInstance(2)
        storagePermDialogFrag?.show(supportFragmentManager, "dialog")
    }

    /** Requests the storage runtime permission */
    override fun requestRuntimePermission(type: Int) {
        // Asks for WRITE_EXTERNAL_STORAGE with code 112. The answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 112)
    }

    /** Listens for all the focus changes of the EditTexts. If it found it, it sets the cursor visible */
    override fun onFocusChange(editText: View, hasFocus: Boolean) {
        // Runs both when a field gains focus and when it loses it. Clearing the text and appending
        // it again leaves the cursor after the last character.
        when(editText.id) {
            R.id.editTextAboutYou -> {
                checkTextInputLayoutCounter(tilAboutYou, hasFocus)
                val text = editTextAboutYou.text.toString()
                editTextAboutYou.setText("")
                editTextAboutYou.append(text)
                editTextAboutYou.isCursorVisible = true
            }
            R.id.editTextWork -> {
                checkTextInputLayoutCounter(tilWork, hasFocus)
                val text = editTextWork.text.toString()
                editTextWork.setText("")
                editTextWork.append(text)
                editTextWork.isCursorVisible = true
            }
            R.id.editTextLocation -> {
                checkTextInputLayoutCounter(tilLocation, hasFocus)
                val text = editTextLocation.text.toString()
                editTextLocation.setText("")
                editTextLocation.append(text)
                editTextLocation.isCursorVisible = true
            }
            R.id.editTextEducation-> {
                checkTextInputLayoutCounter(tilEducation, hasFocus)
                val text = editTextEducation.text.toString()
                editTextEducation.setText("")
                editTextEducation.append(text)
                editTextEducation.isCursorVisible = true
            }
        }
    }

    fun setupEditText(editText: EditText){
        editText.onFocusChangeListener = this
    }

    fun checkTextInputLayoutCounter(textInputLayout: TextInputLayout, hasFocus: Boolean){
        // The character counter shows only while the field has focus.
        textInputLayout.isCounterEnabled = hasFocus
    }

    /** If the delete dialog is shown and the user click YES then we initiate deletion of the selected image.
        If the user clicks NO then we dismiss the dialog */
    override fun onClick(alert: DialogInterface, option: Int) {
        when(option){
            // The picture is taken from the view at deleteIndex. An empty slot gives null, and
            // deletePictureFromServer then does nothing.
            DialogInterface.BUTTON_POSITIVE -> { deletePictureFromServer(getProfilePictureFromImageView(getImageViewFromIndex(deleteIndex))) }
            DialogInterface.BUTTON_NEGATIVE -> alert.dismiss()
        }
    }

    /** initiate the updating account overlay */
    fun showUpdatingOverlay() {
        // Does nothing until the screen width is known. The spinner's end offset is 40% of the
        // width and the text's top margin 55%, for example 432 and 594 px at 1080 px wide.
        if(windowWidth != 0) {
            flOverlay.visibility = View.VISIBLE
            srlProfileContainer.setProgressViewOffset(false, 0, windowWidth * 4 / 10)

            val params = tvUpdatingAccount.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = windowWidth * 55 / 100
            tvUpdatingAccount.layoutParams = params
            srlProfileContainer.isRefreshing = true
        }
    }

    /** hide the updating account overlay */
    fun hideUpdatingOverlay() {
        // Clearing isRefreshing also ends the touch blocking in dispatchTouchEvent.
        srlProfileContainer.isRefreshing = false
        flOverlay.visibility = View.GONE
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While the overlay spinner runs, each new touch's ACTION_DOWN is consumed, so no view
        // gets taps or long clicks until hideUpdatingOverlay. A gesture started before the overlay
        // still reaches the views.
        if (ev.action == MotionEvent.ACTION_DOWN && srlProfileContainer.isRefreshing) {
            return true
        } else {
            return super.dispatchTouchEvent(ev)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(1024)

            var count = 0
            while (true) {
                count = input.read(buffer)
                if (count == -1) break
                output.write(buffer, 0, count)
            }
        }
    }
}
