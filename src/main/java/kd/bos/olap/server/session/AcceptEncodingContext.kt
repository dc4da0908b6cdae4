/*
 * Picks the first encoding in a comma-separated list that the server knows. It falls back to NULL
 * when the value is null, blank or names nothing known.
 */
package kd.bos.olap.server.session

enum class AcceptEncodingContext(val code: String) {
    LZ4("lz4"),
    GZIP("gzip"),
    DEFLATE("deflate"),
    NULL(""),
    KDJL("kdjl");

    companion object {
        private val supportedEncoding: HashMap<String, AcceptEncodingContext> =
                hashMapOf("kdjl" to KDJL,"lz4" to LZ4, "gzip" to GZIP, "deflate" to DEFLATE)

        fun parseToAcceptEncoding(value: String?): AcceptEncodingContext {
            val list = if(value!=null && value.isNotBlank()){
                value.split(',').map { it.trim() }
            } else{
                emptyList<String>()
            }
            // The order in the value decides: "br, gzip, lz4" skips br and returns GZIP. Matching
            // is exact and case-sensitive after trimming.
            for (encoding in list) {
                val aec = supportedEncoding[encoding]
                if (aec != null) {
                    return aec
                }
            }
            return NULL
        }
    }
}
