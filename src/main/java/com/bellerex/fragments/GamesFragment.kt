/*
 * Lists the user's games in a swipe-to-refresh list that loads 25-game pages as the user scrolls,
 * and lets the user open chats, accept invitations, delete games by swiping, and reach a partner's
 * profile, Facebook page or phone dialer. Each load first fetches the logged user, then requests
 * games through DataManager on the io scheduler and shows the result on the main thread. A load
 * with page 1 resets the stored offset and clears the list first. Every Rx subscription goes into
 * one CompositeDisposable, which onDestroyView disposes together with the adapter hookups.
 */
package com.bellerex.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bellerex.R
import com.bellerex.activities.ChatActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.adapters.GamesAdapter
import com.bellerex.config.Config
import com.bellerex.custom.WinksDividerItemDecoration
import com.bellerex.data.DataManager
import com.bellerex.events.Event
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.listeners.EndlessRecyclerViewScrollListener
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.Game
import com.bellerex.models.GameState
import com.bellerex.models.User
import com.bellerex.utilities.SubscriptionsUtils
import com.bellerex.utilities.getPartnerId
import com.bellerex.utilities.isActive
import com.bellerex.utilities.isNetwork2G
import com.bellerex.utilities.isNetworkError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_games.*

class GamesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, GamesAdapter.GameClickListener {

    // Source of the logged user, game pages, deletions and invitation acceptance; each call here
    // is subscribed on Schedulers.io.
    val dataManager = DataManager()

    // Created in onActivityCreated, so the later lifecycle callbacks (onStart, onDestroyView,
    // event handlers) depend on that having run first.
    lateinit var adapter: GamesAdapter

    // Last page requested by getGames; addGamesToList reads it to scroll back to the top only for
    // page 1.
    private var page: Int = 0

    // Holds the load, delete and accept subscriptions so onDestroyView can end them all at once.
    private val compositeDisposable = CompositeDisposable()

    // Called when the fragment is being created
    // Could be used to initialize data models for the view
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts every new fragment instance with a stored games offset of 0.
        clearGamesOffset()
    }

    // Called when the fragment should inflate it's UI components and return its view
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_games, container, false)
    }

    // Called after the view's been created
    // We set the refresh listener, spinner colors and offset
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        container.setOnRefreshListener(this)
        container.setColorSchemeResources(R.color.color2, R.color.color1)
        val screenWidth = getScreenDimensions()
        // Puts the refresh spinner 15% of the screen width below the top, e.g. 1080 px wide gives
        // an offset of 162 px.
        container.setProgressViewOffset(false, 0, screenWidth * 15 / 100)

        positionLoadingHint(screenWidth)
        setupToolbar()
    }

    private fun setupToolbar() {
        val act = activity
        if (act is AppCompatActivity) {
            act.setSupportActionBar(winks_toolbar)
            act.supportActionBar?.title = getString(R.string.games)
        }

        // Removes the extra start inset the toolbar adds next to a navigation icon.
        winks_toolbar.setContentInsetStartWithNavigation(0)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts empty; rows arrive only through appendToList once a load succeeds.
        adapter = GamesAdapter(ArrayList())

        val linearLayoutManager = LinearLayoutManager(activity)
        rvGames.layoutManager = linearLayoutManager

        val dividerDecoration = WinksDividerItemDecoration(activity, linearLayoutManager.orientation)
        rvGames.addItemDecoration(dividerDecoration)
        rvGames.setHasFixedSize(true)

        // inside this method we know about total items count, so we can ask for more pages
        rvGames.addOnScrollListener(object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The offset is read from shared preferences on each load; it is reset to 0
                // whenever loading restarts from page 1.
                val offset = SharedPrefManager.getIntSharedPreference(SharedPrefManager.GAME_OFFSET_KEY)
                // Every page is asked at the page size; a list shorter than one page asks nothing.
                getGames(page, minOf(totalItemsCount, GAMES_PAGE_SIZE), offset)
            }

            override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(view, dx, dy)
                // Pull-to-refresh is allowed only when no row is fully visible or the first child
                // sits flush with the list's top, so a pull in mid-list scrolls rather than
                // reloads.
                container.isEnabled = linearLayoutManager.findFirstCompletelyVisibleItemPosition() == -1 ||
                                      rvGames.getChildAt(0) != null && rvGames.getChildAt(0).top == rvGames.top
            }
        })

        // The fragment itself receives all row clicks; onDestroyView detaches it again.
        adapter.setOnItemClickListener(this)

        rvGames.adapter = adapter

        // Swipes go left or right only (drag flags 0, and onMove refuses moves), so rows cannot be
        // reordered.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Position and game are read before the row is removed, so a failed delete can
                // reinsert the same game at the same place.
                val deletePosition: Int = viewHolder.adapterPosition
                val deletedGame = adapter.getGameAtPosition(deletePosition)

                // The row disappears at once, before the server confirms; deleteGameAtPosition
                // undoes this on error.
                adapter.deleteFromList(deletePosition)
                adapter.notifyItemRemoved(deletePosition)

                // If no game is found at the position, the row is removed locally and no delete
                // request is sent.
                deletedGame?.let { deleteGameAtPosition(deletePosition, it) }
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(rvGames)
    }

    override fun onStart() {
        super.onStart()

        // Each start hides the empty and error views and reloads from page 1, so returning to the
        // screen always shows fresh data.
        clearLayout()
        getGamesFromStart()
    }

    override fun onDestroyView() {
        showIndicator(false)
        adapter.setOnItemClickListener(null)
        // Ends pending loads, deletes and accepts so their callbacks do not touch views being torn
        // down.
        SubscriptionsUtils.dispose(compositeDisposable)
        rvGames.adapter = null

        super.onDestroyView()
    }

    override fun onRefresh() {
        clearLayout()

        tvLoadingHint.visibility = View.VISIBLE
        getGamesFromStart()
    }

    private fun positionLoadingHint(screenWidth: Int) {
        var params: FrameLayout.LayoutParams = tvLoadingHint.layoutParams as FrameLayout.LayoutParams
        // Places the loading hint at 30% of the screen width from the top, e.g. 324 px for a 1080
        // px wide screen.
        params.topMargin = screenWidth * 3 / 10
        tvLoadingHint.layoutParams = params
    }


    // Returns only the display width in pixels; both the spinner offset and the hint margin are
    // derived from it.
    private fun getScreenDimensions(): Int {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)

        return displaymetrics.widthPixels
    }

    // Show page indicator
    fun showIndicator(show: Boolean) {
        container.isRefreshing = show
    }

    private fun getGamesFromStart() {
        // Offset, list contents and page number are all reset together so page 1 is not appended
        // after old rows.
        clearGamesOffset()
        adapter.clearList()
        getGames(1, GAMES_PAGE_SIZE, 0)
    }

    private fun getGames(page: Int, items: Int, offset: Int) {
        // Skip loading while fewer items than a full page are in the list
        if (items < GAMES_PAGE_SIZE) return

        // Recorded before the request so the result handler knows whether this was a first page.
        this.page = page

        if (page == 1) {
            // Queued on the view's message queue rather than set directly, so the spinner is
            // turned on after the current UI work finishes.
            container.post {
                container.isRefreshing = true
            }

            tvLoadingHint.visibility = View.VISIBLE
        }

        // The filter drops only games that are both pending a response and started by the logged
        // user, e.g. an invitation the user sent that is still unanswered; all other games pass.
        // The per-game stream is collected into one list, and doFinally hides the spinner and hint
        // on both success and error.
        val subscription = dataManager.getLoggedUser(fromNetwork = true)
            .flatMap { loggedUser: User ->
                dataManager.getGames(
                    page,
                    items,
                    offset,
                    Predicate<Game> { it.state != GameState.PENDING_RESPONSE || it.initiatorId != loggedUser.webId }
                )
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                showIndicator(false)
                tvLoadingHint.visibility = View.GONE
            }
            .subscribe({ games: MutableList<Game> ->
                if (games.isEmpty() && adapter.itemCount == 0) {
                    // The empty view is shown only when nothing came back and the list was already
                    // empty; an empty later page leaves the list as it is.
                    emptyView.show()
                } else {
                    addGamesToList(games)
                }
            }, { e: Throwable ->
                Log.e(Config.LOG_TAG, e.toString())

                showIndicator(false)
                // Clears the state views so only the error view chosen next is visible.
                clearLayout()

                // isNetworkError picks between the offline view and the generic server error view.
                if (isNetworkError(e)) {
                    noNetworkView.show()
                } else {
                    serverErrorView.show()
                }
            })

        compositeDisposable.add(subscription)
    }

    // -------------------------------------------------- Helper methods --------------------------------------------------

    private fun clearGamesOffset() {
        // Offset 0 means the next page-1 request starts at the first game.
        SharedPrefManager.setIntSharedPreference(SharedPrefManager.GAME_OFFSET_KEY, 0)
    }

    companion object {
        /**
         * Page size for every request; getGames skips any request asking for fewer than this many
         * items.
         */
        private var GAMES_PAGE_SIZE = 25

        fun newInstance(): GamesFragment {
            return GamesFragment()
        }
    }

    private fun deleteGameAtPosition(position: Int, game: Game) {
        // Called after the row is already gone; success needs no action, only failure restores the
        // row.
        val subscription = dataManager.deleteGame(game.webId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({},
                { error: Throwable? ->
                    if (!isAdded || view == null) return@subscribe
                    SnackbarHelper.showFailedSnackbar(
                        view,
                        activity.resources.getString(R.string.could_not_delete_game)
                    )
                        .show()

                    // Puts the game back at its old index after the snackbar; if other rows
                    // changed in the meantime, the index may point elsewhere.
                    adapter.addToListAtPosition(position, game)
                })

        compositeDisposable.add(subscription)
    }

    private fun addGamesToList(games: List<Game>) {
        // Appends to the end, so later pages extend the list without replacing it.
        adapter.appendToList(games)

        // Scroll to top
        if (page == 1)
            rvGames.scrollToPosition(0)
    }

    override fun onActiveGameClicked(game: Game) {
        // Only games that pass isActive open the chat; the game is passed under the key
        // "game_extra".
        if (game.isActive()){
            val intent = Intent(activity, ChatActivity::class.java)
            intent.putExtra("game_extra", game)
            startActivity(intent)
        } else {
            SnackbarHelper.showFailedSnackbar(
                rvGames,
                resources.getString(R.string.game_is_not_active)
            ).show()
        }
    }

    // Ended games never open; the user only gets the same "not active" snackbar.
    override fun onEndedGameClicked(game: Game) {
        SnackbarHelper.showFailedSnackbar(
            rvGames,
            resources.getString(R.string.game_is_not_active)
        ).show()
    }

    override fun onPendingGameClicked(game: Game) {
        // Accepts the invitation on the server first, then opens the chat for the game returned in
        // the response.
        val disposable = dataManager.acceptGameInvitation(game.webId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    startActivity(ChatActivity.getIntent(it.game!!, activity))
                },
                {
                    Log.e(Config.LOG_TAG, it.toString())

                    // Show snackbar
                    SnackbarHelper.showFailedSnackbar(
                        llParentContainer,
                        getString(R.string.error_while_accepting_game_offer_try_again)
                    ).show()
                }
            )

        compositeDisposable.add(disposable)
    }

    override fun onProfilePicClickedAtPosition(position: Int, profileView: View) {
        // No action is taken when the position no longer maps to a game.
        val game = adapter.getGameAtPosition(position)

        if (game != null) {
            val intent = Intent(activity, ProfileActivity::class.java)
            intent.putExtra("friend_user_id", game.getPartnerId())

            // On a 2G connection the profile opens without the shared-element animation; otherwise
            // profileView is paired with the transition name "profile" in the started activity.
            if (context.isNetwork2G()) {
                activity.startActivity(intent)
            } else {
                // create the transition animation for the profile picture
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity as Activity,
                        profileView,
                        "profile"
                )
                // start the new activity
                activity.startActivity(intent, options.toBundle())
            }
        }
    }

    // Tries the Facebook app first and falls back to any app that can view the plain profile URL.
    fun facebookButtonClick(profileUrl: String) {
        // Facebook Intent API
        var success = false

        val pm = activity.packageManager

        // getPackageInfo throws when the Facebook app is missing; the catch then leaves success
        // false so the finally block falls back.
        try {
            // Check if Facebook app is installed
            pm.getPackageInfo("com.facebook.katana", 0)

            // Opens the profile through the Facebook app's web modal scheme with the profile URL
            // as the href.
            val uri = Uri.parse("fb://facewebmodal/f?href=$profileUrl")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(pm) != null) {
                success = true
                startActivity(intent)
            }
        } catch (e: Exception) {
            success = false
        } finally {
            // Runs after both a caught exception and a case where no app resolves the fb: URI.
            if (!success) {
                val uri = Uri.parse(profileUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // A snackbar is shown when no installed app can open the plain URL either.
                if (intent.resolveActivity(pm) != null) {
                    startActivity(intent)
                } else {
                    Snackbar.make(llParentContainer, resources.getString(R.string.something_went_wrong), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onFacebookClicked(profileUrl: String) {
        facebookButtonClick(profileUrl)
    }

    override fun onPhoneClicked(phoneNumber: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
        startActivity(intent)
    }

    override fun registerEvents(): List<Event> {
        // When a game message event arrives, the unread count of the matching row is updated and
        // only that row is redrawn.
        val gameMessageEvent = Event.GameMessage { gameId: String, messageSize: Int ->
            val position = adapter.getGamePositionForId(gameId)
            // getGamePositionForId returns -1 when the game is not in the loaded list, and such
            // events are ignored.
            if (position != -1) {
                adapter.setUnreadMessages(position, messageSize)
                adapter.notifyItemChanged(position)
            }
        }

        return arrayListOf(
            gameMessageEvent
        )
    }

    // Hides all three state views so a reload or refresh starts with none of them showing.
    private fun clearLayout() {
        emptyView.hide()
        noNetworkView.hide()
        serverErrorView.hide()
    }
}
