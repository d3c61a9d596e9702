/*
 * Builds a ranking with two other players: b wins a one-vs-one that a leaves, and b becomes the
 * session user's friend. The ranking screen must then list all three players by rank and show the
 * session user's own position. The friends tab must list only b and the session user, with its own
 * header and the own-rank bar hidden.
 */
package com.mivania.ludokotlin.social

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.TestPlayer
import com.mivania.ludokotlin.activities.RankingActivity
import com.mivania.ludokotlin.model.MyUtils.UserUtils
import com.mivania.ludokotlin.runUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RankingJobTest {
    @Test
    fun allPlayersInRankOrderWithMyRankAndTheFriendsTab() {
        val home = home()
        val me = UserUtils.session
        val (a, b) = listOf(TestPlayer(), TestPlayer())
        // b wins a one-vs-one that a leaves
        for (p in listOf(a, b)) {
            // Both players create a quick one-vs-one with fee 500 and then search with their game
            // ids, so the server pairs them into one game.
            p.send("making_game", "onlineGameType" to 1, "quickMaster" to "quick", "fee" to 500)
            p.send("FindGame", "game_id" to p.await("making_game").getJSONObject("making_game").getString("game_id"))
        }
        // a leaves the game it was given, which decides it for b, who then receives GameResult.
        a.send("ExitOnlineGame", "game_id" to a.await("new game").getJSONObject("game").getString("game_id"))
        b.await("GameResult")
        // b is my friend
        b.send("friend_request", "to" to me.user_id)
        // Only the start of the alert, b's nickname, is matched.
        runUntil { alertMessage()?.startsWith(b.session.getString("nickname")) == true }
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        b.await("new_friend")
        val ranking = home.tap(R.id.ll_ranking, RankingActivity::class.java)
        val list = ranking.findViewById<RecyclerView>(R.id.rv_ranks)
        fun shown() = rows(list).map { it.text(R.id.tv_sno) + " " + it.text(R.id.tv_name) + " " + it.text(R.id.tv_rank) }
        val (na, nb) = listOf(a, b).map { it.session.getString("nickname") }
        // Each row reads position, name and rank; players with equal rank share position 2, and
        // the session user is listed before a.
        runUntil { shown() == listOf("1 $nb 1", "2 ${me.nickname} 0", "2 $na 0") }
        // The tv_sno outside the list shows the session user's own position.
        assertEquals("2", ranking.text(R.id.tv_sno))
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.rl_rank).visibility)
        ranking.findViewById<View>(R.id.rl_friends).performClick()
        assertEquals(listOf("1 $nb 1", "2 ${me.nickname} 0"), shown())
        assertEquals(ranking.getString(R.string.friends_rank), ranking.text(R.id.tv_header1))
        // On the friends tab the own-rank bar is INVISIBLE, so it keeps its space rather than
        // collapsing.
        assertEquals(View.INVISIBLE, ranking.findViewById<View>(R.id.rl_rank).visibility)
    }
}
