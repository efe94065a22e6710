/*
 * Shows a list of games in a RecyclerView, choosing one of three row layouts from each game's
 * state and binding it through a matching holder class. The layout resource id returned by
 * getItemViewType also serves as the view type, so onCreateViewHolder inflates that id directly
 * and then picks the holder. Each create method attaches click handlers that read the holder's
 * current adapter position at tap time and pass the game, a contact string or the position to the
 * optional GameClickListener. The games list is shared state: the helper methods at the end mutate
 * it, and most of them also tell the RecyclerView which rows changed.
 */
package com.bellerex.adapters

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso
import com.bellerex.R
import com.bellerex.helpers.DateHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.Game
import com.bellerex.models.GameState
import com.bellerex.utilities.getImageUrl
import com.bellerex.utilities.getPartnerName

import kotlinx.android.synthetic.main.item_game_ended.view.ivGameEndedIcon
import kotlinx.android.synthetic.main.item_game_ended.view.tvCall
import kotlinx.android.synthetic.main.item_game_ended.view.tvDateTime
import kotlinx.android.synthetic.main.item_game_ended.view.tvFacebook
import kotlinx.android.synthetic.main.item_game_ended.view.tvGameEndedInfo
import kotlinx.android.synthetic.main.item_game_ended.view.tvGameEndedName
import kotlinx.android.synthetic.main.item_game_ended.view.tvPlaceName
import kotlinx.android.synthetic.main.item_game_in_progress.view.ivIcon
import kotlinx.android.synthetic.main.item_game_in_progress.view.tvEnter
import kotlinx.android.synthetic.main.item_game_in_progress.view.tvGameInfo
import kotlinx.android.synthetic.main.item_game_in_progress.view.tvGameName
import kotlinx.android.synthetic.main.item_game_in_progress.view.tvGameTimeInfo

/**
 * The adapter reads and mutates the list instance it was given. Changes made here are visible to
 * anyone else holding that list, and changes made elsewhere need a notify call before they show.
 */
class GamesAdapter(val games: MutableList<Game>) : RecyclerView.Adapter<BindViewHolder<Game>>() {

    /**
     * -1 equals RecyclerView.NO_POSITION, which adapterPosition returns while a holder's row is
     * being removed or laid out. The click handlers compare against it before indexing into games.
     */
    private val INVALID_POSITION = -1
    /**
     * This stays null until setOnItemClickListener is called. Every handler uses a safe call, so
     * taps made before then do nothing.
     */
    private var listener: GameClickListener? = null

    /**
     * Row taps pass the whole Game. Facebook and phone taps pass a string read from the first room
     * participant. Avatar taps pass the adapter position and the tapped view.
     */
    interface GameClickListener {
        fun onPendingGameClicked(game: Game)
        fun onActiveGameClicked(game: Game)
        fun onEndedGameClicked(game: Game)
        fun onFacebookClicked(partner: String)
        fun onPhoneClicked(partner: String)
        fun onProfilePicClickedAtPosition(position: Int, view: View)
    }

    /**
     * viewType is a layout id from getItemViewType, so it can be inflated as is. attachToRoot is
     * false because the RecyclerView adds the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindViewHolder<Game> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.item_game_pending -> createGamePendingViewHolder(v)
            R.layout.item_game_in_progress -> createGameInProgressViewHolder(v)
            R.layout.item_game_ended -> createGameEndedViewHolder(v)
            else -> createGameInProgressViewHolder(parent)
        }
    }

    /**
     * Binding is left to whichever holder subclass onCreateViewHolder built for this position's
     * type.
     */
    override fun onBindViewHolder(holder: BindViewHolder<Game>, position: Int) {
        holder.bindTo(games[position])
    }

    /**
     * Matching on webId ignores case, and the first match in list order wins. It returns -1 when
     * nothing matches, including for an empty list.
     */
    fun getGamePositionForId(gameId: String): Int {
        val gameList = games.filter { it.webId.equals(gameId, ignoreCase = true) }
        return if (gameList.isNotEmpty()) {
            games.indexOf(gameList[0])
        } else {
            INVALID_POSITION
        }
    }

    /**
     * Only the model is updated here. The row shows the new count the next time it is bound.
     */
    fun setUnreadMessages(position: Int, messageSize: Int) {
        val game = games[position]

        game.unreadMessages = messageSize
    }

    /**
     * Because this when is used as an expression, Kotlin requires every GameState value to be
     * handled, so adding a state means adding a layout here.
     */
    override fun getItemViewType(position: Int): Int {
        val game = games[position]
        val state = game.state
        return when (state) {
            GameState.IN_PROGRESS -> R.layout.item_game_in_progress
            GameState.PENDING_RESPONSE -> R.layout.item_game_pending
            GameState.ENDED -> R.layout.item_game_ended
        }
    }

    override fun getItemCount(): Int = games.size

    //----------------------------------------------------------------------------------------------
    // 3 Types of view holders
    //----------------------------------------------------------------------------------------------

    class GameEndedViewHolder(itemView: View) : BindViewHolder<Game>(itemView) {

        /**
         * Every optional view gets an explicit visibility on each path, so a recycled holder never
         * keeps a previous game's buttons or place.
         */
        override fun bindTo(game: Game) {
            val context = itemView.context

            val result = game.result

            // A won game can show contact buttons and a meeting place. A lost game, or one with no
            // result, shows only the summary line.
            if (result != null && result.won) {
                // The flag starts true and is cleared by anything else that becomes visible, so
                // the summary is a fallback. For example, for the initiator with facebook false,
                // phone true and where null, only Call shows and the summary stays hidden.
                var showJustGameEndedInfo = true
                itemView.tvGameEndedInfo.visibility = View.GONE

                val userId = SharedPrefManager.loggedUserId
                // Contact options are only shown to the user who started the game
                if (game.initiatorId.equals(userId, ignoreCase = true)) {
                    if (result.facebook) {
                        itemView.tvFacebook.visibility = View.VISIBLE
                        showJustGameEndedInfo = false
                    } else {
                        itemView.tvFacebook.visibility = View.GONE
                    }

                    if (result.phone) {
                        itemView.tvCall.visibility = View.VISIBLE
                        showJustGameEndedInfo = false
                    } else {
                        itemView.tvCall.visibility = View.GONE
                    }
                } else {
                    itemView.tvFacebook.visibility = View.GONE
                    itemView.tvCall.visibility = View.GONE
                }

                val where = result.where

                if (where != null) {
                    itemView.tvPlaceName.text = where.name
                    itemView.tvDateTime.text = DateHelper.getDateTimeDiffString(where.time, false, 0.toLong())
                    itemView.tvPlaceName.visibility = View.VISIBLE
                    itemView.tvDateTime.visibility = View.VISIBLE

                    showJustGameEndedInfo = false
                } else {
                    itemView.tvPlaceName.visibility = View.GONE
                    itemView.tvDateTime.visibility = View.GONE
                }

                // For example, for a user who did not start the game and a null where, both
                // buttons and the place are gone, the flag is still true, and the summary appears.
                if (showJustGameEndedInfo) {
                    itemView.tvGameEndedInfo.text = getGameEndedInfo(game)
                    itemView.tvGameEndedInfo.visibility = View.VISIBLE
                }
            } else {
                itemView.tvGameEndedInfo.visibility = View.VISIBLE
                itemView.tvPlaceName.visibility = View.GONE
                itemView.tvDateTime.visibility = View.GONE
                itemView.tvCall.visibility = View.GONE
                itemView.tvFacebook.visibility = View.GONE

                itemView.tvGameEndedInfo.text = getGameEndedInfo(game)
            }

            itemView.tvGameEndedName.text = game.getPartnerName()

            // The placeholder shows while the image loads and is reused on error. fit() waits
            // until the ImageView is measured and scales the image to it, and centerCrop fills
            // that box.
            Picasso.with(context).load(game.getImageUrl())
                    .placeholder(R.drawable.on_game_list_no_avatar)
                    .error(R.drawable.on_game_list_no_avatar)
                    .fit()
                    .centerCrop()
                    .into(itemView.ivGameEndedIcon)
        }

        /**
         * Builds "place - time". If place is null or empty, only the time part appears. If started
         * is null, the result is the place followed by " - ", for example "Park - ". If both are
         * missing, the string is empty.
         */
        private fun getGameEndedInfo(game: Game): String {
            val result = StringBuilder()

            if (game.place.isNullOrEmpty().not()) {
                result.append(game.place)
                        .append(" - ")
            }

            val started = game.started
            if (started != null) {
                result.append(DateHelper.getDateTimeDiffString(started, false, 0.toLong()))
            }

            return result.toString()
        }
    }

    class GameInProgressViewHolder(itemView: View) : BindViewHolder<Game>(itemView) {

        override fun bindTo(game: Game) {
            val context = itemView.context
            // The color and text are reset on every bind because the unread branch switches them to
            // the accent color and a count, and a recycled holder would keep both.
            itemView.tvGameInfo.setTextColor(ContextCompat.getColor(context, R.color.common_gray_text))
            itemView.tvGameInfo.text = ""

            // Only games that have a start value touch the timer and the Enter button.
            if (game.started.isNullOrEmpty().not()) {
                // A positive remaining value means the game is still running, so it is passed to
                // the timer and Enter is shown.
                val remaining = DateHelper.calculateRemainingTimeFromDateTimeAndDuration(game.started, game.duration)

                if (remaining > 0) {
                    // With 3 unread messages, the info text becomes "3 " plus the new_messages
                    // string plus " - ", drawn in the accent color.
                    if (game.unreadMessages > 0) {
                        val unreadMsgCount = game.unreadMessages
                        val newMessages = context.getString(R.string.new_messages)

                        itemView.tvGameInfo.setTextColor(ContextCompat.getColor(context, R.color.accent))
                        itemView.tvGameInfo.text = "$unreadMsgCount $newMessages - "
                    }

                    itemView.tvGameTimeInfo.setStartingMillis(remaining)
                    itemView.tvEnter.visibility = View.VISIBLE
                } else {
                    itemView.tvGameTimeInfo.setStartingMillis(0)
                    // INVISIBLE keeps the button's space, so the row layout does not shift when a
                    // game runs out of time.
                    itemView.tvEnter.visibility = View.INVISIBLE
                }
            }

            itemView.tvGameName.text = game.getPartnerName()

            Picasso.with(context).load(game.getImageUrl())
                    .placeholder(R.drawable.on_game_list_no_avatar)
                    .error(R.drawable.on_game_list_no_avatar)
                    .fit()
                    .centerCrop()
                    .into(itemView.ivIcon)
        }
    }

    class GamePendingViewHolder(itemView: View) : BindViewHolder<Game>(itemView) {

        /**
         * The color and text are set on every bind, which overwrites anything a recycled view
         * still holds.
         */
        override fun bindTo(game: Game) {
            val context = itemView.context
            itemView.tvGameInfo.setTextColor(ContextCompat.getColor(context, R.color.common_gray_text))
            itemView.tvGameName.text = game.getPartnerName()
            itemView.tvGameInfo.text = context.getString(R.string.pending_your_response)

            Picasso.with(context).load(game.getImageUrl())
                    .placeholder(R.drawable.on_game_list_no_avatar)
                    .error(R.drawable.on_game_list_no_avatar)
                    .fit()
                    .centerCrop()
                    .into(itemView.ivIcon)

        }
    }

    //----------------------------------------------------------------------------------------------
    // Setup view holders
    //----------------------------------------------------------------------------------------------

    fun createGamePendingViewHolder(view: View): GamePendingViewHolder {
        // Listeners are attached once when the holder is created, not on each bind. They look up
        // the position at tap time, so they stay correct after inserts or removals shift the rows.
        val holder = GamePendingViewHolder(view)
        // Set click listeners
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                val game = games[pos]
                listener?.onPendingGameClicked(game)
            }
        }
        // An avatar tap passes the position and the tapped view instead of the game.
        holder.itemView.ivIcon.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                listener?.onProfilePicClickedAtPosition(pos, it)
            }
        }
        return holder
    }

    fun createGameInProgressViewHolder(view: View): GameInProgressViewHolder {
        val holder = GameInProgressViewHolder(view)
        // Set click listeners
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                val game = games[pos]
                // Zeroing the count and calling notifyItemChanged rebinds the row, so the unread
                // prefix is cleared before the listener is told.
                game.unreadMessages = 0
                notifyItemChanged(pos)
                listener?.onActiveGameClicked(game)
            }
        }
        holder.itemView.ivIcon.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                listener?.onProfilePicClickedAtPosition(pos, it)
            }
        }
        return holder
    }

    fun createGameEndedViewHolder(view: View): GameEndedViewHolder {
        val holder = GameEndedViewHolder(view)
        // Set click listeners
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                val game = games[pos]
                listener?.onEndedGameClicked(game)
            }
        }
        holder.itemView.tvFacebook.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                val game = games[pos]
                // Only the first entry of roomParticipants is read. If the list or its profile
                // link is null, no callback is made.
                val partner = game.roomParticipants?.get(0)?.profileLink
                if (partner != null) {
                    listener?.onFacebookClicked(partner)
                }
            }
        }
        holder.itemView.tvCall.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                val game = games[pos]
                // This works like the Facebook handler, but reads the first participant's phone
                // number.
                val phoneNumber = game.roomParticipants?.get(0)?.phoneNumber
                if (phoneNumber != null) {
                    listener?.onPhoneClicked(phoneNumber)
                }
            }
        }
        holder.itemView.ivGameEndedIcon.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != INVALID_POSITION) {
                listener?.onProfilePicClickedAtPosition(pos, it)
            }
        }
        return holder
    }

    /**
     * The inserted range starts at the old size. For example, 5 games plus 3 new ones notifies
     * positions 5 to 7.
     */
    fun appendToList(newGames: List<Game>) {
        val currentSize = games.size
        games.addAll(newGames)
        notifyItemRangeInserted(currentSize, newGames.size)
    }

    /**
     * position must be between 0 and the current size inclusive. Otherwise MutableList.add throws
     * before any notify call.
     */
    fun addToListAtPosition(position: Int, game: Game) {
        games.add(position, game)
        notifyItemInserted(position)
    }

    /**
     * Positions at or past the end are ignored. The removal is not announced to the RecyclerView
     * here.
     */
    fun deleteFromList(position: Int) {
        if (games.size > position) {
            games.removeAt(position)
        }
    }

    /**
     * notifyDataSetChanged is used because every row is gone at once.
     */
    fun clearList() {
        games.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    fun getGameAtPosition(position: Int): Game? {
        return if (games.size > position) {
            games[position]
        } else {
            null
        }
    }

    /**
     * Passing null detaches the listener, and later taps are then dropped by the safe calls.
     */
    fun setOnItemClickListener(listener: GameClickListener?) {
        this.listener = listener
    }
}
