/*
 * Robolectric tests of three helpers. The first checks when the endless-scroll listener asks for
 * the next page. The second checks how network errors are told apart from HTTP error answers. The
 * third checks that DateHelper formats and computes in UTC whatever the device time zone is.
 */
package com.bellerex

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.bellerex.data.DataManager
import com.bellerex.helpers.DateHelper
import com.bellerex.listeners.EndlessRecyclerViewScrollListener
import com.bellerex.server.LocalServer
import com.bellerex.utilities.isNetworkError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Before
    fun setUp() = TestSupport.resetApp()

    @Test
    fun endlessScrollAsksForEachNextPageOnceNearTheEnd() {
        val context = RuntimeEnvironment.getApplication()
        // getItemCount reads this variable, so show() can change the list's size.
        var items = 30
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            // Each row is 100 px tall, so the 1000 px tall list shows ten rows at a time.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(320, 100) }) {}
        }
        val manager = LinearLayoutManager(context)
        val asked = mutableListOf<Pair<Int, Int>>()
        val list = RecyclerView(context)
        list.layoutManager = manager
        list.adapter = adapter
        list.addOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) { asked += page to totalItemsCount }
        })
        // Measures and lays out the list by hand at 320×1000 px, so rows exist before each scroll.
        fun show(count: Int) {
            items = count
            adapter.notifyDataSetChanged()
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 320, 1000)
        }

        show(30)
        list.scrollBy(0, 100) // items 1-10 of 30 in sight
        assertEquals(emptyList<Pair<Int, Int>>(), asked)
        // After 1600 px the last row in sight is item 25. Only five of the 30 remain, so page 2 is
        // asked for with the count 30.
        list.scrollBy(0, 1500) // 16-25 in sight: within 5 of the end
        // The count is still 30, so the listener waits for the list to grow before asking again.
        list.scrollBy(0, 100) // page 2 not there yet: no second request
        assertEquals(listOf(2 to 30), asked)
        show(40)
        // 2600 px scrolled in total: item 35 of 40 is in sight, again five from the end, so page 3
        // is asked for with 40.
        list.scrollBy(0, 1000)
        assertEquals(listOf(2 to 30, 3 to 40), asked)
        show(30) // the list was loaded anew: pages count from 1 again
        // The count fell from 40 back to 30, which the listener treats as a fresh list. With 30
        // rows the list scrolls at most 2000 px, so the end is in sight and page 2 is asked for
        // once more.
        list.scrollBy(0, -100)
        assertEquals(listOf(2 to 30, 3 to 40, 2 to 30), asked)
    }

    @Test
    fun networkErrorsAreToldFromServerAnswers() {
        // no server listening: the connection is refused
        val down = DataManager().getLoggedUser(fromNetwork = true).test().awaitDone(10, TimeUnit.SECONDS).errors().single()
        assertTrue(isNetworkError(down))
        assertTrue(down.isNetworkError())

        TestSupport.startServer()
        try {
            // the server answers, but refuses a call without a token
            val refused = DataManager().getLoggedUser(fromNetwork = true).test().awaitDone(10, TimeUnit.SECONDS).errors().single()
            // A 401 reply is an answer from the server, so neither form of the check calls it a
            // network error.
            assertEquals(401, (refused as HttpException).code())
            assertFalse(isNetworkError(refused))
            assertFalse(refused.isNetworkError())
        } finally {
            // Stopped in finally so that later tests do not find a server on the port.
            LocalServer.stop()
        }
    }

    @Test
    fun serverDatesAreUtcWhateverTheDeviceZone() {
        val zone = TimeZone.getDefault()
        // A zone far from UTC makes any use of the device zone show up as a wrong hour in the
        // strings below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            assertEquals("2017-06-01T12:00:00.000Z", DateHelper.convertDateToISODateTimeString(Date(1496318400000)))
            // 90,000 ms is one minute and 30 seconds added to the time. A null time gives null.
            assertEquals("2017-06-01T12:01:30.000Z", DateHelper.addMillisToDateTime("2017-06-01T12:00:00.000Z", 90_000))
            assertEquals(null, DateHelper.addMillisToDateTime(null, 90_000))

            val now = System.currentTimeMillis()
            // Started 60 s ago with a 600 s duration, about 540,000 ms are left. The range allows
            // up to 10 s for the test to run.
            val left = DateHelper.calculateRemainingTimeFromDateTimeAndDuration(DateHelper.convertDateToISODateTimeString(Date(now - 60_000)), 600_000)
            assertTrue("left $left ms", left in 530_000..540_000)
            // One millisecond past the end gives 0, not a negative value. A null start also gives
            // 0.
            assertEquals(0L, DateHelper.calculateRemainingTimeFromDateTimeAndDuration(DateHelper.convertDateToISODateTimeString(Date(now - 600_001)), 600_000))
            assertEquals(0L, DateHelper.calculateRemainingTimeFromDateTimeAndDuration(null, 600_000))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
