package kd.bos.olap.server.session

object EmptyOlapRequest:IOlapRequest{
    private val map:Map<String,String> = emptyMap();
    /**
     * The map is always empty, so this always returns defaultValue.
     */
    override fun getProperty(name: String, defaultValue: String): String {
        return map[name].let { if(it=="" || it==null) defaultValue else it }
    }

    override val inputStream: EmptyInputStream = EmptyInputStream;
}
