/*
 * Displays a mutable list of game resources as GIF cells with vote badges: one badge for the
 * logged-in user's vote and one for any other vote. The add and vote methods edit the shared list
 * in place and notify the RecyclerView. Vote changes carry a string payload, which the
 * payload-aware bind routes to a cheap partial rebind of the badges; anything else falls through
 * to a full bind. A full bind starts an asynchronous GIF download whose Disposable is kept by the
 * view holder and also registered in the caller's CompositeDisposable, so the owner can cancel
 * every pending load at once.
 */
package com.bellerex.adapters

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bellerex.R
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.GameResource
import com.bellerex.models.Vote
import com.bellerex.utilities.getDrawable
import com.bellerex.utilities.toByteArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.item_gif.view.*

import pl.droidsonroids.gif.GifDrawable

/**
 * gameResources is held by reference, so the list passed in is the same one that addGameResource,
 * addNewVote and removeVote mutate.
 */
class GifsAdapter(private val compositeDisposable: CompositeDisposable,
                  private var gameResources: MutableList<GameResource>) : RecyclerView.Adapter<GifsAdapter.GifViewHolder>() {

    /**
     * viewType is a layout resource id returned by getItemViewType, so it is inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifsAdapter.GifViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return GifViewHolder(view)
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        // Holders are recycled, so the previous item's pending GIF load is cancelled and dropped
        // from the composite before rebinding; otherwise a slow load could paint an old GIF into
        // the new row.
        if (holder.disposable != null) {
            holder.disposable!!.dispose()
            compositeDisposable.remove(holder.disposable!!)
        }
        holder.bindTo(gameResources[position])
        // bindTo replaces holder.disposable, so the load registered here is the new one.
        holder.disposable?.let { compositeDisposable.add(it) }
    }

    /**
     * Payload keys sent through notifyItemChanged by addNewVote and removeVote, and matched by
     * equality in the payload bind.
     */
    private val UPDATES_VOTES = "update_votes"
    private val UPDATES_VOTES_IN_PROGRESS = "update_votes_in_progress"
    private val REMOVE_VOTE = "remove_vote"

    override fun onBindViewHolder(holder: GifViewHolder, position: Int, payloads: MutableList<Any>?) {
        // Each payload is handled in turn; an unrecognised one falls to the default, which does a
        // full two-argument bind and so restarts the GIF load.
        if (payloads != null && payloads.isNotEmpty()) {
            for (payload in payloads) {
                if (payload == UPDATES_VOTES) {
                    holder.partialBindTo(gameResources[position].votes, false)
                } else if (payload == UPDATES_VOTES_IN_PROGRESS) {
                    holder.partialBindTo(gameResources[position].votes, true)
                } else if (payload == REMOVE_VOTE) {
                    holder.removeVote()
                } else {
                    super.onBindViewHolder(holder, position, payloads)
                }
            }
        } else {
            // With no payloads the whole row is redrawn, including a fresh GIF load.
            super.onBindViewHolder(holder, position, payloads)
        }


    }

    /**
     * Every row uses the same layout, and its resource id doubles as the view type.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_gif
    }

    override fun getItemCount(): Int {
        return gameResources.size
    }

    fun contains(gameResource: GameResource): Boolean {
        return gameResources.contains(gameResource)
    }

    fun addGameResource(gameResource: GameResource) {
        gameResources.add(gameResource)
        // lastIndex is the new item's position because the item was just appended.
        notifyItemInserted(gameResources.lastIndex)
    }

    /**
     * Replaces a vote equal to the given one or appends it, then requests a partial rebind. With
     * inProgress true the user's badge is dimmed until a later call with false fades it back in.
     * An unknown resourceId does nothing.
     */
    fun addNewVote(vote: Vote, resourceId: String, inProgress: Boolean = false) {
        gameResources.firstOrNull { it.id == resourceId }?.let {
            val index = gameResources.indexOf(it)
            if (index != -1) {
                val voteIndex = it.votes.indexOf(vote)
                if (voteIndex != -1) {
                    it.votes[voteIndex] = vote
                } else {
                    it.votes.add(vote)
                }
                notifyItemChanged(index, if (inProgress) UPDATES_VOTES_IN_PROGRESS else UPDATES_VOTES)
            }
        }
    }

    /**
     * Notifies only when an equal vote was found and removed; the REMOVE_VOTE payload hides only
     * the user's badge.
     */
    fun removeVote(vote: Vote, resourceId: String) {
        gameResources.firstOrNull { it.id == resourceId }?.let {
            val index = gameResources.indexOf(it)
            if (index != -1) {
                val voteIndex = it.votes.indexOf(vote)
                if (voteIndex != -1) {
                    it.votes.removeAt(voteIndex)
                    notifyItemChanged(index, REMOVE_VOTE)
                }
            }
        }
    }

    class GifViewHolder(itemView: View) : BindViewHolder<GameResource>(itemView) {

        var disposable: Disposable? = null
            private set
        private val dataManager: DataManager = DataManager()

        override fun bindTo(gameResource: GameResource) {
            // Badges are reset first because a recycled holder may still show the previous item's
            // votes or the dimmed alpha set by partialBindTo.
            itemView.ivUserVoteView.visibility = View.GONE
            itemView.ivUserVoteView.alpha = 1f
            itemView.ivPartnerVoteView.visibility = View.GONE

            // The logged-in user's votes go to the user badge and all others go to the partner
            // badge; if several votes map to one badge, the last in the list is shown.
            gameResource.votes.forEach { vote ->
                if (vote.userId == SharedPrefManager.loggedUserId) {
                    with(itemView.ivUserVoteView) {
                        setImageResource(vote.type.getDrawable())
                        visibility = View.VISIBLE
                    }
                } else {
                    with(itemView.ivPartnerVoteView) {
                        setImageResource(vote.type.getDrawable())
                        visibility = View.VISIBLE
                    }
                }
            }
            // subscribeOn applies upstream, so both the download and the byte conversion run on
            // the IO scheduler, while GifDrawable decoding in the success callback runs on the
            // main thread.
            disposable = dataManager
                    .loadGif(gameResource.url)
                    .map { it.byteStream().toByteArray() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        itemView.gifImageView.visibility = View.GONE
                        itemView.pbLoading.visibility = View.VISIBLE
                    }
                    .doOnTerminate {
                        itemView.pbLoading.visibility = View.GONE
                        itemView.gifImageView.visibility = View.VISIBLE
                    }
                    .subscribe({ bytes ->
                        val gifDrawable = GifDrawable(bytes)
                        itemView.gifImageView.setImageDrawable(gifDrawable)
                    }, { Log.e(Config.LOG_TAG, it.toString()) })

        }

        /**
         * Hides only the user's badge, leaving the partner badge as it is.
         */
        fun removeVote() {
            itemView.ivUserVoteView.visibility = View.GONE
        }

        /**
         * Redraws only the badges from the current votes without touching the GIF. inProgress dims
         * the user badge to 0.6; otherwise alpha animates to 1, which fades in a vote previously
         * shown as in progress.
         */
        fun partialBindTo(votes: MutableList<Vote>, inProgress: Boolean) {
            itemView.ivUserVoteView.visibility = View.GONE
            itemView.ivPartnerVoteView.visibility = View.GONE
            votes.forEach { vote ->
                if (vote.userId == SharedPrefManager.loggedUserId) {
                    with(itemView.ivUserVoteView) {
                        setImageResource(vote.type.getDrawable())
                        visibility = View.VISIBLE
                        if (inProgress) {
                            alpha = 0.6f
                        } else {
                            animate().alpha(1f).start()
                        }
                    }
                } else {
                    with(itemView.ivPartnerVoteView) {
                        setImageResource(vote.type.getDrawable())
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
