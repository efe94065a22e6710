package com.bellerex.activities

import android.os.Looper
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.adapters.SeriesAdapter
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.LocalServer
import `in`.srain.cube.views.GridViewWithHeaderAndFooter
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private lateinit var series: SeriesActivity
    private lateinit var grid: GridViewWithHeaderAndFooter

    @Before
    fun setUp() {
        TestSupport.resetApp()
        TestSupport.startServer()
        TestSupport.signIn("anna-facebook-token")
        series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        grid = series.findViewById(R.id.gridview)
        pumpUntil("the series grid") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            grid.childCount >= 6
        }
    }

    @After
    fun tearDown() = LocalServer.stop()

    private fun favourites() = SettingsJobs.server { users["u_anna"]!!.favoriteSeries.toSet() }

    /** The user taps the tile of the series [id]. */
    private fun tap(id: String) {
        val adapter = series.adapter as SeriesAdapter
        val position = (0 until adapter.count).first { adapter.getItem(it).webId == id }
        grid.performItemClick(grid.getChildAt(position - grid.firstVisiblePosition), position, 0)
    }

    private fun done() = shadowOf(series).clickMenuItem(R.id.action_account_update_done)

    @Test
    fun doneSendsEachChangeAndMarksTheFavouritesOnceAllSucceed() {
        assertEquals(setOf("series_01", "series_03"), favourites())
        tap("series_02")
        tap("series_04")
        tap("series_03")
        done()
        pumpUntil("the saved favourites") { SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES) }
        assertEquals(setOf("series_01", "series_02", "series_04"), favourites())
        assertEquals(true, SettingsJobs.shows(series, SettingsJobs.string(R.string.series_updated_successful_text)))
    }

    @Test
    fun nothingToSaveOrAFailedChangeLeavesTheFavouritesUnmarked() {
        done()
        assertEquals(true, SettingsJobs.shows(series, SettingsJobs.string(R.string.settings_update_failed)))

        // series_01 was dropped on another device meanwhile: its removal fails, the addition goes through.
        SettingsJobs.server { users["u_anna"]!!.favoriteSeries.remove("series_01") }
        tap("series_02")
        tap("series_01")
        done()
        pumpUntil("the failed removal") { SettingsJobs.shows(series, SettingsJobs.string(R.string.error_something_wrong)) && "series_02" in favourites() }
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES))
    }
}
