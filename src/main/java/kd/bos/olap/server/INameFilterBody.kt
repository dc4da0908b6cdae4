/*
 * Exposes names to filter on and creates the typed result body.
 */
package kd.bos.olap.server

interface INameFilterBody<T>
{
    fun getFilterBody():Iterator<String>
    
    fun createReturnBody():T
}
