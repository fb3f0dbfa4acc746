package com.jalnevia.strata.organize

/**
 * The review screen's row model + selection. A pure value type (no Android);
 * a holder just keeps one and swaps it on change.
 *
 * `changes` are grouped by **destination folder**: each header shows the
 * folder where the files are *going*, its path relative to the scope folder
 * ("" = its root), with *rename* in place and *duplicates* in their own
 * groups. The destination is the proposed folder when there is one, else the
 * folder of the op's target path. Selection is a per-op override on the
 * planner's default, toggled per row or per group; apply sends only the
 * selected ids.
 */
class OrganizeReview private constructor(
    val plan: OrganizePlan,
    private val chosen: Map<String, Boolean>,
) {
    /** Why a group's changes are being made. */
    enum class GroupKind { NEW_FOLDER, FOLDER, RENAME, DUPLICATES }

    /** A grouped run of [ops]: a folder header, or the synthetic Rename/Duplicates header. */
    data class Group(
        val key: String,
        val kind: GroupKind,
        /** Path relative to the scope folder, "" when [kind] is RENAME/DUPLICATES. */
        val folder: String,
        val ops: List<OrganizeOp>,
    )

    /** Counts over the selected ops. */
    data class Counts(
        val changes: Int,
        val moves: Int,
        val renames: Int,
        val duplicates: Int,
        val duplicateBytes: Long,
    )

    /** Tri-state header checkbox. */
    enum class Check { ALL, SOME, NONE }

    /** A flat list row — a collapsible group header, or a change inside it. */
    sealed class Row {
        data class Header(
            val group: Group,
            val check: Check,
            val selected: Int,
            val collapsed: Boolean,
        ) : Row()

        data class Change(val op: OrganizeOp, val checked: Boolean, val groupKey: String) : Row()
    }

    /** Review groups, sorted + built once (derived from [plan]). */
    val groups: List<Group> by lazy { group(plan) }

    /** The effective (de)selection of [op]: a user override, else the planner default. */
    fun isSelected(op: OrganizeOp): Boolean = chosen[op.opId] ?: op.selected

    /** The selected ops — exactly what apply will stage. */
    val selectedOps: List<OrganizeOp> get() = plan.ops.filter(::isSelected)

    val selectedCount: Int get() = selectedOps.size

    val counts: Counts
        get() {
            val sel = selectedOps
            val changes = sel.filter { !it.isTrash }
            val dups = sel.filter { it.isTrash }
            return Counts(
                changes = sel.size,
                moves = changes.count { it.moved },
                renames = changes.count { it.renamed },
                duplicates = dups.size,
                duplicateBytes = dups.sumOf { it.size },
            )
        }

    fun check(group: Group): Check {
        val sel = group.ops.count(::isSelected)
        return when (sel) {
            0 -> Check.NONE
            group.ops.size -> Check.ALL
            else -> Check.SOME
        }
    }

    /**
     * The flat, collapsible row list for the review: each [Group] as a header
     * ([Row.Header]) followed by its change rows ([Row.Change]) unless it's in
     * [collapsed] (the group keys the user folded away).
     */
    fun rows(collapsed: Set<String> = emptySet()): List<Row> =
        buildList {
            for (g in groups) {
                val isCollapsed = g.key in collapsed
                add(Row.Header(group = g, check = check(g), selected = g.ops.count(::isSelected), collapsed = isCollapsed))
                if (!isCollapsed) {
                    for (op in g.ops) add(Row.Change(op = op, checked = isSelected(op), groupKey = g.key))
                }
            }
        }

    /** Flip one op's selection (the per-file checkbox). */
    fun toggle(opId: String): OrganizeReview {
        val op = plan.ops.firstOrNull { it.opId == opId } ?: return this
        return OrganizeReview(plan, chosen + (opId to !isSelected(op)))
    }

    /** Select-all / deselect-all the ops in group [key] (the group checkbox). */
    fun toggleGroup(key: String): OrganizeReview {
        val g = groups.firstOrNull { it.key == key } ?: return this
        val selectAll = check(g) != Check.ALL // not-all -> select all; all -> deselect all
        return OrganizeReview(plan, chosen + g.ops.associate { it.opId to selectAll })
    }

    /**
     * Set every op's selection at once. Deselect-all (`on == false`)
     * deselects *everything* including duplicates; select-all selects only the
     * non-dup ops **unless** [includeDuplicates], which selects the whole plan.
     */
    fun selectAll(on: Boolean, includeDuplicates: Boolean = false): OrganizeReview =
        OrganizeReview(plan, chosen + plan.ops
            .filter { includeDuplicates || !(it.isTrash && on) }
            .associate { it.opId to on })

    /**
     * Carry selection overrides onto a [newer] plan: keep the choice for ops
     * whose id survives; ops new to the plan take their default. A stale
     * (older revision) plan is ignored.
     */
    fun withPlan(newer: OrganizePlan): OrganizeReview {
        if (newer.revision < plan.revision) return this
        val surviving = newer.ops.map { it.opId }.toHashSet()
        val kept = chosen.filterKeys { it in surviving }
        return OrganizeReview(newer, kept)
    }

    /** The ids to send on apply — the selected ops. */
    fun applyIds(): List<String> = selectedOps.map { it.opId }

    fun relative(path: String?): String = relativeTo(plan.path, path)

    companion object {
        /** Synthetic group keys for the non-folder buckets. */
        const val KEY_RENAME = "rename"
        const val KEY_DUPLICATES = "duplicates"

        fun of(plan: OrganizePlan): OrganizeReview = OrganizeReview(plan, emptyMap())

        /**
         * [path] relative to the scope [scope]: the scope root itself becomes
         * "", paths under it the scope-relative remainder; anything else is
         * returned trimmed as-is. A null [path] counts as empty.
         */
        fun relativeTo(
            scope: String,
            path: String?,
        ): String {
            val p = (path ?: "").trim()
            val root = scope.trim()
            if (root.isEmpty()) return p
            if (p.equals(root, ignoreCase = true)) return ""
            return if (p.startsWith("$root/", ignoreCase = true)) p.substring(root.length + 1) else p
        }

        /** The kind-prioritized, path-sorted grouping. */
        private fun group(plan: OrganizePlan): List<Group> {
            val byFolder = LinkedHashMap<String, MutableList<OrganizeOp>>()
            val displayByKey = HashMap<String, String>() // key -> relative folder
            val isNew = HashMap<String, Boolean>()
            val rename = mutableListOf<OrganizeOp>()
            val dups = mutableListOf<OrganizeOp>()
            for (op in plan.ops) {
                when {
                    op.isTrash -> dups.add(op)
                    !op.moved -> rename.add(op)
                    else -> {
                        // Destination = the proposed folder, else the folder of
                        // the op's target path — relative to the scope.
                        val destRaw = op.folder ?: op.to?.substringBeforeLast('/', "")
                        val dest = relativeTo(plan.path, destRaw)
                        val key = "folder:${dest.lowercase()}"
                        byFolder.getOrPut(key) { mutableListOf() }.add(op)
                        displayByKey.putIfAbsent(key, dest)
                        if (op.newFolder) isNew[key] = true
                    }
                }
            }
            val folderGroups =
                byFolder.entries
                    .map { (key, ops) ->
                        Group(
                            key = key,
                            kind = if (isNew[key] == true) GroupKind.NEW_FOLDER else GroupKind.FOLDER,
                            folder = requireNotNull(displayByKey[key]),
                            ops = ops,
                        )
                    }.sortedWith(
                        compareBy<Group> { if (it.kind == GroupKind.NEW_FOLDER) 0 else 1 }
                            .thenBy { it.folder.lowercase() },
                    )
            return buildList {
                addAll(folderGroups)
                if (rename.isNotEmpty()) add(Group(KEY_RENAME, GroupKind.RENAME, "", rename))
                if (dups.isNotEmpty()) add(Group(KEY_DUPLICATES, GroupKind.DUPLICATES, "", dups))
            }
        }
    }
}
