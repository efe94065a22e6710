/*
 * Feeds a RecyclerView grid with four kinds of tiles (nearby users, neighbourhood users, places
 * and text separators) held in the gridTiles list. getItemViewType maps each tile's gridTileType
 * to an integer id, onCreateViewHolder inflates the matching layout and attaches a click handler,
 * and onBindViewHolder casts the holder by that same id and fills it. User images are sized from
 * the screen width and the tile's column span, and place tiles fill the width at 16:9. All images
 * load asynchronously through the application's Picasso instance, whose callbacks toggle the
 * progress bar and label. setTiles, addTiles and clearTiles change the list first and then notify
 * the adapter, so RecyclerView reads the new count.
 */
package com.bellerex.home

import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.models.Place
import com.bellerex.models.User

import jp.wasabeef.picasso.transformations.BlurTransformation

import kotlinx.android.synthetic.main.item_nearby_user_tile.view.*
import kotlinx.android.synthetic.main.item_neighbor_tile.view.*
import kotlinx.android.synthetic.main.item_place_tile.view.*
import kotlinx.android.synthetic.main.item_separator_tile.view.*

class GridTilesAdapter(
    private val context: Context,
    gridTiles: List<GridTile>,
    private val screenWidth: Int,
    private val gridColumns: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Read only when a tile is clicked, so it may be set before or after holders exist; while
    // null, clicks do nothing.
    private var listener: GridTileItemClickListener? = null
    private var placeTransitionName: String? = null
    private var userTransitionName: String? = null
    // Positions index this list directly; changing it outside setTiles, addTiles or clearTiles
    // sends no notification to the RecyclerView.
    val gridTiles = arrayListOf<GridTile>()
    private val layoutInflater = LayoutInflater.from(context)

    // View type ids produced by getItemViewType and matched in onCreateViewHolder and
    // onBindViewHolder, so each must differ from the others.
    companion object {
        private val NEARBY_USER_TILE = 0
        private var FAR_USER_TILE = 1
        private var PLACE_TILE = 2
        private var SEPARATOR_TILE = 3
    }

    // The elements are copied into the adapter's own list, so later changes to the caller's list
    // do not reach the adapter.
    init {
        this.gridTiles.addAll(gridTiles)
    }

    fun getListener(): GridTileItemClickListener? {
        return listener
    }

    fun setOnItemClickListener(listener: GridTileItemClickListener) {
        this.listener = listener
    }

    // getItemViewType only yields the four ids below, so the null branch is reached only for an id
    // outside them.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            NEARBY_USER_TILE -> return createNearbyUserHolder(parent)
            FAR_USER_TILE -> return createFarUserHolder(parent)
            PLACE_TILE -> return createPlaceHolder(parent)
            SEPARATOR_TILE -> return createSeparatorHolder(parent)
        }
        return null
    }

    // The view type is recomputed from the same tile, so each cast matches the holder class that
    // onCreateViewHolder built for that id.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tile = gridTiles[position]
        val itemViewType = getItemViewType(position)
        when {
            itemViewType == NEARBY_USER_TILE -> bindUserViewHolder(
                holder as UserViewHolder,
                tile.user,
                position
            )
            itemViewType == FAR_USER_TILE -> bindFarUserViewHolder(
                holder as FarUserViewHolder,
                tile.user,
                position
            )
            itemViewType == PLACE_TILE -> bindPlaceViewHolder(holder as PlaceViewHolder, tile.place)
            itemViewType == SEPARATOR_TILE -> bindSeparatorViewHolder(
                holder as SeparatorViewHolder,
                tile.separator
            )
        }
    }

    // Does nothing when user is null.
    private fun bindUserViewHolder(itemHolder: UserViewHolder, user: User?, position: Int) {
        if (user != null) {
            val calculatedWidth = getImageSize(position)
            // View.width is 0 until the first layout pass, so the first bind always sets the
            // width; later binds change the params only when the computed width differs.
            if (itemHolder.itemView.ivNearbyUserProfileImage.width != calculatedWidth) {
                val params = itemHolder.itemView.ivNearbyUserProfileImage.layoutParams as FrameLayout.LayoutParams
                params.width = calculatedWidth
                itemHolder.itemView.ivNearbyUserProfileImage.layoutParams = params
            }
            val nameAndAge = getNameAndAgeText(user)
            itemHolder.itemView.tvNearbyUserName.text = nameAndAge
            val url = user.profileImageUrl
            val applicationContext = context.applicationContext as WinksApplication
            // Tagging with the context groups these requests so they can be paused or cancelled
            // together; the placeholder shows while loading and also on failure.
            val requestCreator: RequestCreator = applicationContext.picasso
                .load(url)
                .placeholder(R.drawable.grid_item_placeholder)
                .error(R.drawable.grid_item_placeholder)
                .tag(context)
            // transform adds to the same builder, so its return value need not be kept.
            if (user.isBlurred) {
                requestCreator.transform(BlurTransformation(context))
            }
            // On failure the name label is hidden along with the progress bar, leaving only the
            // placeholder.
            requestCreator.into(itemHolder.itemView.ivNearbyUserProfileImage, object : Callback {
                override fun onSuccess() {
                    itemHolder.itemView.pbNearbyUser.visibility = View.INVISIBLE
                    itemHolder.itemView.tvNearbyUserName.visibility = View.VISIBLE
                }

                override fun onError() {
                    itemHolder.itemView.tvNearbyUserName.visibility = View.INVISIBLE
                    itemHolder.itemView.pbNearbyUser.visibility = View.INVISIBLE
                }
            })
        }
    }

    // For example, with gridColumns 4, a span of 2 and screenWidth 1080, widthRatio is 2 and the
    // image is 540 wide; a span equal to gridColumns gives the full screen width.
    private fun getImageSize(position: Int): Int {
        val widthRatio = gridColumns / getItemColumnSpan(position)
        return screenWidth / widthRatio
    }

    // A first name with age 25 yields the name followed by ", 25"; under 18 only the first name is
    // returned.
    private fun getNameAndAgeText(user: User): String {
        var nameAndAge = user.firstName
        // The age is shown only for adults
        if (user.age >= 18) {
            nameAndAge = nameAndAge + ", " + user.age
        }
        return nameAndAge
    }

    private fun bindPlaceViewHolder(itemHolder: PlaceViewHolder, place: Place?) {
        if (place != null) {
            // Integer division runs first: 1080 / 16 is 67, times 9 gives 603.
            val height = screenWidth / 16 * 9
            val params = AbsListView.LayoutParams(screenWidth, height)
            itemHolder.itemView.flParentContainer.layoutParams = params
            itemHolder.itemView.tvPlaceName.text = place.name
            val url = place.profileImageUrl
            val applicationContext = context.applicationContext as WinksApplication
            applicationContext.picasso
                .load(url)
                .placeholder(R.drawable.grid_item_placeholder)
                .error(R.drawable.grid_item_placeholder)
                .tag(context)
                .into(itemHolder.itemView.ivPlaceImage, object : Callback {
                    override fun onSuccess() {
                        itemHolder.itemView.pbPlace.visibility = View.INVISIBLE
                        itemHolder.itemView.tvPlaceName.visibility = View.VISIBLE
                    }

                    override fun onError() {
                        itemHolder.itemView.pbPlace.visibility = View.INVISIBLE
                        itemHolder.itemView.tvPlaceName.visibility = View.INVISIBLE
                    }
                })
        }
    }

    private fun bindSeparatorViewHolder(itemHolder: SeparatorViewHolder, separator: Separator?) {
        if (separator != null) {
            itemHolder.itemView.tvSeparatorText.text = separator.separatorText
        }
    }

    // Same steps as bindUserViewHolder, applied to the neighbour tile layout's views.
    private fun bindFarUserViewHolder(itemHolder: FarUserViewHolder, user: User?, position: Int) {
        if (user != null) {
            val calculatedWidth = getImageSize(position)
            if (itemHolder.itemView.ivFarUserProfileImage.width != calculatedWidth) {
                val params =
                    itemHolder.itemView.ivFarUserProfileImage.layoutParams as FrameLayout.LayoutParams
                params.width = calculatedWidth
                itemHolder.itemView.ivFarUserProfileImage.layoutParams = params
            }
            val nameAndAge = getNameAndAgeText(user)
            itemHolder.itemView.tvFarUserName.text = nameAndAge
            val url = user.profileImageUrl
            val applicationContext = context.applicationContext as WinksApplication
            val requestCreator: RequestCreator = applicationContext.picasso
                .load(url)
                .placeholder(R.drawable.grid_item_placeholder)
                .error(R.drawable.grid_item_placeholder)
                .tag(context)
            if (user.isBlurred) {
                requestCreator.transform(BlurTransformation(context))
            }
            requestCreator.into(itemHolder.itemView.ivFarUserProfileImage, object : Callback {
                override fun onSuccess() {
                    itemHolder.itemView.pbFarUser.visibility = View.INVISIBLE
                    itemHolder.itemView.tvFarUserName.visibility = View.VISIBLE
                }

                override fun onError() {
                    itemHolder.itemView.pbFarUser.visibility = View.INVISIBLE
                    itemHolder.itemView.tvFarUserName.visibility = View.INVISIBLE
                }
            })
        }
    }

    // Out-of-range positions, or an empty list, fall back to the full gridColumns span.
    fun getItemColumnSpan(position: Int): Int {
        return if (position < itemCount && itemCount > 0) {
            getItem(position).columnsSpanSize
        } else {
            gridColumns
        }
    }

    fun getItem(position: Int): GridTile {
        return gridTiles[position]
    }

    // Replaces every tile; notifyDataSetChanged makes the RecyclerView rebind all visible holders.
    fun setTiles(tiles: List<GridTile>) {
        gridTiles.clear()
        gridTiles.addAll(tiles)
        notifyDataSetChanged()
    }

    // The old size is captured before addAll so the inserted range starts at the previous end:
    // with 10 tiles, adding 5 notifies positions 10 to 14.
    fun addTiles(tiles: List<GridTile>) {
        val size = gridTiles.size
        gridTiles.addAll(tiles)
        notifyItemRangeInserted(size, tiles.size)
    }

    fun clearTiles() {
        gridTiles.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return gridTiles.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        when (item.gridTileType) {
            GridTile.GridTileType.NEARBY_USER -> return NEARBY_USER_TILE
            GridTile.GridTileType.NEIGHBOURHOOD_USER -> return FAR_USER_TILE
            GridTile.GridTileType.PLACE -> return PLACE_TILE
            GridTile.GridTileType.SEPARATOR -> return SEPARATOR_TILE
        }
        return NEARBY_USER_TILE
    }

    private fun createFarUserHolder(parent: ViewGroup): FarUserViewHolder {
        val view = layoutInflater.inflate(R.layout.item_neighbor_tile, parent, false)
        val holder = FarUserViewHolder(view)
        // Transition names exist only from API 21, and are applied only when a name has been set.
        if (userTransitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.ivFarUserProfileImage.transitionName = userTransitionName
        }
        // adapterPosition is read at click time, so it reflects insertions made after binding; it
        // is RecyclerView.NO_POSITION if the holder has been removed.
        holder.itemView.setOnClickListener {
            if (listener != null) {
                listener!!.onNeighbourhoodUserClickAtPosition(
                    holder.adapterPosition,
                    it.ivFarUserProfileImage
                )
            }
        }
        return holder
    }

    private fun createNearbyUserHolder(parent: ViewGroup): UserViewHolder {
        val view = layoutInflater.inflate(R.layout.item_nearby_user_tile, parent, false)
        val holder = UserViewHolder(view)
        if (userTransitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.ivNearbyUserProfileImage.transitionName = userTransitionName
        }
        holder.itemView.setOnClickListener {
            if (listener != null) {
                listener!!.onUserClickAtPosition(
                    holder.adapterPosition,
                    it.ivNearbyUserProfileImage
                )
            }
        }
        return holder
    }

    private fun createPlaceHolder(parent: ViewGroup): PlaceViewHolder {
        val view = layoutInflater.inflate(R.layout.item_place_tile, parent, false)
        val holder = PlaceViewHolder(view)
        if (placeTransitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.ivPlaceImage.transitionName = placeTransitionName
        }
        holder.itemView.setOnClickListener {
            if (listener != null) {
                listener!!.onPlaceClickAtPosition(
                    holder.adapterPosition,
                    it.ivPlaceImage
                )
            }
        }
        return holder
    }

    // Separator tiles get no click listener.
    private fun createSeparatorHolder(parent: ViewGroup): SeparatorViewHolder {
        val view = layoutInflater.inflate(R.layout.item_separator_tile, parent, false)
        return SeparatorViewHolder(view)
    }

    // Each callback receives the clicked position and that tile's image view, the same view that
    // may carry a transition name.
    interface GridTileItemClickListener {
        fun onUserClickAtPosition(position: Int, imageView: View)
        fun onNeighbourhoodUserClickAtPosition(position: Int, imageView: View)
        fun onPlaceClickAtPosition(position: Int, imageView: View)
    }

    class UserViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }

    class FarUserViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }

    class PlaceViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }

    class SeparatorViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }
}
