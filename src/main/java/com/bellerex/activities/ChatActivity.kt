/*
 * Runs the chat screen for one game: a socket chat with the partner, a horizontal pager of game
 * resources (GIFs) rated with emoticon votes, a countdown clock and a bottom sheet for sending the
 * game's result. onCreate takes the Game from the intent, or loads it by id, and setupUI wires the
 * views, adapters and Rx subscriptions. A socket connection (from onStart, or after the game
 * loads) triggers connectSuccess, which runs initSocket to fill dataObject, start the clock and
 * fetch history, then joins the room and resends queued messages. dataObject is the one JSON
 * payload for every emit, and previousMessageType decides each new bubble's margin and shape. All
 * subscriptions go into compositeDisposable, which onDestroy disposes, and socket callbacks move
 * their work to the UI thread with runOnUiThread.
 */
package com.bellerex.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.design.widget.BottomSheetBehavior
import android.support.transition.TransitionManager
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.bellerex.R
import com.bellerex.adapters.GifsAdapter
import com.bellerex.adapters.MessageAdapter
import com.bellerex.config.Config
import com.bellerex.custom.AcceptBottomSheet
import com.bellerex.custom.CountDownTextView
import com.bellerex.custom.ScrollControlLinearLayoutManager
import com.bellerex.data.DataManager
import com.bellerex.dialogs.RequestPhoneDialogFragment
import com.bellerex.events.Event
import com.bellerex.helpers.BitmapHelper
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.DateHelper
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.managers.SocketManager
import com.bellerex.models.ChatMessage
import com.bellerex.models.Game
import com.bellerex.models.GameResource
import com.bellerex.models.GameState
import com.bellerex.models.Vote
import com.bellerex.push.GameUpdatePush
import com.bellerex.utilities.circularHide
import com.bellerex.utilities.circularReveal
import com.bellerex.utilities.getImageUrl
import com.bellerex.utilities.getPartnerId
import com.bellerex.utilities.getPartnerName
import com.bellerex.utilities.isNetwork2G

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import kotlinx.android.synthetic.main.activity_chat.*

import org.json.JSONException
import org.json.JSONObject

/**
 * One activity is the callback target for text input, clicks, editor actions, socket events, clock
 * ticks and phone-number entry, so every listener registered in setupUI and startTimer points back
 * here.
 */
class ChatActivity : ToolbarActivityBase(), TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, SocketDelegate, CountDownTextView.TimerListener,
        RequestPhoneDialogFragment.OnPhoneNumberEnteredListener {
    private val resourceLayout = R.layout.activity_chat

    /**
     * Milliseconds without a keystroke before "stop typing" is sent; onTextChanged restarts this
     * 15000 ms delay on every change.
     */
    private val TYPING_TIMER_LENGTH = 15000
    /**
     * Top margin for a bubble that follows one from the same sender; DIFFERENT_USER_MARGIN is used
     * when the sender changes.
     */
    private val SAME_USER_MARGIN = 1
    private val DIFFERENT_USER_MARGIN = 8

    /**
     * True after "typing" was emitted and before the matching "stop typing", so onTextChanged
     * sends "typing" once per burst rather than on every key.
     */
    var isTyping = false
    lateinit var messageAdapter: MessageAdapter

    val dataManager = DataManager()
    /**
     * Reused only by updateMessageStatus to hold the message it looks up.
     */
    private var chatMessage = ChatMessage()
    private var typingHandler = Handler()
    val compositeDisposable = CompositeDisposable()
    /**
     * setupDataObject puts roomName and partnerId once; sendMessage and
     * checkForUndeliveredMessages overwrite the message and messageID keys, so every later emit,
     * "typing" included, carries the last values written.
     */
    val dataObject = JSONObject()
    /**
     * Messages typed while the socket was down; checkForUndeliveredMessages resends them from
     * connectSuccess and empties the list.
     */
    val undeliveredMessages: ArrayList<ChatMessage> = ArrayList()
    private var bottomSheetBehavior: BottomSheetBehavior<AcceptBottomSheet>? = null
    val socketManager = SocketManager()
    /**
     * Layout manager of rvHorizontal, also used to find the fully visible resource and to block
     * scrolling while a vote request runs.
     */
    val horizontalLayoutManager = ScrollControlLinearLayoutManager(this)
    /**
     * Remaining milliseconds below which onTick vibrates; startTimer lowers it to 10000 when the
     * game starts with between 10 s and 60 s left.
     */
    private var vibrateThresholdMs = 60000
    /**
     * Makes the vibration happen at most once per activity instance.
     */
    private var hasVibrated = false
    var game: Game? = null
    /**
     * Set once an end-of-game overlay is shown; onStop then finishes the activity when it leaves
     * the foreground.
     */
    private var finishActivity = false
    /**
     * 0 means no message yet, 1 the last one came from the partner, 2 it was sent by this user;
     * the next bubble's margin and shape depend on it.
     */
    var previousMessageType = 0
    /**
     * Whether the resource pager and the contribution label are visible;
     * toggleGameResourceViewState flips it.
     */
    private var isExpanded = true
    var gameResourceAdapter: GifsAdapter? = null
        private set

    init {
        // The field initializer ran first, so the manager exists here; setupGameResources sets the
        // same orientation again.
        horizontalLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun getResourceLayout(): Int {
        return resourceLayout
    }

    /**
     * A new vote reaches showNewVote; a game update shows the result overlay and shuts the game
     * down locally.
     */
    override fun registerEvents(): MutableList<Event> {
        return arrayListOf(
                Event.NewVote { vote: Vote, resourceId: String ->
                    showNewVote(vote, resourceId)
                },
                Event.GameUpdate {
                    showGameUpdateOverlay(it)
                    // Detaching the clock listener keeps onFinish from calling finishGame after
                    // the result overlay is already up.
                    tvGameClock.setTimerListener(null)
                    clearSocket()
                    fabAccept.visibility = View.GONE
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two entry routes: a full Game parcel (as built by getIntent) is set up at once, while an
        // id alone is fetched from the network before setupUI runs.
        if (intent != null && intent.hasExtra("game_extra")) {
            game = intent.extras.getParcelable("game_extra")
            setupUI(game!!)
        } else if (intent.hasExtra("game_id_extra")) {
            val id = intent.getStringExtra("game_id_extra")
            val disposable = dataManager.getGame(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { game, throwable ->
                        if (throwable != null) {
                            Log.e(Config.LOG_TAG, throwable.toString())
                        } else {
                            this.game = game
                            setupUI(this.game!!)
                            // onStart ran while game was still null and skipped connecting, so the
                            // connection is opened here once the game is known.
                            if (!socketManager.isConnected()) {
                                socketManager.connect(this)
                            }
                        }
                    }
            compositeDisposable.add(disposable)
        }
    }

    fun setupUI(game: Game) {
        customizeToolbar(game)
        // messageAdapter is lateinit and assigned only here, so addMessage, scrollToBottom and the
        // socket callbacks that touch it need setupUI to have run.
        messageAdapter = MessageAdapter(this, ArrayList())

        ivUserImage.setOnClickListener(this)
        rvMessages.layoutManager = LinearLayoutManager(this)
        rvMessages.adapter = messageAdapter
        etChatInput.setOnEditorActionListener(this)
        etChatInput.addTextChangedListener(this)
        ivSendMessage.setOnClickListener(this)
        // The send icon starts invisible; onTextChanged fades it between 0 and 0.54 as text
        // appears or is cleared.
        ivSendMessage.alpha = 0f
        ivExpandLess.setOnClickListener(this)
        giphyContribution.setOnClickListener(this)
        fabAccept.setOnClickListener(this)
        bsAccept.supportFragmentManager = supportFragmentManager
        bottomSheetBehavior = BottomSheetBehavior.from(bsAccept)
        // Any upward drag of the sheet (positive slideOffset) fades the accept button out, and it
        // fades back in once the sheet is collapsed or lower.
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (slideOffset > 0) {
                    fabAccept.animate().alpha(0f).start()
                } else {
                    fabAccept.animate().alpha(1f).start()
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        })

        val loggedUserDisposable = dataManager.getLoggedUser(fromNetwork = true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only a user who is not the game's initiator gets the accept button, revealed
                    // after 200 ms and only if the button is still attached to a window.
                    if (it.webId != game.initiatorId) {
                        fabAccept.postDelayed({ if (fabAccept.isAttachedToWindow) circularRevealHide(fabAccept, true) }, 200)
                    }
                    // Pre-fills the sheet with the number on file so the user is not asked for it
                    // again.
                    if (it.phoneNumber != null && it.phoneNumber.isNotEmpty()) {
                        bsAccept.setPhoneNumber(it.phoneNumber)
                    }
                }, {
                    Log.e(Config.LOG_TAG, "$it")
                })

        compositeDisposable.add(loggedUserDisposable)

        bsAccept.setPartnerGamerName(game.getPartnerName() ?: "")

        // Each press of the sheet's send button submits a result. On success the user goes back to
        // the games list through finishGame(false); a failed press leaves the next one working.
        val sendDisposable = bsAccept.sendButton()
                .flatMap { dataManager.updateGameWithResult(game.webId, it).subscribeOn(Schedulers.io())
                        .doOnError { Log.d(Config.LOG_TAG, "$it") }.onErrorResumeNext(Observable.empty()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ finishGame(false) }, { Log.d(Config.LOG_TAG, "$it") })

        compositeDisposable.add(sendDisposable)

        // The resource pager must exist before setupVotingView, whose listener reads the currently
        // shown resource from it.
        setupGameResources(game.gameResources)
        setupVotingView()
    }

    private fun initSocket(game: Game) {
        val roomName = game.roomName
        val partnerId = game.getPartnerId()
        // With a zero duration, or no room name or partner id, no payload, clock or history is set
        // up, so later emits carry only message fields.
        if (game.duration != 0L && roomName != null && partnerId != null) {
            // Remaining time comes from the game's start time plus its duration, as computed by
            // DateHelper.
            val timeRemaining = DateHelper.calculateRemainingTimeFromDateTimeAndDuration(
                    game.started, game.duration)
            setupSocket(roomName, partnerId, game.webId, timeRemaining)
        }
    }

    /**
     * Adds the vote to the adapter, then checks game.gameResources for a resource that has just
     * been unlocked and appends it to the pager if it is not shown yet.
     */
    fun showNewVote(vote: Vote, resourceId: String) {
        gameResourceAdapter?.let { adapter ->
            game?.let { game ->
                adapter.addNewVote(vote, resourceId)
                findNewActiveGameResource(game.gameResources)?.let {
                    if (!adapter.contains(it)) {
                        adapter.addGameResource(it)
                    }
                }
            }
        }
    }

    override fun onStart() {
        // On the id route game is still null here, and onCreate connects after the fetch instead.
        if (!socketManager.isConnected() && game != null) {
            socketManager.connect(this)
        }
        // Runs before super.onStart so the colour is set as the screen becomes visible.
        changeStatusBarColor()
        super.onStart()
    }

    /**
     * Leaving the foreground always leaves the room and disconnects; onStart reconnects, and
     * connectSuccess joins the room again.
     */
    override fun onStop() {
        if (socketManager.isConnected()) {
            clearSocket()
        }
        if (finishActivity) {
            finish()
        }
        super.onStop()
    }

    /**
     * Disposes every Rx subscription, drops a pending typing timeout, and detaches the emoticon
     * listener, which captures this activity.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        clearTypingHandler(typingHandler)
        emoticonsView.setEmoticonClickListener(null)
        super.onDestroy()
    }

    fun changeStatusBarColor() {
        // window.statusBarColor exists only from API 21, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }
    }

    /**
     * Votes are applied locally first (the extra true argument), then posted; the pager cannot
     * scroll while the request runs, and on failure the local vote is removed and a snackbar
     * explains it.
     */
    fun setupVotingView() {
        emoticonsView.setEmoticonClickListener({ voteType ->
            getCurrentlyShownGameResource()?.let { gameResource ->
                game?.let { game ->
                    gameResourceAdapter?.addNewVote(Vote(SharedPrefManager.getLoggedUserId(), voteType),
                            gameResource.id, true)
                    updateUI()

                    val disposable = dataManager
                            .postGameVote(game.webId, gameResource.id, voteType)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                horizontalLayoutManager.isScrollEnabled = false
                            }
                            .doOnTerminate {
                                horizontalLayoutManager.isScrollEnabled = true
                            }
                            .subscribe({
                                // On success the vote goes through showNewVote as well, which may
                                // unlock and append the next resource.
                                showNewVote(Vote(SharedPrefManager.getLoggedUserId(), voteType), gameResource.id)
                                updateUI()
                            }, {
                                gameResourceAdapter?.removeVote(Vote(SharedPrefManager.getLoggedUserId(), voteType),
                                        gameResource.id)
                                SnackbarHelper.showFailedSnackbar(clContainer, getString(R.string.vote_failed)).show()
                                Log.e(Config.LOG_TAG, "$it")
                                updateUI()
                            })

                    compositeDisposable.add(disposable)
                }
            }
        })
    }

    /**
     * Does nothing while no resource is fully visible, as during a scroll.
     */
    fun updateUI() {
        getCurrentlyShownGameResource()?.let { checkEmoticonsViewState(it) }
    }

    fun getCurrentlyShownGameResource(): GameResource? {
        // Returns RecyclerView.NO_POSITION (-1) when no item is fully on screen, for example
        // before layout or mid-swipe.
        val position: Int = horizontalLayoutManager.findFirstCompletelyVisibleItemPosition()
        game?.let { game ->
            if (position != RecyclerView.NO_POSITION) {
                // The adapter holds a prefix of game.gameResources (see activeGameResources) with
                // later items appended in order, so a pager position is also an index into the
                // game's list.
                return game.gameResources?.get(position)
            }
        }
        return null
    }

    fun showGameUpdateOverlay(push: GameUpdatePush) {
        // The overlay shows different content depending on whether the logged user started the
        // game.
        val isInitiator = push.gameInitiatorId == SharedPrefManager.getLoggedUserId()
        gameUpdateOverlay.showResult(push.userName, push.result,
                push.imageUrl, push.userPhoneNumber, push.userFacebookProfileLink, isInitiator)
        gameUpdateOverlay.setCancelable(false)
        finishActivity = true
    }

    /**
     * Hides the partner's typing indicator, then emits "leave room" with the room payload before
     * disconnecting.
     */
    fun clearSocket() {
        showTyping(false)
        socketManager.emit("leave room", dataObject)
        socketManager.disconnect()
    }

    /**
     * Cancels the pending "stop typing" timeout so it cannot fire after the activity is gone.
     */
    fun clearTypingHandler(typingHandler: Handler?) {
        typingHandler?.let {
            typingHandler.removeCallbacks(onTypingTimeout)
        }
    }

    /**
     * Returns the resources up to and including the first one after the last resource with at
     * least two votes; counts [2,2,1,0] give index 1 and take(3), the first three. With no
     * resource at two votes, index -1 gives take(1), only the first; if the last has two votes,
     * take returns the whole list.
     */
    fun activeGameResources(gameResources: List<GameResource>): List<GameResource> {
        val nextIndex = gameResources.indexOfLast { it.votes.count() >= 2 }
        return gameResources.take(nextIndex + 2)
    }

    //the next gif which hasn't had enough votes yet
    fun findNewActiveGameResource(gameResources: List<GameResource>): GameResource? {
        // Counts [2,2,1] give index 1, which is not the last, so element 2 is returned; when no
        // resource has two votes (-1) or the last one does, nothing new is unlocked and null comes
        // back.
        val indexOfLastActive = gameResources.indexOfLast { it.votes.count() >= 2 }
        return if (indexOfLastActive >= 0 && indexOfLastActive != gameResources.lastIndex)
            gameResources[indexOfLastActive + 1] else null
    }

    /**
     * PagerSnapHelper makes each swipe settle on exactly one resource, and the adapter shares
     * compositeDisposable so its subscriptions end with the activity.
     */
    fun setupGameResources(gameResources: List<GameResource>) {
        val snaphelper = PagerSnapHelper()
        snaphelper.attachToRecyclerView(rvHorizontal)
        val activeGameResources = activeGameResources(gameResources).toMutableList()
        gameResourceAdapter = GifsAdapter(compositeDisposable, activeGameResources)
        rvHorizontal.adapter = gameResourceAdapter
        val linearLayoutManager = horizontalLayoutManager
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvHorizontal.layoutManager = linearLayoutManager
        // Opens on the last active resource, the one still waiting for votes.
        rvHorizontal.scrollToPosition(activeGameResources.lastIndex)
        // Emoticon state is refreshed only once a swipe settles, since mid-scroll there is no
        // fully visible item.
        rvHorizontal.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateUI()
                }
            }
        })
        // Posting defers the first refresh until after layout, when a fully visible position
        // exists.
        rvHorizontal.post {
            updateUI()
        }
    }

    /**
     * Buttons are enabled first and then disabled if any vote on this resource belongs to the
     * logged user, which limits each user to one vote per resource.
     */
    fun checkEmoticonsViewState(currentGameResource: GameResource) {
        emoticonsView.setEmoticonEnabledState(true)
        currentGameResource.votes
                .filter { it.userId == SharedPrefManager.getLoggedUserId() }
                .forEach { emoticonsView.setEmoticonEnabledState(false) }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Handles both the custom send action and IME_NULL (Enter from a hardware keyboard);
        // returning true consumes the event.
        return if (actionId == R.id.send || actionId == EditorInfo.IME_NULL) {
            sendMessage()
            true
        } else false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Comparing against the exact resting alpha keeps a fade from being restarted on every
        // keystroke.
        if (s.isNotEmpty() && ivSendMessage.alpha == 0f) {
            ivSendMessage.animate().alpha(0.54f).start()
        } else if (s.isEmpty() && ivSendMessage.alpha == 0.54f) {
            ivSendMessage.animate().alpha(0f).start()
        }
        // Typing events are sent only while connected; each change pushes the 15 s timeout further
        // out.
        if (socketManager.isConnected()) {
            if (!isTyping) {
                isTyping = true
                socketManager.emit("typing", dataObject)
            }
            typingHandler.removeCallbacks(onTypingTimeout)
            typingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH.toLong())
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

    /**
     * Declared as a property so the same Runnable instance can be removed from typingHandler; it
     * returns early if sendMessage already reset isTyping.
     */
    private val onTypingTimeout = Runnable {
        if (!isTyping) return@Runnable

        isTyping = false
        socketManager.emit("stop typing", dataObject)
    }

    /**
     * Picks the reveal or hide animation; onAnimationEnd is passed only to the hide.
     */
    fun circularRevealHide(view: View, reveal: Boolean, onAnimationEnd: (() -> Unit)? = null) {
        if (reveal) {
            circularReveal(view)
        } else {
            circularHide(view, onAnimationEnd)
        }
    }

    fun acceptClicked() {
        // Expanding the sheet drives onSlide, which fades the accept button out.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun addMessage(chatMessage: ChatMessage) {
        messageAdapter.addMessage(chatMessage)
    }

    fun sendMessage() {
        // Trims every character up to ' ', which covers spaces and control characters; an empty
        // result keeps focus in the field and sends nothing.
        val message = etChatInput.text.toString().trim { it <= ' ' }
        if (message.isEmpty()) {
            etChatInput.requestFocus()
            return
        }
        etChatInput.setText("")
        // The id is a string-resource prefix plus a random UUID, and the server's delivery and
        // read events quote it back so updateMessageStatus can find the bubble.
        val messageID = resources.getString(R.string.message_id_prefix) + UUID.randomUUID().toString()
        val chatMessage = setupSentMessage(message, messageID)
        try {
            dataObject.put("message", message)
            dataObject.put("messageID", messageID)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // While disconnected the message is queued in undeliveredMessages but still shown in the
        // list at once.
        if (socketManager.isConnected()) {
            socketManager.emit("new message", dataObject)
        } else {
            undeliveredMessages.add(chatMessage)
        }
        isTyping = false
        socketManager.emit("stop typing", dataObject)
        // Set after setupSentMessage, which needs the previous type to choose this bubble's shape.
        previousMessageType = 2
        addMessage(chatMessage)
        scrollToBottom()
    }

    fun setupSentMessage(message: String, messageID: String): ChatMessage {
        val chatMessage = ChatMessage()
        val marginTop: Int
        val bgShape: String
        // 0 (first message) gives margin 1 and "tail"; 2 (previous also mine) gives 1 and
        // "rounded"; 1 (partner spoke last) gives 8 and "tail", so "tail" marks the first bubble
        // of each run.
        when (previousMessageType) {
            0 -> {
                marginTop = SAME_USER_MARGIN
                bgShape = "tail"
            }
            2 -> {
                marginTop = SAME_USER_MARGIN
                bgShape = "rounded"
            }
            else -> {
                marginTop = DIFFERENT_USER_MARGIN
                bgShape = "tail"
            }
        }
        chatMessage.text = message
        chatMessage.type = 2
        chatMessage.marginTop = marginTop
        chatMessage.messageID = messageID
        chatMessage.bgShape = bgShape
        return chatMessage
    }

    fun scrollToBottom() {
        val manager = rvMessages.layoutManager as LinearLayoutManager
        // Jumps straight to the last item at offset 0, then tells the partner that messages were
        // read.
        manager.scrollToPositionWithOffset(messageAdapter.itemCount - 1, 0)
        socketManager.emit("read messages", dataObject)
    }

    fun updateMessageStatus(messageID: String, status: String) {
        // Finds the bubble by the id sent with the message and redraws only its row, using the
        // position stored on the message.
        chatMessage = messageAdapter.getMessageById(messageID)
        chatMessage.setStatus(status)
        messageAdapter.notifyItemChanged(chatMessage.position)
    }

    /**
     * The partner's read event covers the whole chat, so every message is marked read and the list
     * is redrawn; a null or empty list is left alone.
     */
    fun markMessagesRead() {
        val messages = messageAdapter.getMessages()
        if (messages != null && !messages.isEmpty()) {
            for (message in messages) {
                message.setStatus("read")
            }
            messageAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Receives the undeliveredMessages field itself; each queued message is written into
     * dataObject and emitted in order, then the queue is cleared.
     */
    fun checkForUndeliveredMessages(undeliveredMessages: MutableList<ChatMessage>) {
        if (undeliveredMessages.isNotEmpty()) {
            for (message in undeliveredMessages) {
                val messageText = message.text
                val messageID = message.messageID
                try {
                    dataObject.put("message", messageText)
                    dataObject.put("messageID", messageID)
                    socketManager.emit("new message", dataObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            undeliveredMessages.clear()
        }
    }

    fun getChatHistory(gameId: String, roomName: String, partnerID: String) {
        val disposable = dataManager.getGameHistory(gameId, roomName, partnerID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                            loadChatHistory(it)
                            // Reading the history counts as reading the messages, so the partner
                            // is notified once it is loaded.
                            socketManager.emit("read messages", dataObject)
                        },
                        {
                            val failChatHistoryMessage = resources.getString(R.string.chat_history_failed)
                            SnackbarHelper.showFailedSnackbar(rvMessages, failChatHistoryMessage).show()
                        })

        compositeDisposable.add(disposable)
    }

    /**
     * Nothing is loaded if the local user row for Config.APP_USER_ID is missing; otherwise each
     * message is typed 2 (own) or 1 (partner) and shaped against the one before it.
     */
    fun loadChatHistory(chatMessages: List<ChatMessage>) {
        if (!chatMessages.isEmpty()) {
            val loggedUser = DatabaseOpenHelper.getInstance(this).getUserById(Config.APP_USER_ID)
            if (loggedUser != null) {
                val loggedUserID = loggedUser.webId
                for (i in chatMessages.indices) {
                    val message = chatMessages[i]
                    val msgType: Int = if (message.userID == loggedUserID) {
                        2
                    } else {
                        1
                    }
                    message.type = msgType
                    checkMarginAndShape(msgType, i, message)
                    // Updated after checkMarginAndShape, which compares against the previous
                    // message's type; after the loop it holds the last history type so live
                    // messages continue the grouping.
                    previousMessageType = msgType
                }
                messageAdapter.addMessages(chatMessages)
                scrollToBottom()
            }
        }
    }

    /**
     * Types [1,1,2] give: index 0 margin 1 "tail"; index 1 same sender, margin 1 "rounded"; index
     * 2 sender changed, margin 8 "tail". Index 0 always counts as a run start.
     */
    fun checkMarginAndShape(msgType: Int, i: Int, message: ChatMessage) {
        val marginTop: Int
        val bgShape: String
        if (i == 0) {
            marginTop = SAME_USER_MARGIN
            bgShape = "tail"
        } else if (previousMessageType != 0 && previousMessageType != msgType) {
            marginTop = DIFFERENT_USER_MARGIN
            bgShape = "tail"
        } else {
            marginTop = SAME_USER_MARGIN
            bgShape = "rounded"
        }
        message.marginTop = marginTop
        message.setBgShape(bgShape)
    }

    override fun onTick(millisUntilFinished: Long) {
        // With the default 60000 threshold, a tick at 59000 ms vibrates once for 500 ms and later
        // ticks skip it.
        if (millisUntilFinished < vibrateThresholdMs && !hasVibrated) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(500)
            hasVibrated = true
        }
    }

    override fun onFinish() {
        // The clock ran out, so the game ends with the time-up overlay.
        finishGame(true)
    }

    /**
     * Stops clock callbacks, leaves the socket, hides the accept button and sheet; a timeout shows
     * the completed overlay, while a sent result returns to the games list.
     */
    fun finishGame(timesUp: Boolean) {
        tvGameClock.setTimerListener(null)
        clearSocket()
        fabAccept.visibility = View.GONE
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        if (timesUp) {
            showGameCompletedOverlay()
        } else {
            startMainActivityForGamesFrag()
        }
    }

    override fun connectSuccess() {
        // Socket callbacks are moved to the UI thread here; initSocket fills dataObject before
        // "join room" so the join carries room and partner, and queued messages go out after
        // joining. Each successful connection repeats all three steps.
        runOnUiThread {
            initSocket(game!!)
            socketManager.emit("join room", dataObject)
            checkForUndeliveredMessages(undeliveredMessages)
        }
    }

    override fun connectError() {
        runOnUiThread {
            SnackbarHelper.showFailedSnackbar(rvMessages, resources.getString(R.string.chat_connect_error)).show()
        }
    }

    override fun newMessage(vararg args: Any) {
        runOnUiThread {
            // A payload-less event is ignored; otherwise the first argument must be a JSONObject
            // with message and messageID, and a missing key drops the message after logging.
            if (args.isEmpty()) {
                return@runOnUiThread
            }
            val data = args[0] as JSONObject
            val message: String
            val messageID: String
            try {
                message = data.getString("message")
                messageID = data.getString("messageID")
                val chatMessage = setupReceivedMessage(message, messageID)
                addMessage(chatMessage)
                // Set after setupReceivedMessage, which shapes the bubble from the previous type.
                previousMessageType = 1
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun setupReceivedMessage(message: String, messageID: String): ChatMessage {
        val chatMessage = ChatMessage()
        val marginTop: Int
        val bgShape: String
        // Mirrors setupSentMessage with 1 as the same-sender case: a run of partner messages gets
        // "tail" first and then "rounded".
        when (previousMessageType) {
            0 -> {
                marginTop = SAME_USER_MARGIN
                bgShape = "tail"
            }
            1 -> {
                marginTop = SAME_USER_MARGIN
                bgShape = "rounded"
            }
            else -> {
                marginTop = DIFFERENT_USER_MARGIN
                bgShape = "tail"
            }
        }
        chatMessage.text = message
        chatMessage.type = 1
        chatMessage.marginTop = marginTop
        chatMessage.messageID = messageID
        chatMessage.bgShape = bgShape
        return chatMessage
    }

    /**
     * The partner read the chat, so all shown messages become read.
     */
    override fun messageRead() {
        runOnUiThread { markMessagesRead() }
    }

    override fun messageDelivered(vararg args: Any) {
        runOnUiThread {
            if (args.isEmpty()) {
                return@runOnUiThread
            }

            val data = args[0] as JSONObject
            try {
                val messageID = data.getString("messageID")
                // Marks the sent message whose id the server echoed back as delivered.
                updateMessageStatus(messageID, "delivered")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun messageReceivedOnServer(vararg args: Any) {
        runOnUiThread {
            if (args.isEmpty()) {
                return@runOnUiThread
            }

            val data = args[0] as JSONObject
            try {
                val messageID = data.getString("messageID")
                // The server acknowledged the message, shown as the "received on server" status.
                updateMessageStatus(messageID, "received on server")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun typing() {
        showTyping(true)
    }

    override fun stopTyping() {
        showTyping(false)
    }

    /**
     * Only with an action bar: the up arrow goes through onBackPressed and the partner's avatar
     * and name fill the toolbar.
     */
    private fun customizeToolbar(game: Game) {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar?.setNavigationOnClickListener { onBackPressed() }
            populateAppBarCustomView(game)
        }
    }

    private fun populateAppBarCustomView(game: Game) {
        val username = game.getPartnerName() ?: ""
        // Loads the partner's image when a URL exists and the placeholder otherwise; tag(this)
        // groups both requests under this activity in Picasso.
        game.getImageUrl()?.let {
            Picasso.with(this)
                    .load(it)
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .fit()
                    .tag(this)
                    .centerCrop()
                    .into(ivUserImage)
        } ?: run {
            Picasso.with(this)
                    .load(R.drawable.avatar_placeholder)
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .fit()
                    .tag(this)
                    .centerCrop()
                    .into(ivUserImage)
        }

        tvUserName.text = username
    }

    /**
     * The payload is filled first so later emits carry the room, then the clock starts, history is
     * fetched, and stored messages for this room are deleted from the local database.
     */
    private fun setupSocket(roomName: String, partnerID: String, gameId: String, timeRemaining: Long) {
        setupDataObject(roomName, partnerID)
        startTimer(timeRemaining)
        getChatHistory(gameId, roomName, partnerID)
        DatabaseOpenHelper.getInstance(this).deleteRoomMessages(roomName)
    }

    fun setupDataObject(roomName: String, partnerID: String) {
        try {
            dataObject.put("roomName", roomName)
            dataObject.put("partnerId", partnerID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    fun startTimer(timeRemaining: Long) {
        // Zero remaining time starts no clock. Example: 45000 ms left lowers the vibrate threshold
        // to 10000; 5000 or 90000 ms keep 60000, so 5000 vibrates on the first tick.
        if (timeRemaining != 0L) {
            if (timeRemaining > 10000 && timeRemaining < vibrateThresholdMs) {
                vibrateThresholdMs = 10000
            }
            tvGameClock.startingMillis = timeRemaining
            tvGameClock.setTimerListener(this)
        }
    }

    /**
     * Called from socket callbacks and clearSocket, so both variants post their view changes to
     * the UI thread.
     */
    fun showTyping(show: Boolean) {
        if (show) {
            showIsTyping()
        } else {
            hideIsTyping()
        }
    }

    /**
     * With the typing label gone, the name is re-laid out centred vertically beside the avatar
     * with 16 dp start and 8 dp end margins.
     */
    private fun hideIsTyping() {
        runOnUiThread {
            tvUserTyping.visibility = View.GONE
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.RIGHT_OF, ivUserImage.id)
            val marginStart = BitmapHelper.dpToPx(this, 16)
            val marginEnd = BitmapHelper.dpToPx(this, 8)
            params.setMargins(marginStart, 0, marginEnd, 0)
            tvUserName.layoutParams = params
        }
    }

    /**
     * Shows the typing label and moves the name above it, keeping the same margins beside the
     * avatar.
     */
    private fun showIsTyping() {
        runOnUiThread {
            tvUserTyping.visibility = View.VISIBLE
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.RIGHT_OF, ivUserImage.id)
            params.addRule(RelativeLayout.ABOVE, tvUserTyping.id)
            val marginStart = BitmapHelper.dpToPx(this, 16)
            val marginEnd = BitmapHelper.dpToPx(this, 8)
            params.setMargins(marginStart, 0, marginEnd, 0)
            tvUserName.layoutParams = params
        }
    }

    private fun startProfileActivity(partnerId: String) {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtra("friend_user_id", partnerId)
        // On a 2G connection the profile opens without the shared-avatar transition; otherwise the
        // avatar animates into the profile screen under the "profile" transition name.
        if (isNetwork2G(this)) {
            startActivity(intent)
        } else {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, ivUserImage, "profile")
            startActivity(intent, options.toBundle())
        }
    }

    fun showGameCompletedOverlay() {
        // Tapping the overlay hides it and returns to the games list; finishActivity then closes
        // this screen in onStop.
        gameEndedOverlay.showIsOver(game!!.getImageUrl()!!, { view ->
            gameEndedOverlay.visibility = View.GONE
            startMainActivityForGamesFrag()
        })
        finishActivity = true
    }

    /**
     * Saves the entered number; the sheet is updated only once the save succeeds, and failures are
     * only logged.
     */
    override fun onPhoneNumberEntered(phoneNumber: String) {
        val disposable = dataManager.updateUserPhoneNumber(phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    bsAccept.setPhoneNumber(phoneNumber)
                }, {
                    Log.e(Config.LOG_TAG, it.toString())
                })
        compositeDisposable.add(disposable)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivSendMessage -> sendMessage()
            R.id.fabAccept -> acceptClicked()
            // Without a game or partner id the avatar click does nothing.
            R.id.ivUserImage -> startProfileActivity(game?.getPartnerId() ?: return)
            // The collapse arrow and the contribution label both toggle the resource pager.
            R.id.ivExpandLess, R.id.giphyContribution -> toggleGameResourceViewState()
        }
    }

    fun toggleGameResourceViewState() {
        if (isExpanded) {
            // The delayed transition animates the visibility changes inside clContainer; the arrow
            // turns 180° when collapsed and back to 0° when expanded.
            TransitionManager.beginDelayedTransition(clContainer)
            rvHorizontal.visibility = View.GONE
            giphyContribution.visibility = View.GONE
            ivExpandLess.animate().rotation(180f)
            isExpanded = false
        } else {
            TransitionManager.beginDelayedTransition(clContainer)
            rvHorizontal.visibility = View.VISIBLE
            giphyContribution.visibility = View.VISIBLE
            ivExpandLess.animate().rotation(0f)
            isExpanded = true
        }
    }

    private fun startMainActivityForGamesFrag() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front and clears
        // activities above it, with select_games_extra set to true.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("select_games_extra", true)
        startActivity(intent)
    }

    companion object {

        /**
         * Only an IN_PROGRESS game opens this chat; any other state opens MainActivity with
         * select_games_extra set to true.
         */
        fun getIntent(game: Game, context: Context): Intent {
            val intent: Intent
            if (game.state == GameState.IN_PROGRESS) {
                intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("game_extra", game)
            } else {
                intent = Intent(context, MainActivity::class.java)
                intent.putExtra("select_games_extra", true)
            }
            return intent
        }
    }
}
