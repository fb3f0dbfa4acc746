/*
 * Tests OrganizeReview's grouping and selection, OrganizeJson's plan and result reading, and
 * OrganizeClient's error mapping and run following, all without a server. Plans are built from
 * JSON strings through OrganizeJson.plan. OrganizeClient is given the Api class below, whose plan,
 * apply, runs and undo throw fixed errors while run answers from a list of polls. Each toggle,
 * selectAll or withPlan returns a review that the tests reassign or chain.
 */
package com.jalnevia.strata.organize

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.organize.OrganizeReview.Check
import com.jalnevia.strata.organize.OrganizeReview.GroupKind
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the review, the plan reader and the run follower rest on. */
class OrganizeRulesTest {
    /**
     * Wraps ops in a plan at the given revision scoped to Scope; !! fails the test when the reader
     * rejects the whole plan.
     */
    private fun plan(revision: Int, vararg ops: String): OrganizePlan =
        OrganizeJson.plan(JsonParser.parseString("""{"revision":$revision,"path":"Scope","ops":[${ops.joinToString(",")}]}""").asJsonObject)!!

    /**
     * The four ops are a move into a new folder B, a move into the existing folder a, a rename in
     * place, and a duplicate to trash with size 7.
     */
    private val toNew = """{"op_id":"n","kind":"move","path":"Scope/x.jpg","to":"Scope/B/x.jpg","new_folder":true}"""
    private val toOld = """{"op_id":"o","kind":"move","path":"Scope/y.jpg","to":"Scope/a/y.jpg","folder":"Scope/a"}"""
    private val rename = """{"op_id":"r","kind":"move","path":"Scope/z.txt","to":"Scope/2024 z.txt"}"""
    private val dup = """{"op_id":"d","kind":"trash","path":"Scope/z2.txt","duplicate_of":"Scope/z.txt","size":7}"""

    @Test
    fun reviewGroupsNewFoldersFirstThenFoldersThenRenameAndDuplicates() {
        // The input order is dup, rename, toOld, toNew. The groups still come out NEW_FOLDER,
        // FOLDER, RENAME, DUPLICATES, named by the target folder's last segment or left empty.
        val groups = OrganizeReview.of(plan(1, dup, rename, toOld, toNew)).groups
        assertEquals(listOf(GroupKind.NEW_FOLDER, GroupKind.FOLDER, GroupKind.RENAME, GroupKind.DUPLICATES), groups.map { it.kind })
        assertEquals(listOf("B", "a", "", ""), groups.map { it.folder })
        assertEquals(listOf("n", "o", "r", "d"), groups.flatMap { g -> g.ops.map { it.opId } })
    }

    @Test
    fun selectionStartsWithoutDuplicatesAndTogglesByGroupAndWhole() {
        var review = OrganizeReview.of(plan(1, toNew, toOld, rename, dup))
        // Duplicates start unselected, so d is missing.
        assertEquals(listOf("n", "o", "r"), review.applyIds())
        review = review.toggle("n")
        val newFolder = review.groups.first()
        assertEquals(Check.NONE, review.check(newFolder))
        // toggleGroup on a group with nothing selected selects all of it, and a second call clears
        // it.
        review = review.toggleGroup(newFolder.key)
        assertEquals(Check.ALL, review.check(newFolder))
        review = review.toggleGroup(newFolder.key)
        assertEquals(Check.NONE, review.check(newFolder))
        // selectAll(true) still leaves the duplicate out.
        assertEquals(listOf("n", "o", "r"), review.selectAll(true).applyIds())
        assertEquals(emptyList<String>(), review.toggle("d").selectAll(false).applyIds())
        // Counts after selecting only d and r; the last field, 7, matches the duplicate's size.
        assertEquals(OrganizeReview.Counts(2, 0, 1, 1, 7), review.selectAll(false).toggle("d").toggle("r").counts)
    }

    @Test
    fun newerPlanKeepsSurvivingChoicesAndAnOlderOneIsIgnored() {
        // Revision 2 with both n and o deselected.
        val review = OrganizeReview.of(plan(2, toNew, toOld)).toggle("n").toggle("o")
        // An older revision returns the very same review.
        assertSame(review, review.withPlan(plan(1, toNew)))
        // Revision 3 keeps n deselected, drops o along with its op, and selects the new rename r
        // by default.
        assertEquals(listOf("r"), review.withPlan(plan(3, toNew, rename)).applyIds())
    }

    @Test
    fun planReaderDropsBrokenOpsAndFillsDefaults() {
        // Dropped: a second op with id n, a move without to, and the unknown kind copy; the first
        // n and the trash t survive.
        val read = plan(1, toNew, """{"op_id":"n","kind":"trash","path":"Scope/again"}""",
            """{"op_id":"m","kind":"move","path":"Scope/no-target"}""", """{"op_id":"k","kind":"copy","path":"Scope/k","to":"Scope/K"}""",
            """{"op_id":"t","kind":"trash","path":"Scope/t"}""")
        assertEquals(listOf("n", "t"), read.ops.map { it.opId })
        val (move, trash) = read.ops
        // A move takes name and newName from its path, is moved but not renamed, and starts
        // selected. A trash starts unselected, with by set to rules.
        assertEquals(listOf("x.jpg", "x.jpg", "true", "false", "true"),
            listOf(move.name, move.newName, "${move.moved}", "${move.renamed}", "${move.selected}"))
        assertEquals(listOf("t", "false", "rules"), listOf(trash.name, "${trash.selected}", trash.by))
        val result = OrganizeJson.result(JsonParser.parseString("""{"applied":-3,"skipped":[1,2]}""").asJsonObject)
        // applied −3 reads as 0, and skipped counts its two elements.
        assertEquals(listOf(0, 2), listOf(result.applied, result.skipped))
    }

    /** An OrganizeApi whose run poll answers from [polls] in turn. */
    private class Api(private vararg val polls: () -> JsonObject) : OrganizeApi {
        var calls = 0
        /**
         * calls advances before the poll runs, so a poll that throws still counts.
         */
        override suspend fun run(runId: String): JsonObject = polls[calls++]()
        /**
         * Each call other than run throws a fixed status and code, which the client test below
         * maps one by one.
         */
        override suspend fun plan(request: JsonObject): JsonObject = throw StrataApiException(404, null, "off")
        override suspend fun apply(request: JsonObject): JsonObject = throw StrataApiException(404, "not_found", "gone")
        override suspend fun runs(): JsonObject = throw StrataApiException(404, OrganizeClient.CODE_FEATURE_DISABLED, "off")
        override suspend fun undo(request: JsonObject): JsonObject = throw StrataApiException(409, OrganizeClient.CODE_UNDO_EXPIRED, "late")
        override suspend fun cancelJob(request: JsonObject): JsonObject = JsonObject()
    }

    private fun state(s: String): () -> JsonObject = { JsonParser.parseString("""{"run":{"run_id":"r1","state":"$s"}}""").asJsonObject }
    private val down: () -> JsonObject = { throw IOException("down") }

    private fun failure(call: suspend () -> Unit): Throwable? = runCatching { runBlocking { call() } }.exceptionOrNull()

    @Test
    fun clientTellsUnavailableFromOtherErrorsAndFollowsThroughShortOutages() {
        val client = OrganizeClient(Api())
        // A 404 from plan without a code, and the feature-disabled code from runs, both surface as
        // OrganizeUnavailableException.
        assertTrue(failure { client.start(OrganizeOptions("Scope")) } is OrganizeUnavailableException)
        assertTrue(failure { client.history() } is OrganizeUnavailableException)
        // Other codes pass through as StrataApiException with their code kept.
        assertEquals("not_found", (failure { client.apply("r1", listOf("a")) } as StrataApiException).code)
        assertEquals(OrganizeClient.CODE_UNDO_EXPIRED, (failure { client.undo("r1") } as StrataApiException).code)

        // Runs of three failed polls between successes are ridden out until the run reaches
        // applied.
        val patient = Api(state("applying"), down, down, down, state("applying"), down, down, down, state("applied"))
        // pollMs = 1 keeps the waits between polls short.
        assertEquals("applied", runBlocking { OrganizeClient(patient).follow("r1", setOf("applying"), pollMs = 1) }.run.state)
        // Four failed polls in a row end the follow with the IOException, after five calls in all.
        val broken = Api(state("applying"), down, down, down, down)
        assertTrue(failure { OrganizeClient(broken).follow("r1", setOf("applying"), pollMs = 1) } is IOException)
        assertEquals(5, broken.calls)
    }
}
