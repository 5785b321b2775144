/*
 * Drives SearchActivity as the home search bar starts it. It reads the hot-keyword and history tag
 * views and the result list's adapter straight from the views. open waits until the rank container
 * is visible, and search types into the search edit and fires the search action. The first test
 * covers hot keywords, an empty keyword, paging and a search with no hits. The second turns
 * ranking off in the cache and checks the history's limit, order, single removal and clearing.
 */
package com.selravel.facemaker.search

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.Host
import com.selravel.facemaker.R
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.search.SearchEmojInfo
import com.selravel.facemaker.home.pull
import com.selravel.facemaker.ui.search.SearchActivity
import com.selravel.facemaker.ui.search.getStartSearchIntent
import com.selravel.facemaker.view.search.SimpleSearchView
import com.selravel.facemaker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Search, as the Home tab's search bar opens it. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun hotKeywordsSearchWithPagingEmptyKeywordAndNothingFound() {
        // This screen stays open for the whole test; every search below runs in it.
        val screen = open()
        // Ranked by how often they were searched.
        assertEquals(listOf("开心", "好的", "猫"), tags(screen, R.id.hot_tag_view).take(3))
        tag(screen, R.id.hot_tag_view, "猫").performClick()
        waitUntil { results(screen).isNotEmpty() }
        // Clicking a hot tag searches its word and also puts the word in the search field.
        assertEquals(listOf("cat_happy.png", "cat_shake.gif", "cat_sleep.png"), results(screen))
        assertEquals("猫", screen.findViewById<SimpleSearchView>(R.id.search_view).getKeyWord())

        // Two spaces count as an empty keyword, which shows a toast asking for input.
        search(screen, "  ")
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())

        // 28 pictures are named *.png: a page of 20, then 8.
        search(screen, "png")
        waitUntil { results(screen).size == 20 }
        // After pull returns, the result count is checked with no wait, so the second page of 8 is
        // expected to be in place by then.
        pull(screen.findViewById<AbsListView>(R.id.list_view), screen.findViewById(R.id.smart_refresh_layout), -300f)
        assertEquals(28, results(screen).size)
        assertTrue(results(screen).all { it.endsWith(".png") })

        search(screen, "恐龙")
        // A search with no hits still enters history; its tag showing first marks the search as
        // done.
        waitUntil { tags(screen, R.id.history_tag_view).first() == "恐龙" }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_data_view).visibility)
        assertEquals(emptyList<String>(), results(screen))
        // History is newest first, and the blank keyword was not added.
        assertEquals(listOf("恐龙", "png", "猫"), tags(screen, R.id.history_tag_view))
        // Agreeing to rank is the default: what was searched now ranks.
        assertTrue("png" in tags(open(), R.id.hot_tag_view))
    }

    @Test
    fun historyKeepsTheTenNewestOnceEachAndClearsWhileUnrankedSearchesStayOffTheRank() {
        // Saved before the screen opens, so these searches stay off the hot list, which is checked
        // at the end.
        app.getModel(SettingCacheModel::class.java).saveState("cache_agree_to_rank", false)
        val screen = open()
        // Eleven words, one more than the ten the history keeps.
        val words = (1..8).map { "词$it" } + listOf("猫", "开心", "狗")
        // Each search waits for its word to head the history before the next starts, so the order
        // is fixed.
        words.forEach { search(screen, it); waitUntil { tags(screen, R.id.history_tag_view).firstOrNull() == it } }
        // Dropping the oldest word and reversing gives the ten newest, newest first, ending with
        // 词2.
        val kept = words.drop(1).reversed()
        assertEquals(kept, tags(screen, R.id.history_tag_view))
        // Searched again from the history: it keeps its place.
        tag(screen, R.id.history_tag_view, "猫").performClick()
        waitUntil { results(screen) == listOf("cat_happy.png", "cat_shake.gif", "cat_sleep.png") }
        assertEquals(kept, tags(screen, R.id.history_tag_view))
        // Each history tag has its own close button; pressing it removes only that word.
        tag(screen, R.id.history_tag_view, "词2").findViewById<View>(R.id.search_close_btn).performClick()
        // Checked on a newly opened screen, so the removal was saved, not only hidden.
        assertEquals(kept - "词2", tags(open(), R.id.history_tag_view))

        // Clearing asks for confirmation; the positive button of the latest dialog confirms it.
        screen.findViewById<View>(R.id.clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The history container hides once the history is cleared.
        waitUntil { screen.findViewById<View>(R.id.history_container).visibility == View.GONE }
        val again = open()
        assertEquals(emptyList<String>(), tags(again, R.id.history_tag_view))
        // None of the eight numbered words reached the hot list, since ranking was off.
        assertTrue(tags(again, R.id.hot_tag_view).none { it in words.take(8) })
    }

    /**
     * Returns only after the rank container is visible, so the hot tags are loaded before the
     * caller reads them.
     */
    private fun open(): Activity = Robolectric.buildActivity(SearchActivity::class.java, getStartSearchIntent(app)).setup().get()
        .also { s -> waitUntil { s.findViewById<View>(R.id.rank_container).visibility == View.VISIBLE } }

    /** Types the keyword and presses the keyboard's search key. */
    private fun search(screen: Activity, keyword: String) {
        val edit = screen.findViewById<SimpleSearchView>(R.id.search_view).searchEdit
        edit.setText(keyword)
        // The search reads the edit's text when the action fires, so the text is set first.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Each child of the tag view holds its word in R.id.search_key; the list follows child order.
     */
    private fun tags(screen: Activity, id: Int): List<String> = screen.findViewById<ViewGroup>(id)
        .let { v -> (0 until v.childCount).map { v.getChildAt(it).findViewById<TextView>(R.id.search_key).text.toString() } }

    /**
     * first throws NoSuchElementException when no tag shows the given text.
     */
    private fun tag(screen: Activity, id: Int, text: String): View = screen.findViewById<ViewGroup>(id)
        .let { v -> (0 until v.childCount).map { v.getChildAt(it) }.first { it.findViewById<TextView>(R.id.search_key).text == text } }

    /**
     * Reads names from the adapter, not from the visible rows, so items scrolled off the screen
     * count too.
     */
    private fun results(screen: Activity): List<String> = screen.findViewById<AbsListView>(R.id.list_view).adapter
        .let { a -> (0 until a.count).map { (a.getItem(it) as SearchEmojInfo).name } }
}
