package com.telvono.app

/*
 * Policy for choosing which library is selected after a refresh. The contract:
 *  1. If the candidate list is not authoritative, the previous selection is kept.
 *  2. Otherwise the candidate whose id matches the pinned id is selected, or none if no candidate matches.
 *  3. A pinned id with no matching candidate is reported as a missing pin.
 */
object LibrarySelectionPolicy {
    data class Decision(val selected: String?, val missingPin: Boolean)

    /**
     * Decides which library to show after a refresh.
     *
     * @param candidates current library candidates in provider order.
     * @param pinnedId the user's remembered library id, or null for none.
     * @param previous the library currently shown, if any.
     * @param authoritative whether [candidates] is authoritative (a successful sync, not a blip).
     * @param id candidate -> library id.
     */
    fun select(
        candidates: List<String>,
        pinnedId: String?,
        previous: String?,
        authoritative: Boolean,
        id: (String) -> String,
    ): Decision {
        /**
         * Keeps the previous selection without checking it against candidates, and never reports a
         * missing pin here.
         */
        if (!authoritative) return Decision(previous, missingPin = false)
        /**
         * With duplicate ids, the first match in provider order wins; a null pin selects nothing
         * even when a previous library was shown.
         */
        val resolved = pinnedId?.let { pinned -> candidates.firstOrNull { id(it) == pinned } }
        /**
         * An empty candidate list with a pin set reports it missing.
         */
        return Decision(resolved, missingPin = pinnedId != null && resolved == null)
    }
}
