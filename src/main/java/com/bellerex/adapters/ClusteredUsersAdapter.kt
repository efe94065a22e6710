/*
 * Lists the users of a map cluster in a RecyclerView, showing each user's name, age and avatar and
 * passing a tapped user to itemClickListener. The adapter keeps the caller's mutable list itself,
 * so clearList and appendList change that list and send the matching change notifications. Binding
 * hides the separator on the last row only, which is why appending also rebinds the row that was
 * last before.
 */
package com.bellerex.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.models.User

import de.hdodenhof.circleimageview.CircleImageView

class ClusteredUsersAdapter(private val context: Activity, private val mapClusteredUsers: MutableList<User>) : RecyclerView.Adapter<ClusteredUsersAdapter.ClusteredUserViewHolder>() {

    /**
     * Optional; while it is null, taps do nothing.
     */
    var itemClickListener: ((User) -> Unit)? = null

    override fun getItemCount(): Int {
        return mapClusteredUsers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClusteredUsersAdapter.ClusteredUserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clustered_user, parent, false)

        val holder = ClusteredUserViewHolder(view)

        view.setOnClickListener {
            // The position is read at tap time, not when the holder is created, because a holder
            // is reused for different rows.
            val position = holder.adapterPosition
            // A row being removed has no position left to open.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val user = mapClusteredUsers[position]

            itemClickListener?.invoke(user)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ClusteredUserViewHolder, position: Int) {
        val clusteredUser = mapClusteredUsers[position]
        populateItemFromUser(clusteredUser, holder, position)
    }

    private fun populateItemFromUser(user: User, holder: ClusteredUserViewHolder, pos: Int) {
        // An age of 0 is shown as the first name alone, not "name, 0".
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = if (user.age != 0) "${user.firstName}, ${user.age}" else user.firstName

        val imageUrl =  user.profileImageUrl
        val app = context.applicationContext as WinksApplication

        // One placeholder covers both loading and a failed load.
        app.picasso.load(imageUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.ivIcon))

        // last item in the list so dont show the separator at the very bottom
        if (pos == itemCount - 1) {
            // INVISIBLE rather than GONE keeps this row the same height as the others.
            holder.itemView.findViewById<TextView>(R.id.tvEmptyVerticalSeparator).visibility = View.INVISIBLE
        } else {
            // Set explicitly because a recycled holder may still have the separator hidden from a
            // time it was the last row.
            holder.itemView.findViewById<TextView>(R.id.tvEmptyVerticalSeparator).visibility = View.VISIBLE
        }
    }

    class ClusteredUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun clearList() {
        mapClusteredUsers.clear()
        notifyDataSetChanged()
    }

    fun appendList(clusteredUsers: List<User>) {
        val currentSize = mapClusteredUsers.size
        mapClusteredUsers.addAll(clusteredUsers)
        // Example: with 3 rows and 2 appended, positions 3 and 4 are inserted and row 2 is
        // rebound.
        notifyItemRangeInserted(currentSize, clusteredUsers.size)
        // The former last row is bound again to show its separator.
        if (currentSize > 0) notifyItemChanged(currentSize - 1)
    }
}
