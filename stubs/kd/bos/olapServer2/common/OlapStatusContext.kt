// Stand-in for the engine library: tells the engine whether this node is the master.
package kd.bos.olapServer2.common

class OlapStatusContext(val isMaster: Boolean)
