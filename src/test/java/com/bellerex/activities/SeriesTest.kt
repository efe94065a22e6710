/*
 * Robolectric tests of SeriesActivity, where tapping tiles toggles favourite series and the Done
 * menu item sends the pending changes to the local server. USER_ADDED_FAV_SERIES is set only when
 * a whole batch succeeds. The tests check it alongside the server's favourites, read with
 * favourites(). setUp signs Anna in and waits until the grid shows at least six tiles, because tap
 * looks up grid children that must already exist.
 */
package com.bellerex.activities

import `in`.srain.cube.views.GridViewWithHeaderAndFooter
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.shows
import com.bellerex.adapters.SeriesAdapter
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.LocalServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Both set in setUp and shared by tap and done.
     */
    private lateinit var series: SeriesActivity
    private lateinit var grid: GridViewWithHeaderAndFooter

    @Before
    fun setUp() {
        TestSupport.signIn("anna-facebook-token")
        series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        grid = series.findViewById(R.id.gridview)
        pumpUntil("the series grid") { grid.childCount >= 6 }
    }

    /**
     * A copy of Anna's favourites on the server, so later changes on the server do not alter a set
     * already compared.
     */
    private fun favourites() = server { users["u_anna"]!!.favoriteSeries.toSet() }

    /** The user taps the tile of the series [id]. */
    private fun tap(id: String) {
        val adapter = series.adapter as SeriesAdapter
        // Finds the adapter position by web id; first throws if no tile has that id.
        val position = (0 until adapter.count).first { adapter.getItem(it).webId == id }
        // Grid children exist only for visible rows, so the child index is the position minus
        // firstVisiblePosition.
        grid.performItemClick(grid.getChildAt(position - grid.firstVisiblePosition), position, 0)
    }

    private fun done() = shadowOf(series).clickMenuItem(R.id.action_account_update_done)

    @Test
    fun doneSendsEachChangeAndMarksTheFavouritesOnceAllSucceed() {
        // Anna starts with series_01 and series_03; the taps add 02 and 04 and remove 03, which
        // gives {01, 02, 04}.
        assertEquals(setOf("series_01", "series_03"), favourites())
        tap("series_02")
        tap("series_04")
        tap("series_03")
        done()
        pumpUntil("the saved favourites") { SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES) }
        assertEquals(setOf("series_01", "series_02", "series_04"), favourites())
        pumpUntil("the success snackbar") { shows(series, series.getString(R.string.series_updated_successful_text)) }
    }

    @Test
    fun nothingToSaveOrAFailedChangeLeavesTheFavouritesUnmarked() {
        done()
        // Done with no taps shows settings_update_failed rather than sending anything.
        pumpUntil("nothing to save") { shows(series, series.getString(R.string.settings_update_failed)) }

        // series_01 was dropped on another device meanwhile: its removal fails, the addition goes through.
        server { users["u_anna"]!!.favoriteSeries.remove("series_01") }
        tap("series_02")
        tap("series_01")
        done()
        // Removing 01 fails because the server no longer has it, while adding 02 still goes
        // through, and the flag stays false.
        pumpUntil("the failed removal") { shows(series, series.getString(R.string.error_something_wrong)) && "series_02" in favourites() }
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES))

        // Done again once the removal can go through: the retried batch and the next one each end in success.
        server { users["u_anna"]!!.favoriteSeries.add("series_01") }
        // No new taps here: Done retries the removal that failed, which now succeeds.
        done()
        pumpUntil("the retried batch") { SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES) && "series_01" !in favourites() }
        // Reset so that the next batch's success can be seen on its own.
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES, false)
        tap("series_04")
        done()
        pumpUntil("the next batch") { SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES) }
    }

    @Test
    fun leftDuringItsFirstLoadTheGridLoadsOnReturn() {
        val again = Robolectric.buildActivity(SeriesActivity::class.java)
        // Setup, pause and stop all run while LocalServer.lock is held, so the activity is left
        // while its first load is still outstanding.
        synchronized(LocalServer.lock) { again.setup().pause().stop() }
        again.restart().start().resume()
        // After restart the grid must still fill to at least six tiles.
        pumpUntil("the series on return") { again.get().findViewById<GridViewWithHeaderAndFooter>(R.id.gridview).childCount >= 6 }
    }
}
