package kd.bos.olap.server.session

object EmptyOlapRequest:IOlapRequest{
    private val map:Map<String,String> = emptyMap()
    /**
     * The map is always empty, so this always returns default.
     */
    override fun getProperty(name: String, default: String): String {
        return map[name].let { if(it=="" || it==null) default else it }
    }

    override val inputStream: EmptyInputStream = EmptyInputStream
}
