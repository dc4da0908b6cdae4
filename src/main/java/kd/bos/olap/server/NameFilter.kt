/*
 * Ranks items by how well their filter strings match the space-separated words of a query, and
 * returns at most top results. Each match of a value and a word adds 400 for a case-sensitive
 * prefix, 300 for a case-insensitive prefix, 200 for a case-sensitive substring, and 100
 * otherwise.
 */
package kd.bos.olap.server

class NameFilter<T>(
    private val text: String,
    private val top: Int,
    private val source: Sequence<INameFilterBody<T>>
) {

    fun search(): List<T> {

        if (top <= 0)
            return listOf()

        val words = text
            .split(' ')
            .map(String::trim)
            .filter { it.isNotEmpty() }

        if (words.isEmpty()) return source.map { it.createReturnBody() }.take(top).toList()

        val result = ArrayList<Pair<Int, T>>(top)
        val processedWords = words.map { it.lowercase() }
        for (item in source) {
            var rank = 0
            item.getFilterBody().forEach { value ->
                words.forEachIndexed { index, word ->
                    if (value.lowercase().contains(processedWords[index])) {
                        rank += when {
                            value.startsWith(word) -> 400
                            value.startsWith(word, true) -> 300
                            value.contains(word) -> 200
                            value.contains(word, true) -> 100
                            else -> 0
                        }
                    }
                }
            }
            if (rank > 0) {
                result.add(rank to item.createReturnBody())
                // Collection stops at the first top matches in source order. Later items that
                // would rank higher are never seen, and the sort reorders only the collected
                // matches.
                if (result.size >= top)
                    break
            }
        }
        result.sortByDescending { it.first }
        return result.map(Pair<Int, T>::second).toList()
    }
}
