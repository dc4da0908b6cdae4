/*
 * Parses server arguments into a name-to-value map, falling back to built-in defaults, with getArg
 * reading the result afterwards.
 */
package kd.bos.olap.server

class CommandLineParser {
    @Suppress("SpellCheckingInspection")
    private val argMap: HashMap<String, String>

    /**
     * Also acts as the list of accepted names: any parsed name missing here is rejected.
     */
    private val defaultArg = object :HashMap<String,String>(){
        init {
            put("port" ,"8080")
        }
    }

    /**
     * Returns the parsed value, else the default, else null; with no arguments, getArg("port")
     * gives "8080".
     */
    fun getArg(argKey :String) =  argMap[argKey] ?:  defaultArg[argKey]



    constructor(args:Array<String>){
        argMap = HashMap()
        var index = 0
        // A leading argument without a '-' or '/' prefix is taken as the port
        if(args.size != 0)
        if(args[index][0] != '-' && args[index][0] != '/'){
            argMap["port"] = args[index++]
        }

        while(index < args.size) {
            if(args[index][0] != '-' && args[index][0] != '/') {
                throw  UnsupportedOperationException("Parameter ${args[index]} is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX")
            }
            val splitIndex = args[index].indexOf(":")
            // Needs exactly one colon, not right after the prefix and not last, so "-port:9090"
            // passes while "-:9", "-port:" and "-a:b:c" are rejected.
            if(splitIndex != -1 && splitIndex != 1 && splitIndex + 1!= args[index].length && args[index].indexOf(":",splitIndex + 1) == -1) {
                val split = args[index++].substring(1).split(':')
                if(!defaultArg.containsKey(split[0])) {
                    // Steps index back so the message shows the rejected argument.
                    throw  UnsupportedOperationException("Parameter ${args[--index]} is wrong, no parameter named ${split[0]}")
                }
                // Also rejects a leading bare port followed by -port:..., since both set the same
                // key.
                if(argMap.containsKey(split[0])) {
                    throw UnsupportedOperationException("Multiple arguments named ${split[0]} are not allowed on the command line")
                }
                argMap[split[0]] = split[1]
            }
            else {
                throw  UnsupportedOperationException("Parameter ${args[index]} is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX")
            }
        }
    }


}
